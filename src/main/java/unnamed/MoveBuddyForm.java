/*
 * Form that moves a contact to another group of the same account. setMoveTarget must run before
 * the move command is used, since it stores the contact and its current group, fills the prompt
 * and lists the candidate groups. On the move command, the chosen group name and the old group go
 * to the server, and the buddy list screen is updated locally. Both the move and cancel commands
 * then return to the tabbed panel.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.NamedItem;

public final class MoveBuddyForm extends ItemPanel implements CommandHandler
{
    // GUI components
    private ListChoice targetList;
    private RichTextView promptText;

    // Commands
    private final MenuItem moveCmd = new MenuItem(this, Labels.get("moveBuddyCmdMove"));
    private final MenuItem cancelCmd = new MenuItem(this, Labels.get("shGUICmdCancel"));

    // Text resources
    private final String titleText = Labels.get("moveBuddyTitle");
    private final String labelText = Labels.get("moveBuddyLabel");

    // Other fields
    private ImageItem contact;
    private String groupName;

    public MoveBuddyForm(BaseScreen screen)
    {
        super(screen, new ColumnLayout());

        setLabel(titleText);
        promptText = new RichTextView(this);
        promptText.disableSelection(true);
        targetList = new ListChoice(this);
        addItem(promptText);
        addItem(targetList);
        addCommand(moveCmd);
        // Cancel is the default command rather than an added one, so only Move goes in through
        // addCommand.
        setDefaultCommand(cancelCmd);
        setCommandHandler(this);
    }

    /**
     * Only groups whose accountId equals the contact's are offered.
     */
    public final void setMoveTarget(Vector items, String groupName, ImageItem contact)
    {
        this.groupName = groupName;
        this.contact = contact;
        // The label resource is formatted with the contact's display text as its single argument.
        promptText.setText(Labels.format(labelText, new String[] { contact.text }));
        targetList.clear();
        for (int i = 0; i < items.size(); i++)
        {
            NamedItem item = (NamedItem) items.elementAt(i);
            // Groups of other accounts are skipped, so the list shows only targets on the
            // contact's own account.
            if (item.accountId == contact.accountId)
            {
                targetList.append(item.name);
            }
        }
    }

    public final void onCommand(MenuItem command)
    {
        if (command.equals(moveCmd))
        {
            // This local groupName shadows the field: here it is the target group, while
            // this.groupName is the source group.
            String groupName = (String) targetList.getSelectedItem();
            Main.connection.moveBuddy(contact.accountId, contact.login, this.groupName, groupName);
            // The server is asked first, then this copy of the contact (not those in other groups)
            // is removed and re-added under the target group found by name, and the list is shown
            // again.
            MainController.instance.buddyListScreen.removeItem(contact, false);
            // For a presence other than 1, the online count of the group at contact.groupIndex
            // drops by one; presence 1 leaves it unchanged.
            if (contact.presence != 1) ((NamedItem) MainController.instance.buddyListScreen.getGroups().elementAt(contact.groupIndex)).onlineCount--;
            // indexOf finds the target group by the contact's account and the name chosen in the
            // list.
            MainController.instance.buddyListScreen.addEntry(contact.accountId, MainController.instance.buddyListScreen.indexOf(contact.accountId, groupName), contact.login, contact.text, contact.presence, true);
            MainController.instance.showTabbedPanel();
        }
        else if (command.equals(cancelCmd))
        {
            MainController.instance.showTabbedPanel();
        }
    }
}
