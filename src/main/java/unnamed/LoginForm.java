/*
 * Popup form that edits one account's login details. setAccount binds an Account, swaps the form's
 * last item for the birthday field or the invisible check box, fills titles and values from the
 * account, selects the id field and pushes the form as an overlay. Both commands pop the overlay.
 * The login command writes every field back into that same Account, refreshes its row and flags,
 * and may start a connection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

public final class LoginForm extends ItemPanel implements CommandHandler, Services {

    private final String serverLabel = Labels.get("srvDefine"),
            invisibleLabel = Labels.get("loginInvisible"),
            birthdayLabel = Labels.get("loginBirthday");
    private TextField idField;
    private TextField birthdayField;
    private PasswordField passwordField;
    private CheckBoxItem invisibleCheck;
    private Account result;
    private final MenuItem loginCommand = new MenuItem(this, Labels.get("loginCmdSet")),
            cancelCommand = new MenuItem(this, Labels.get("shGUICmdCancel"));

    /**
     * Only the birthday field is added as the initial last item, so the first setAccount removal
     * drops it. The invisible check box is built here but added only by setAccount.
     */
    public LoginForm(AccountListScreen owner) {
        super(owner, new ColumnLayout());
        setMarginY(5);
        setMarginX(5);

        idField = new TextField(this);
        passwordField = new PasswordField(this);
        birthdayField = new TextField(this, birthdayLabel);
        invisibleCheck = new CheckBoxItem(this, invisibleLabel);

        addItem(idField);
        addItem(passwordField);
        addItem(birthdayField);

        addCommand(loginCommand);
        addCommand(cancelCommand);

        setCommandHandler(this);
    }

    protected final void setPosition(int x, int y) {
        // Shifts the form down so its content sits at the bottom of its area: y grows by height
        // minus contentHeight. For example, height 300 and content 120 put the top at y + 180.
        super.setPosition(x, y + height - contentHeight);
    }

    public final void setAccount(Account account) {
        this.result = account;
        // the last item is either the birthday field or the invisible check box
        removeItemAt(getItemCount() - 1);
        // The upper four bits of id select the network. Value 5 gets the birthday field, and
        // every other value gets the invisible check box. For values outside 0 to 5 the titles
        // keep whatever they held before.
        if (account.id >> 4 == 5) {
            addItem(birthdayField);
        } else {
            addItem(invisibleCheck);
        }
        // There is no default case, so a network value outside 0 to 5 leaves both titles as they
        // were.
        switch (account.id >> 4) {
            case 0:
                idField.setTitle(Labels.get("loginYmsgId"));
                passwordField.setTitle(Labels.get("loginYmsgPasswd"));
                break;
            case 1:
                idField.setTitle(Labels.get("loginMSNId"));
                passwordField.setTitle(Labels.get("loginMSNPasswd"));
                break;
            case 2:
                idField.setTitle(Labels.get("loginGTalkId"));
                passwordField.setTitle(Labels.get("loginGTalkPasswd"));
                break;
            case 3:
                idField.setTitle(Labels.get("loginAIMId"));
                passwordField.setTitle(Labels.get("loginAIMPasswd"));
                break;
            case 4:
                idField.setTitle(Labels.get("loginICQId"));
                passwordField.setTitle(Labels.get("loginICQPasswd"));
                break;
            case 5:
                idField.setTitle(Labels.get("loginFacebookId"));
                passwordField.setTitle(Labels.get("loginFacebookPasswd"));
                break;
        }
        // All four values are copied whichever extra item is shown, so the hidden one still holds
        // the account's value and is written back unchanged on login.
        idField.setText(account.login);
        passwordField.setText(account.password);
        birthdayField.setText(account.birthDate);
        invisibleCheck.setChecked(account.signInInvisible);

        // The form is selected and shown only after its contents are set, so it first appears with
        // the account's data.
        selectItem(idField);
        app.pushOverlay(this);
    }

    protected final void paintBackground(Graphics g) {
        // The frame is contentHeight tall rather than height, which matches the bottom-aligned
        // position set in setPosition.
        MainScreen.drawFrameImage(g, ThemeLoader.popupFrame, posX, posY, width, contentHeight);
    }

    public final void paint(Graphics g, boolean highlight) {
        super.paint(g, highlight);
        app.drawBottomArea(g, highlight);
    }

    public final void onCommand(MenuItem command) {
        // The overlay is removed for both commands, and cancel leaves the Account untouched.
        app.popOverlay(this);
        if (command == loginCommand) {
            // These writes go into the same Account object passed to setAccount, not a copy held
            // by this form.
            result.login = idField.getText();
            result.password = passwordField.getText();
            result.birthDate = birthdayField.getText();
            result.signInInvisible = invisibleCheck.isChecked();

            // When the user id is empty, the server label is shown instead and the account stays
            // unchecked.
            result.row.setText(result.login.length() > 0 ? result.login : serverLabel);
            result.row.setChecked(result.login.length() > 0);
            // Auto-login follows the same test as the row's check mark: it is on only when a user
            // id was entered.
            result.autoLogin = result.login.length() > 0;

            // A connection starts only when the state is 6; in any other state the edited values
            // are just stored.
            if (Main.getConnectionState() == 6) {
                Main.connect();
            }
        }
    }
}
