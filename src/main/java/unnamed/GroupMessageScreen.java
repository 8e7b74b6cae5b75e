/*
 * Overlay screen that sends one message to several chosen groups at once. Items 0 and 1 are always
 * the message field and the groups label. setGroups adds one checkbox per group whose account has
 * capability 32 and stores that account id in groupIds in the same order, then pushes the overlay.
 * onCommand relies on that order and maps checkbox item i to groupIds[i-2].
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.NamedItem;

public final class GroupMessageScreen extends ItemPanel implements CommandHandler {
    private TextField messageField;
    private RichTextView groupsLabel;
    private final MenuItem sendButton, cancelButton;
    private int[] groupIds;

    public GroupMessageScreen(BaseScreen parent) {
	super(parent, new ColumnLayout());
	sendButton = new MenuItem(this, Labels.get("imCmdSend"));
	cancelButton = new MenuItem(this, Labels.get("shGUICmdCancel"));

	setLabel(Labels.get("grpMsgTitle"));

	messageField = new TextField(this, Labels.get("grpMsgMessage"), true);

	groupsLabel = new RichTextView(this);
	groupsLabel.setText(Labels.get("grpMsgGroups"));
	groupsLabel.disableSelection(false);

	addItem(messageField);
	addItem(groupsLabel);
	addCommand(sendButton);
	addCommand(cancelButton);
	setDefaultCommand(cancelButton);
	setCommandHandler(this);
    }

    /**
     * Removes every item after index 1, so repeated calls rebuild the checkboxes instead of
     * stacking them. When no group qualifies, an info message is shown instead of the overlay.
     */
    public final void setGroups(Vector groups) {
	for (int i = getItemCount()-1; i > 1; --i)
	    removeItemAt(i);

	int availableIndex = 0;
	groupIds = new int[groups.size()];
	for (int i = 0; i < groups.size(); ++i) {
	    NamedItem anItem = (NamedItem) groups.elementAt(i);
	    if (Main.hasCapability(anItem.accountId, 32)) {
		addItem(new CheckBoxItem(this, anItem.name));
		groupIds[availableIndex] = anItem.accountId;
		++availableIndex;
	    }
	}
	if (availableIndex == 0) {
	    MainScreen.showInfo(MainController.strFeatureNotSupported);
	    return;
	}

	Item.app.pushOverlay(this);
    }

    public final void onCommand(MenuItem item) {
	if (item.equals(sendButton)) {
	    // An empty message sends nothing, but the overlay still closes.
	    if (!messageField.getText().equals("")) {
		Vector items = getItems();
		for (int i = 2; i < items.size(); ++i) {
		    CheckBoxItem checkItem = (CheckBoxItem) items.elementAt(i);
		    if (checkItem.isChecked()) {
			Main.connection.sendGroupMessage(groupIds[i-2],
			    messageField.getText(), checkItem.getText());
		    }
		}
	    }
	    Item.app.popOverlay(this);
	} else if (item.equals(cancelButton)) {
	    Item.app.popOverlay(this);
	}
    }
}
