/*
 * Collects a buddy id and one of the eligible accounts, then opens or reuses a chat for them. show
 * rebuilds the account list from Main.accounts with the autoLogin and capability-32 filter, and
 * onCommand repeats that same filter to turn the selected list index back into an account, so both
 * must stay in step.
 */
package unnamed;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

public final class NewChatForm extends ItemPanel implements CommandHandler
{
    private TextField buddyIdField;
    private ListChoice accountField;
    private final MenuItem openCmd = new MenuItem(this, Labels.get("newIMCmdOpen"));
    private final MenuItem cancelCmd = new MenuItem(this, Labels.get("shGUICmdCancel"));

    public NewChatForm(BaseScreen parent) {
        super(parent, new ColumnLayout());
        setLabel(Labels.get("newIMTitle"));
        buddyIdField = new TextField(this, Labels.get("addBuddyId"));
        accountField = new ListChoice(this,Labels.get("addBuddyAccount"));
        addItem(buddyIdField);
        addItem(accountField);
        addCommand(openCmd);
        addCommand(cancelCmd);
        setDefaultCommand(cancelCmd);
        setCommandHandler(this);
    }

    /**
     * Resets the form, lists the enabled accounts that support IM
     * and shows the form as an overlay.
     */
    public final void show() {
        Account account;
        buddyIdField.setText("");
        accountField.clear();

        for (int i = 0; i < Main.accounts.size(); i++) {
            if ((account = (Account)Main.accounts.elementAt(i)).autoLogin && Main.hasCapability(account.id, 32)) {
                // Each entry reads as the service name, indexed by the account id shifted right by
                // four, followed by the login in parentheses.
                accountField.append(new StringBuffer(String.valueOf(Services.serviceNames[account.id >> 4])).append(" (").append(account.login).append(")").toString());
            }
        }
        // With no eligible account only an info message appears and the form is not pushed.
        if (accountField.size() == 0) {
            MainScreen.showInfo(MainController.strFeatureNotSupported);
            return;
        }
        selectItem(buddyIdField);
        app.pushOverlay(this);
    }

    public final void onCommand(MenuItem cmd) {
        ChatForm contact;
        Account account = null;
        if (cmd == openCmd) {
            account = null;
            int n = accountField.getSelectedIndex();
            // map the selected entry back to the n-th listed account
            for (int i = 0, j = 0; j <= n; j++, i++) {
                // Each skipped account undoes the step of j, so j counts listed accounts only;
                // e.g. accounts listed, skipped, listed with n = 1 end on the third account.
                if (!(account = (Account)Main.accounts.elementAt(i)).autoLogin || !Main.hasCapability(account.id, 32)) {
                    j--;
                }
            }
            final String s = buddyIdField.getText();
            // The chat opens only for an active account and a non-empty id; the overlay is popped
            // in either case.
            if (Main.isAccountActive(account.id) && s.length() != 0) {
                contact = MainController.instance.getOrCreateChat(account.id, buddyIdField.getText());
                contact.showTab();
            }
            app.popOverlay(this);
        } else if (cmd == cancelCmd) {
            app.popOverlay(this);
        }
    }
}
