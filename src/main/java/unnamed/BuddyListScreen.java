/*
 * Maintains a grouped contact list on top of ItemList: contact rows are ImageItem entries kept in
 * case-insensitive alphabetical order under NamedItem group headers, and each header keeps an
 * onlineCount of its rows whose presence is not 1. addEntry, updateEntry and removeEntry keep
 * those counters in step with each row's presence, while the showAll flag decides whether
 * presence-1 rows are hidden. refreshGroupLabels rebuilds the header text from the counters, so it
 * has to run after any count changes. One contact can sit in several groups, so lookups scan the
 * flat items vector from a chosen start index. onUpdate toggles the selection-dependent commands,
 * and onCommand routes menu picks to the controller or to Main.connection.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.NamedItem;

public final class BuddyListScreen extends ItemList implements ListListener, CommandHandler, shm.mobile.shmessenger.Services {

    /**
     * Both strings are loaded once per screen; removeConfirmMsg is a template that onCommand fills
     * with the selected row's display text.
     */
    private final String avatarCaptureTitle = Labels.get("listSetAvatarCaptureTitle");
    private final String removeConfirmMsg = Labels.get("listRemoveConfirmMsg");
    private final MenuItem showHideCmd = new MenuItem(this, Labels.get("listCmdShowHide"));
    private final MenuItem buddyCmd = new MenuItem(this, Labels.get("listCmdBuddy"));
    private final MenuItem setStatusCmd = new MenuItem(this, Labels.get("listCmdSetStatus"));
    private final MenuItem grpSetAvatarCmd = new MenuItem(this, Labels.get("listCmdGrpSetAvatar"));
    private final MenuItem setAvatarFileCmd = new MenuItem(this, Labels.get("listCmdSetAvatarFile"));
    private final MenuItem setAvatarCaptureCmd = new MenuItem(this, Labels.get("listCmdSetAvatarCapture"));
    private final MenuItem addBuddyCmd = new MenuItem(this, Labels.get("listCmdAddBuddy"));
    private final MenuItem removeBuddyCmd = new MenuItem(this, Labels.get("listCmdRemoveBuddy"));
    private final MenuItem moveBuddyCmd = new MenuItem(this, Labels.get("listCmdMoveBuddy"));
    private final MenuItem imCmd = new MenuItem(this, Labels.get("listCmdIM"));
    private final MenuItem groupMsgCmd = new MenuItem(this, Labels.get("listCmdGroupMsg"));
    private final MenuItem openConvCmd = new MenuItem(this, Labels.get("listCmdOpenConv"));
    private final MenuItem transfersCmd = new MenuItem(this, Labels.get("listCmdTransfers"));
    private final MenuItem servicesCmd = new MenuItem(this, Labels.get("listCmdServices"));

    private final MenuItem groupCmd = new MenuItem(this, Labels.get("cmdGrpGroup"));
    private final MenuItem groupCreateCmd = new MenuItem(this, Labels.get("listCmdGroupCreate"));
    private final MenuItem groupDeleteCmd = new MenuItem(this, Labels.get("listCmdGroupDelete"));
    private final MenuItem groupRenameCmd = new MenuItem(this, Labels.get("listCmdGroupRename"));
    /**
     * When false, rows with presence 1 are hidden and headers show only the online count; when
     * true, every row is shown and headers also show the group size.
     */
    private boolean showAll = false;
    private boolean initialized = false;
    private MainController controller;

    /**
     * Builds the menu tree. Remove, move, group delete and group rename start hidden, and onUpdate
     * shows them for the current selection. The avatar sub-commands are attached only when the
     * device reports file or snapshot support, and their parent is added only if at least one of
     * them exists. Transfers likewise needs file support.
     */
    public BuddyListScreen(MainController controller, BaseScreen parent) {
        super(parent);
        this.controller = controller;
        this.removeBuddyCmd.setShown(false);
        this.moveBuddyCmd.setShown(false);
        this.groupDeleteCmd.setShown(false);
        this.groupRenameCmd.setShown(false);

        this.buddyCmd.addSubItem(addBuddyCmd);
        this.buddyCmd.addSubItem(moveBuddyCmd);
        this.buddyCmd.addSubItem(removeBuddyCmd);

        this.imCmd.addSubItem(groupMsgCmd);
        this.imCmd.addSubItem(openConvCmd);

        this.groupCmd.addSubItem(groupCreateCmd);
        this.groupCmd.addSubItem(groupRenameCmd);
        this.groupCmd.addSubItem(groupDeleteCmd);

        if (Main.fileApiSupported) {
            this.grpSetAvatarCmd.addSubItem(setAvatarFileCmd);
        }
        if (Main.videoSnapshotSupported) {
            this.grpSetAvatarCmd.addSubItem(setAvatarCaptureCmd);
        }
        this.addCommand(this.showHideCmd);
        this.addCommand(this.setStatusCmd);
        if (Main.videoSnapshotSupported || Main.fileApiSupported) {
            this.addCommand(this.grpSetAvatarCmd);
        }

        this.addCommand(this.buddyCmd);
        this.addCommand(this.groupCmd);
        this.addCommand(this.imCmd);
        if (Main.fileApiSupported) {
            this.addCommand(this.transfersCmd);
        }
        this.addCommand(this.servicesCmd);
        this.addCommand(MainController.settingsCommand);
        this.addCommand(MainController.exitCommand);
        // The screen registers itself for both command and list callbacks, so the base list drives
        // onCommand, onItemSelected and onUpdate.
        this.setCommandHandler(this);
        this.setListener(this);
        this.setLabel(Labels.get("listTitle"));
    }

    /**
     * Linear scan of the flat items vector from index groupFrom. It skips headers, which are not
     * ImageItem, and returns the first row matching both login and accountId, or null. Starting
     * just past a header's index finds the next copy of the same contact in a later group.
     */
    public final ImageItem findEntry(int accountId, String userId, int groupFrom) {
        for (int j = groupFrom; j < this.items.size(); j++) {
            Object item = this.items.elementAt(j);
            if (item instanceof ImageItem) {
                ImageItem entry = (ImageItem) item;
                if (entry.login.equals(userId) && entry.accountId == accountId) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Inserts a row into group groupIdx in case-insensitive order of its display text. The last
     * row is compared first so that in-order loading appends without a scan: with amy and bob
     * present, cat goes straight to position 2, while ann walks the group and lands at position 1.
     * Pass refreshLabels false for bulk loads and call refreshGroupLabels afterwards.
     */
    public final void addEntry(int accountId, int groupIdx, String userId, String label, int presence, boolean refreshLabels) {
        // The icon row is chosen by accountId >> 4, so accounts 16 to 31 share row 1, and the
        // column by presence.
        ImageItem entry = new ImageItem(accountId, userId, MainController.statusIcons[accountId >> 4][presence]);
        entry.presence = presence;
        entry.text = label;
        int total = getGroupItemCount(groupIdx);
        // An empty group, or text that sorts at or after the last row, takes the append branch.
        if (total != 0 && entry.toString().toLowerCase().compareTo(this.getItem(groupIdx, total - 1).toString().toLowerCase()) < 0) {
            for (int n = 0; n < total; n++) {
                if (entry.toString().toLowerCase().compareTo(this.getItem(groupIdx, n).toString().toLowerCase()) < 0) {
                    this.insertItem(groupIdx, n, entry);
                    break;
                }
            }
        } else {
            this.insertItem(groupIdx, total, entry);
        }
        // Presence-1 rows are never counted in onlineCount. They stay in the list but are hidden
        // unless showAll is on.
        if (presence == 1 && !this.showAll) {
            this.hideItem(entry);
        } else if (presence != 1) {
            ((NamedItem) this.groups.elementAt(groupIdx)).onlineCount++;
        }
        if (refreshLabels) {
            this.refreshGroupLabels();
        }
    }

    /**
     * Removes the given row, then every other row with the same account and login, decrementing
     * each counted row's group. A null entry is ignored. Each pass searches again from index 0
     * until no copy remains.
     */
    public final void removeEntry(ImageItem entry, boolean refreshLabels) {
        if (entry == null) {
            return;
        }
        do {
            super.removeItem(entry, false);
            if (entry.presence != 1) {
                ((NamedItem) this.groups.elementAt(entry.groupIndex)).onlineCount--;
            }
        } while ((entry = this.findEntry(entry.accountId, entry.login, 0)) != null);
        if (refreshLabels) {
            this.refreshGroupLabels();
        }
    }

    public final void removeGroupsOf(int accountId) {
        // The loop walks backwards so that removing a group does not shift the positions still to
        // be visited.
        for (int i = this.groups.size() - 1; i >= 0; i--) {
            NamedItem group = (NamedItem) this.groups.elementAt(i);
            if (group.accountId != accountId) {
                continue;
            }
            super.removeGroup(group);
        }
        this.refreshGroupLabels();
    }

    /**
     * Applies a new presence to every copy of the contact. The first search starts at 0, and each
     * later search resumes just after the header of the group following the last hit, so each
     * group is visited at most once. A change that crosses the presence-1 boundary moves that
     * group's count: 1 to 2 adds one, 2 to 1 removes one, and 2 to 3 leaves it alone. Labels are
     * rebuilt only when a count moved, but the list is always repainted so the icon change shows.
     */
    public final void updateEntry(int accountId, String userId, int presence) {
        int countChanged = 0;
        ImageItem entry = this.findEntry(accountId, userId, 0);
        while (entry != null) {
            if (presence != 1 && entry.presence == 1) {
                countChanged = 1;
                ((NamedItem) this.groups.elementAt(entry.groupIndex)).onlineCount++;
            } else if (presence == 1 && entry.presence != 1) {
                countChanged = 1;
                ((NamedItem) this.groups.elementAt(entry.groupIndex)).onlineCount--;
            }
            entry.presence = presence;
            entry.icon = MainController.statusIcons[accountId >> 4][presence];
            if (presence == 1 && !this.showAll) {
                this.hideItem(entry);
            } else {
                this.showItem(entry);
            }
            // A hit in the last group ends the walk, because there is no later header to resume
            // after.
            if (entry.groupIndex + 1 >= this.groups.size()) break;
            entry = this.findEntry(accountId, userId, ((NamedItem) this.groups.elementAt(entry.groupIndex + 1)).headerIndex + 1);
        }
        if (countChanged != 0) {
            this.refreshGroupLabels();
        }
        this.repaintIfAttached();
    }

    /**
     * Creates a header tagged with the account and returns the index that the base class gave it.
     */
    public final int addGroup(int accountId, String text) {
        NamedItem entry = new NamedItem(text);
        entry.accountId = accountId;
        super.addGroup(entry);
        return entry.groupIndex;
    }

    /**
     * Rechecks every contact row against showAll and skips headers. Counts do not change here, but
     * labels are rebuilt because their format depends on showAll.
     */
    public final void applyShowAll() {
        for (int i = 0; i < this.items.size(); i++) {
            Object object = this.items.elementAt(i);
            if (!(object instanceof ImageItem)) continue;
            ImageItem entry = (ImageItem) object;
            if (entry.presence == 1 && !this.showAll) {
                this.hideItem(entry);
                continue;
            }
            this.showItem(entry);
        }
        this.refreshGroupLabels();
        this.repaintIfAttached();
    }

    final void refreshGroupLabels() {
        for (int i = 0; i < this.groups.size(); i++) {
            NamedItem group = (NamedItem) this.groups.elementAt(i);
            // For example, Friends with 3 online and getGroupItemCount 7 reads "Friends (3)", or
            // "Friends (3/7)" when showAll is on.
            group.text = new StringBuffer(String.valueOf(group.name)).append(" (").append(group.onlineCount).append(this.showAll ? new StringBuffer("/").append(this.getGroupItemCount(i)).toString() : "").append(")").toString();
        }
        this.repaintIfAttached();
    }

    /**
     * Compares the command against each field with equals, so each MenuItem instance selects
     * exactly one branch.
     */
    public final void onCommand(MenuItem command) {
        String resolved;
        NamedItem item;
        if (command.equals(setStatusCmd)) {
            this.controller.showPresenceScreen();
        } else if (command.equals(showHideCmd)) {
            // The flag is flipped first, because applyShowAll reads it.
            this.showAll = !this.showAll;
            this.applyShowAll();
        } else if (command.equals(addBuddyCmd)) {
            this.controller.showAddBuddyForm(this.groups, "", -1);
        } else if (command.equals(groupMsgCmd)) {
            this.controller.showGroupMessageScreen(this.groups);
        } else if (command.equals(removeBuddyCmd)) {
            // Removal applies only to a contact row; with a header selected nothing happens.
            if (this.isHeaderSelected()) {
                return;
            }
            ImageItem selected = (ImageItem) this.getSelectedItem();
            String groupName = ((NamedItem) this.groups.elementAt(selected.groupIndex)).name;
            resolved = Labels.format(this.removeConfirmMsg, new String[]{selected.toString()});
            // An askQuestion result of 0 counts as confirmation. The server request is sent before
            // the local rows go, and removeEntry also drops the contact's copies in other groups.
            if (MainScreen.askQuestion(resolved) == 0) {
                Main.connection.removeBuddy(selected.accountId, selected.login, groupName);
                this.removeEntry(selected, true);
            }
        } else if (command.equals(openConvCmd)) {
            this.controller.showNewChatForm();
        } else if (command.equals(servicesCmd)) {
            this.controller.showAccountListScreen();
        } else if (command.equals(transfersCmd)) {
            this.controller.showFileTransferForm();
        } else if (command.equals(setAvatarFileCmd)) {
            new AvatarFileBrowser(this, Item.app).start();
        } else if (command.equals(setAvatarCaptureCmd)) {
            new CameraCapture(this.avatarCaptureTitle).start(new AvatarSnapshotListener(this));
        } else if (command.equals(groupCreateCmd)) {
            MainController.instance.showCreateGroupScreen();
        } else if (command.equals(groupDeleteCmd)) {
            // onUpdate shows delete only for a selected header whose groupSize is 1. The local
            // group is removed before the server is told.
            item = (NamedItem) this.getSelectedItem();
            super.removeGroup(item);
            Main.connection.deleteGroup(item.accountId, item.name);
        } else if (command.equals(groupRenameCmd)) {
            item = (NamedItem) this.getSelectedItem();
            // An empty answer cancels the rename. Otherwise the server is sent the old name before
            // item.name is replaced, then the labels are rebuilt.
            resolved = new TextInputDialog().ask("New group name", item.name);
            if (resolved.length() > 0) {
                Main.connection.renameGroup(item.accountId, item.name, resolved);
                item.name = resolved;
                this.refreshGroupLabels();
                this.repaintIfAttached();
            }
        } else if (command.equals(moveBuddyCmd)) {
            // The move form receives the group list, the current group's name and the selected
            // contact before it is shown.
            this.controller.moveBuddyForm.setMoveTarget(this.groups, ((NamedItem) this.getSelectedGroup()).name, (ImageItem) this.getSelectedItem());
            this.controller.showMoveBuddyForm();
        }
    }

    /**
     * Activating a row opens the chat for that account and login, or reuses an existing one, and
     * brings its tab forward.
     */
    public final void onItemSelected(ListEntry item) {
        ImageItem entry = (ImageItem) item;
        ChatForm conv = this.controller.getOrCreateChat(entry.accountId, entry.login);
        conv.showTab();
    }

    public final void onUpdate() {
        // Runs as the selection changes. Remove and move appear only for a contact row whose
        // account has capability 1024 or 2048 respectively. Delete needs a header with groupSize 1
        // and capability 8192, and rename needs a header and 16384. The && short-circuit keeps
        // each cast from running on the wrong row type.
        this.removeBuddyCmd.setShown(!super.isHeaderSelected() && Main.hasCapability(((ImageItem) this.getSelectedItem()).accountId, 1024));
        this.moveBuddyCmd.setShown(!super.isHeaderSelected() && Main.hasCapability(((ImageItem) this.getSelectedItem()).accountId, 2048));
        this.groupDeleteCmd.setShown(super.isHeaderSelected() && ((NamedItem) this.getSelectedItem()).groupSize == 1 && Main.hasCapability(((NamedItem) this.getSelectedItem()).accountId, 8192));
        this.groupRenameCmd.setShown(super.isHeaderSelected() && Main.hasCapability(((NamedItem) this.getSelectedItem()).accountId, 16384));
    }

    /**
     * Returns the position of the group matching both account and exact name, or -1.
     */
    public final int indexOf(int accountId, String name) {
        for (int i = 0; i < this.groups.size(); i++) {
            NamedItem group = (NamedItem) this.groups.elementAt(i);
            if (group.accountId != accountId || !group.name.equals(name)) continue;
            return i;
        }
        return -1;
    }

    public final Vector getGroups() {
        // Hands out the screen's own groups vector, so changes made through it affect the list
        // directly.
        return this.groups;
    }

    public final void repaintIfAttached() {
        super.repaintIfAttached();
    }

    /**
     * Only the six top-level commands are toggled; transfers, services, settings and exit keep
     * their state.
     */
    private void setCommandsEnabled(boolean enabled) {
        this.showHideCmd.setShown(enabled);
        this.buddyCmd.setShown(enabled);
        this.setStatusCmd.setShown(enabled);
        this.grpSetAvatarCmd.setShown(enabled);
        this.imCmd.setShown(enabled);
        this.groupCmd.setShown(enabled);
    }

    /**
     * Hides the main commands and empties the list; restoreCommands brings the commands back.
     */
    final void onHide() {
        this.setCommandsEnabled(false);
        clear();
    }

    final void restoreCommands() {
        this.setCommandsEnabled(true);
    }
}
