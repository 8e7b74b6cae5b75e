package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

/**
 * The accounts screen, first screen of the app. It holds the gateway login (user and password) and
 * one check box row per IM account; a checked row signs in on connect. A focused row offers Edit
 * (right soft key) and Remove; its commands are parented to the row, so onCommand knows the account.
 */
public final class AccountListScreen extends ItemPanel implements CommandHandler, ComponentFilter, Services {

    private final String defineLabel = Labels.get("srvDefine"),
            editLabel = Labels.get("srvCmdEdit"),
            removeLabel = Labels.get("srvCmdRemove");
    private final MenuItem connectCmd = new MenuItem(this, Labels.get("srvCmdConnect")),
            disconnectCmd = new MenuItem(this, Labels.get("srvCmdDisconnect")),
            addCmd = new MenuItem(this, Labels.get("srvCmdAdd"));
    private final MenuItem[] addServiceCmds = new MenuItem[serviceNames.length];
    /* the rows' Remove commands; hidden while connected, because removing renumbers the slots */
    private final Vector removeCmds = new Vector();
    private TextField userField;
    private PasswordField passwordField;
    private LoginForm loginForm;

    public AccountListScreen(MainScreen display) {
        super(display, new ColumnLayout());
        setLabel(Labels.get("srvTitle"));

        userField = new TextField(this, Labels.get("srvUsername"));
        passwordField = new PasswordField(this, Labels.get("srvPassword"));
        Object value;
        if ((value = Main.settings.get("proxyUsername")) != null) {
            userField.setText(value.toString());
        }
        if ((value = Main.settings.get("proxyPassword")) != null) {
            passwordField.setText(value.toString());
        }
        addItem(userField);
        addItem(passwordField);

        for (int i = 0; i < Main.accounts.size(); i++) {
            addRow((Account) Main.accounts.elementAt(i));
        }

        for (int i = 0; i < serviceNames.length; i++) {
            addCmd.addSubItem(addServiceCmds[i] = new MenuItem(this, serviceNames[i]));
        }
        // the slot is 4 bits of the account id
        addCmd.setShown(Main.accounts.size() < 16);
        disconnectCmd.setShown(false);

        addCommand(connectCmd);
        addCommand(disconnectCmd);
        addCommand(addCmd);
        addCommand(MainController.settingsCommand);
        addCommand(MainController.exitCommand);
        setCommandHandler(this);

        loginForm = new LoginForm(this);
    }

    private void addRow(Account account) {
        CheckBoxItem row = new CheckBoxItem(this, account.login.length() > 0 ? account.login : defineLabel);
        row.setChecked(account.autoLogin);
        row.setIcon(MainController.statusIcons[(account.id >> 4)][0]);
        row.setListener(this);
        row.setCommandHandler(this);
        row.setDefaultCommand(new MenuItem(row, editLabel));
        MenuItem removeCmd = new MenuItem(row, removeLabel);
        removeCmd.setShown(!Main.isConnected());
        row.addCommand(removeCmd);
        removeCmds.addElement(removeCmd);
        account.row = row;
        addItem(row);
    }

    private static Account accountOf(CheckBoxItem row) {
        for (int i = 0; i < Main.accounts.size(); i++) {
            Account account = (Account) Main.accounts.elementAt(i);
            if (account.row == row) {
                return account;
            }
        }
        return null;
    }

    public final String getProxyUsername() {
        return userField.getText();
    }

    public final String getProxyPassword() {
        return passwordField.getText();
    }

    /**
     * The account could not sign in, or the server signed it out: it is no longer signed in on
     * connect.
     */
    public static void markLoggedOut(int accountId) {
        Account account = Main.getAccount(accountId);
        account.autoLogin = false;
        account.row.setChecked(false);
    }

    /**
     * Stand-in for the decoder of the code's hidden strings: the bytes come back as text, unchanged.
     */
    public static String Handler1(byte[] data) {
        return new String(data);
    }

    /**
     * Connected hook: hides the rows' Remove commands and shows Disconnect.
     */
    public final void onConnected() {
        disconnectCmd.setShown(true);
        setRemoveShown(false);
    }

    /**
     * Disconnected hook; shows this screen.
     */
    public final void onDisconnected() {
        disconnectCmd.setShown(false);
        setRemoveShown(true);
        app.setCurrentScreen(this);
    }

    private void setRemoveShown(boolean shown) {
        for (int i = 0; i < removeCmds.size(); i++) {
            ((MenuItem) removeCmds.elementAt(i)).setShown(shown);
        }
    }

    /**
     * A row is toggled: it sets the account's auto-login, and unchecking a signed-in account signs
     * it out. An account without an id is not checked; its form opens instead.
     */
    public final boolean accepts(CheckBoxItem item) {
        Account account = accountOf(item);
        if (account.login.length() == 0) {
            loginForm.setAccount(account);
            return false;
        }
        account.autoLogin = !item.isChecked();
        if (!account.autoLogin && account.active) {
            Main.signOutAccount(account.id);
        }
        return true;
    }

    public final void onCommand(MenuItem command) {
        if (command == connectCmd) {
            Main.connect();
        } else if (command == disconnectCmd) {
            Main.instance.disconnect();
        } else if (command.getParent() instanceof CheckBoxItem) {
            CheckBoxItem row = (CheckBoxItem) command.getParent();
            Account account = accountOf(row);
            if (command == row.getDefaultCommand()) {
                loginForm.setAccount(account);
            } else if (!Main.isConnected()) {
                int pos = Main.accounts.indexOf(account);
                Main.accounts.removeElementAt(pos);
                removeCmds.removeElement(command);
                removeItem(row);
                // the low 4 bits of the id are the account's position in the list
                for (int i = pos; i < Main.accounts.size(); i++) {
                    Account next = (Account) Main.accounts.elementAt(i);
                    next.id = (next.id & ~15) | i;
                }
                // chats keep the id they were opened with: close those of the moved slots
                TabbedPanel tabs = MainController.instance.tabbedPanel;
                for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
                    if ((tabs.getTab(i) instanceof ChatForm)
                            && ((((ChatForm) tabs.getTab(i)).getContact().accountId & 15) >= pos)) {
                        tabs.removeTab(tabs.getTab(i));
                    }
                }
                addCmd.setShown(true);
            }
        } else {
            for (int i = 0; i < addServiceCmds.length; i++) {
                if ((command == addServiceCmds[i]) && (Main.accounts.size() < 16)) {
                    Account account = new Account();
                    account.id = (i << 4) | Main.accounts.size();
                    Main.accounts.addElement(account);
                    addRow(account);
                    addCmd.setShown(Main.accounts.size() < 16);
                    selectItem(account.row);
                    loginForm.setAccount(account);
                }
            }
        }
    }
}
