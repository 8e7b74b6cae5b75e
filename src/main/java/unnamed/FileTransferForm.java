/*
 * Shows file transfers in a column panel, one ProgressItem per transfer with the transfer size as
 * its maximum. Each item's default command starts with the stop label; updateTransfer switches it
 * to the remove label, and onCommand picks stop-with-confirmation or plain removal by comparing
 * that text. The panel's own hide command takes the whole panel out of the main tabbed panel.
 */
package unnamed;

import shm.mobile.shmessenger.Main;

public final class FileTransferForm extends ItemPanel implements CommandHandler
{
    private final MenuItem hideTabCmd = new MenuItem(this, Labels.get("imCmdAvatarHide"));
    private static final String removeLabel = Labels.get("srvCmdRemove");
    private static final String stopLabel = Labels.get("fileTransfersCmdStop");

    public FileTransferForm(BaseScreen parent) {
        super(parent, new ColumnLayout());
        setLabel(Labels.get("fileTransfersTitle"));
        addCommand(hideTabCmd);
        setCommandHandler(this);
    }

    public final ProgressItem addTransfer(String label, int size) {
        // The label gets the size appended, e.g. "a.zip" and 2048 give "a.zip (2048 bytes)".
        ProgressItem p = new ProgressItem(this, label + " (" + size + " bytes)");
        p.setMax(size);
        MenuItem menuItem = new MenuItem(p, stopLabel);
        addItem(p);
        // The command's parent is the item, which onCommand recovers through getParent.
        p.setDefaultCommand(menuItem);
        p.setCommandHandler(this);

        return p;
    }

    public final void updateTransfer(ProgressItem progressItem) {
        ((MenuItem)progressItem.getDefaultCommand()).text = removeLabel;
        repaintIfAttached();
    }

    public final void onCommand(MenuItem cmd) {
        ProgressItem item;

        if (cmd == hideTabCmd) {
            MainController.instance.tabbedPanel.removeTab(this);
            return;
        }

        item = (ProgressItem)cmd.getParent();
        // Stopping needs a 0 result from askQuestion, otherwise the item stays. A failed cancel is
        // printed, and the item is still removed.
        if (cmd.text.equals(stopLabel)) {
            int result;

            if ((result = MainScreen.askQuestion(Labels.get("fileTransfersStopConfirmation"))) == 0) {
                try {
                    Main.connection.cancelTransfer(item);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }

        removeItem(item);
    }
}
