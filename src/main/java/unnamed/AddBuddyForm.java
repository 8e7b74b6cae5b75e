/*
 * A form for adding a buddy, shown as an overlay. show() lists in accountChoice only the accounts
 * with autoLogin set that pass Main.hasCapability(id, 512), stores their ids in accountIds by row,
 * and fills groupChoice with that account's groups. When the account choice is confirmed, accept()
 * reloads the groups. The add command maps the selected row back to an account by walking
 * Main.accounts again with the same filter, then sends addBuddy if the account is active, the id
 * is non-empty and the buddy is not already listed.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.NamedItem;
import shm.mobile.shmessenger.Services;

public final class AddBuddyForm extends ItemPanel
  implements IntCallback, CommandHandler
{
  private static final String TITLE = Labels.get("addBuddyTitle");
  private static final String ALREADY_EXISTS = Labels.get("addBuddyAlreadyExists");
  private static final String ID_LABEL = Labels.get("addBuddyId");
  private static final String ACCOUNT_LABEL = Labels.get("addBuddyAccount");
  private static final String GROUP_LABEL = Labels.get("addBuddyGroup");
  private static final String CMD_ADD = Labels.get("addBuddyCmdAdd");
  private static final String CMD_CANCEL = Labels.get("shGUICmdCancel");
  private final MenuItem addCmd;
  private final MenuItem cancelCmd;
  private TextField idField;
  private ListChoice groupChoice;
  private ListChoice accountChoice;
  /**
   * Indexed by accountChoice row. It is sized to all accounts, but only the first
   * accountChoice.size() slots are filled.
   */
  private int[] accountIds;
  /**
   * NamedItem entries passed to show(); updateGroups picks from them by accountId.
   */
  private Vector groups;
  
  public AddBuddyForm(BaseScreen paramBaseScreen)
  {
    super(paramBaseScreen, new ColumnLayout());
    this.addCmd = new MenuItem(this, CMD_ADD);
    this.cancelCmd = new MenuItem(this, CMD_CANCEL);
    setLabel(TITLE);
    
    this.idField = new TextField(this, ID_LABEL);
    this.accountChoice = new ListChoice(this, ACCOUNT_LABEL);
    this.accountChoice.setListener(this);
    this.groupChoice = new ListChoice(this, GROUP_LABEL);
    
    addItem(this.idField);
    addItem(this.accountChoice);
    addItem(this.groupChoice);
    
    addCommand(this.addCmd);
    setDefaultCommand(this.cancelCmd);
    setCommandHandler(this);
  }
  
  /**
   * Keeps only the groups whose accountId equals the argument, in vector order. If none match,
   * groupChoice stays empty and onCommand sends an empty group name.
   */
  private void updateGroups(int paramInt)
  {
    this.groupChoice.clear();
    for (int i = 0; i < this.groups.size(); i++)
    {
      NamedItem localNamedItem;
      if ((localNamedItem = (NamedItem)this.groups.elementAt(i)).accountId == paramInt) {
        this.groupChoice.append(localNamedItem.name);
      }
    }
  }
  
  public final void show(Vector paramVector, String paramString, int paramInt)
  {
    this.accountIds = new int[Main.accounts.size()];
    this.groups = paramVector;
    
    this.idField.setText(paramString);
    
    this.accountChoice.clear();
    for (int i = 0; i < Main.accounts.size(); i++)
    {
      Account localAccount;
      // This filter must match the one in onCommand, or a row will be mapped back to the wrong
      // account.
      if (((localAccount = (Account)Main.accounts.elementAt(i)).autoLogin) && (Main.hasCapability(localAccount.id, 512)))
      {
        // The service name is indexed by the id shifted right by 4, so an id of 35 uses
        // serviceNames[2].
        this.accountChoice.append(Services.serviceNames[(localAccount.id >> 4)] + " (" + localAccount.login + ")");
        this.accountIds[(this.accountChoice.size() - 1)] = localAccount.id;
        // Preselects the caller's account. Otherwise the choice keeps row 0, which append selects
        // on the first entry after clear().
        if (paramInt == localAccount.id) {
          this.accountChoice.setSelectedIndex(this.accountChoice.size() - 1);
        }
      }
    }
    // With no eligible account there is no selected row to read. An info message is shown instead
    // and the form is never pushed.
    if (this.accountChoice.size() == 0)
    {
      MainScreen.showInfo(MainController.strFeatureNotSupported);
      return;
    }
    updateGroups(this.accountIds[this.accountChoice.getSelectedIndex()]);
    
    selectItem(this.idField);
    Item.app.pushOverlay(this);
  }
  
  /**
   * Called by accountChoice when its list closes. The argument is ignored and the current
   * selection is read instead.
   */
  public final void accept(int paramInt)
  {
    updateGroups(this.accountIds[this.accountChoice.getSelectedIndex()]);
  }
  
  public final void onCommand(MenuItem paramMenuItem)
  {
    if (paramMenuItem == this.addCmd)
    {
      Account localAccount = null;
      int i = this.accountChoice.getSelectedIndex();
      int k = 0;
      // map the selected list row back to its account, skipping accounts not listed
      for (int j = 0; j <= i; j++) {
        // Each skipped account undoes the step of j, so the loop stops once i + 1 listed accounts
        // have been seen. With accounts [listed, skipped, listed] and row 1, it ends on the third
        // account.
        if (!(localAccount = (Account)Main.accounts.elementAt(k++)).autoLogin || !Main.hasCapability(localAccount.id, 512)) {
          j--;
        }
      }
      String str = this.idField.getText();
      // If the account is inactive or the id is empty, nothing is sent, but the overlay still
      // closes.
      if ((Main.isAccountActive(localAccount.id)) && (str.length() != 0))
      {
        if (MainController.instance.buddyListScreen.findEntry(localAccount.id, str, 0) != null)
        {
          // Returning here leaves the form open so the id can be edited.
          MainScreen.showAlert(ALREADY_EXISTS);
          return;
        }
        Main.connection.addBuddy(localAccount.id, this.idField.getText(), this.groupChoice.size() == 0 ? "" : this.groupChoice.getSelectedItem().toString());
      }
      Item.app.popOverlay(this);
      return;
    }
    if (paramMenuItem == this.cancelCmd) {
      Item.app.popOverlay(this);
    }
  }
}
