/*
 * A form for creating a buddy group with an account chosen from a list and a typed group name.
 * show lists only accounts that have autoLogin set and report capability 4096. If none qualify, it
 * shows a not-supported message instead of opening the overlay. The create command adds the group
 * to the local buddy list and refreshes its labels, then asks the connection to create it on the
 * server, and closes the overlay.
 */
package unnamed;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;

public final class CreateGroupScreen extends ItemPanel implements CommandHandler {
	private static final String titleText = Labels
			.get("createGroupTitle");
	private static final String nameLabel = Labels
			.get("createGroupName");
	private static final String addBuddyLabel = Labels
			.get("addBuddyAccount");
	private static final String createLabel = Labels
			.get("createGroupCmdCreate");
	private static final String cancelLabel = Labels
			.get("shGUICmdCancel");
	private final MenuItem createCommand = new MenuItem(this,
			createLabel);
	private final MenuItem cancelCommand = new MenuItem(this,
			cancelLabel);
	private ListChoice accountList;
	private TextField groupNameField;

	public CreateGroupScreen(BaseScreen container) {
		super(container, new ColumnLayout());
		setLabel(titleText);
		accountList = new ListChoice(this, addBuddyLabel);
		groupNameField = new TextField(this, nameLabel);
		addItem(accountList);
		addItem(groupNameField);
		addCommand(createCommand);
		setDefaultCommand(cancelCommand);
		setCommandHandler(this);
	}

	public final void show() {
		// The list is rebuilt on every show, so accounts added or changed since the last time are
		// picked up.
		accountList.clear();
		Account a;

		for (int i = 0; i < Main.accounts.size(); i++) {
			a = (Account) Main.accounts.elementAt(i);

			if (a.autoLogin && Main.hasCapability(a.id, 4096)) {
				accountList.append(a);
			}
		}

		if (accountList.size() == 0) {
			MainScreen.showInfo(MainController.strFeatureNotSupported);
		} else {
			Item.app.pushOverlay(this);
		}
	}

	public final void onCommand(MenuItem command) {
		// A selected account is always present here, because show never opens the overlay with an
		// empty list.
		Account selected = (Account) accountList.getSelectedItem();
		String name = groupNameField.getText();

		// Protocol 1 does not allow spaces in group names
		if (selected.id >> 4 == 1) {
			// For example, an account whose id shifted right by 4 equals 1 turns "my friends" into
			// "my_friends".
			name = name.replace(' ', '_');
		}

		if (command.equals(createCommand)) {
			// The local list is updated before the server request, so the group appears without
			// waiting for a reply.
			MainController.instance.buddyListScreen.addGroup(
					selected.id, name);
			MainController.instance.buddyListScreen.refreshGroupLabels();
			Main.connection.createGroup(selected.id, name);
			Item.app.popOverlay(this);
		} else if (command.equals(cancelCommand)) {
			Item.app.popOverlay(this);
		}
	}
}
