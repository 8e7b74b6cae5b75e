/*
 * A settings screen. The constructor builds the items, loads their values from the string map
 * Main.settings, and records the connection type, language and avatar flag as a baseline. Apply
 * writes the values back; changing the connection type while connected needs confirmation and a
 * disconnect, a new language is downloaded first, and a changed avatar flag is applied at once
 * when connected. Cancel returns to returnScreen without writing, except the volume, which is
 * stored as the slider moves. The proxy fields are attached only while connection type index 2 is
 * selected.
 */
package unnamed;

import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

public final class SettingsForm extends ItemPanel
  implements IntCallback, CommandHandler, SliderListener
{
  public static final String NOT_CONNECTED_MSG = Labels.get("themesErrNotConnected");
  private final MenuItem applyCmd = new MenuItem(this, Labels.get("settingsSet"));
  private final MenuItem cancelCmd = new MenuItem(this, Labels.get("shGUICmdCancel"));
  private CheckBoxItem vibrationBox;
  private CheckBoxItem soundBox;
  private VolumeSlider volumeSlider;
  private CheckBoxItem backlightBox;
  private CheckBoxItem imAvatarsBox;
  private CheckBoxItem confirmExitBox;
  private TextLabel themeItem;
  private ListChoice connTypeChoice;
  private ListChoice languageChoice;
  private ListChoice fontSizeChoice;
  private TextField proxyHostField;
  private TextField proxyPortField;
  /**
   * This field and the two below hold the values last applied; applySettings compares against them
   * to detect changes.
   */
  private int savedConnType;
  private int savedLanguage;
  private boolean savedImAvatars;
  /**
   * Set by show() to the screen that was current. After a confirmed connection-type change it
   * becomes the account list.
   */
  private Item returnScreen;
  
  public SettingsForm(MainScreen display)
  {
    super(display, new ColumnLayout());
    setLabel(Labels.get("settingsTitle"));
    setCommandHandler(this);
    addCommand(this.applyCmd);
    setDefaultCommand(this.cancelCmd);
    this.vibrationBox = new CheckBoxItem(this, Labels.get("settingsVibration"));
    this.soundBox = new CheckBoxItem(this, Labels.get("settingsSound"));
    this.backlightBox = new CheckBoxItem(this, Labels.get("settingsBacklight"));
    this.imAvatarsBox = new CheckBoxItem(this, Labels.get("settingsImAvatars"));
    this.confirmExitBox = new CheckBoxItem(this, Labels.get("settingsConfirmExit"));
    this.themeItem = new ThemeFetchLabel(this, this, Labels.get("settingsSetTheme"));
    this.connTypeChoice = new ListChoice(this, Labels.get("settingsConnType"));
    this.connTypeChoice.append(Labels.get("settingsConnDirect"));
    this.connTypeChoice.append(Labels.get("settingsConnHTTP"));
    this.connTypeChoice.append(Labels.get("settingsConnHTTPS"));
    this.connTypeChoice.setListener(this);
    this.proxyHostField = new TextField(this, Labels.get("settingsProxyHost"));
    this.proxyPortField = new TextField(this, Labels.get("settingsProxyPort"));
    this.languageChoice = new ListChoice(this, Labels.get("settingsLanguage"));
    this.languageChoice.append(Labels.get("settingsLangAR"));
    this.languageChoice.append(Labels.get("settingsLangEN"));
    this.languageChoice.append(Labels.get("settingsLangID"));
    this.languageChoice.append(Labels.get("settingsLangRO"));
    this.languageChoice.append(Labels.get("settingsLangVN"));
    this.languageChoice.append(Labels.get("settingsLangCN"));
    
    // Items appear in the order added. The proxy fields, when attached, come after connTypeChoice,
    // which is added last.
    addItem(this.languageChoice);
    this.fontSizeChoice = new ListChoice(this, Labels.get("settingsFontSize"));
    this.fontSizeChoice.append(Labels.get("settingsFontSizeAuto"));
    this.fontSizeChoice.append(Labels.get("settingsFontSizeSmall"));
    this.fontSizeChoice.append(Labels.get("settingsFontSizeMedium"));
    this.fontSizeChoice.append(Labels.get("settingsFontSizeLarge"));
    addItem(this.fontSizeChoice);
    
    addItem(this.soundBox);
    this.volumeSlider = new VolumeSlider(this, "Volume");
    // The volume runs from 0 to 10 steps.
    this.volumeSlider.setMax(10L);
    addItem(this.volumeSlider);
    
    addItem(this.vibrationBox);
    addItem(this.backlightBox);
    addItem(this.imAvatarsBox);
    addItem(this.confirmExitBox);
    addItem(this.themeItem);
    addItem(this.connTypeChoice);
    
    if (Main.settings.get("imAvatars") == null) {
      // If unset, avatars default to on for screens wider than 175 pixels, and the default is
      // stored so later reads find it.
      Main.settings.put("imAvatars", 
        MainScreen.getInstance().getWidth() > 175 ? "true" : "false");
    }
      
    // These keys must already exist in Main.settings; a missing one would make equals() throw
    // NullPointerException.
    this.vibrationBox.setChecked(Main.settings.get("vibration").equals("true"));
    this.soundBox.setChecked(Main.settings.get("sound").equals("true"));
    this.backlightBox.setChecked(Main.settings.get("backlight").equals("true"));
    this.imAvatarsBox.setChecked(Main.settings.get("imAvatars").equals("true"));
    this.confirmExitBox.setChecked(Main.settings.get("confirmExit").equals("true"));
    
    if (Main.settings.get("connType") != null)
    {
      // The connection type is stored as a row index, so "2" selects the third row and attaches
      // the proxy fields.
      int i = Integer.parseInt(Main.settings.get("connType").toString());
      this.connTypeChoice.setSelectedIndex(i);
      updateProxyFields(i);
    }
    String str = (String)Main.settings.get("language");
    // Language rows are matched by position in Services.languageCodes, so the rows appended above
    // must follow the same order. If no code matches, row 0 stays selected from the first append.
    for (int j = 0; j < Services.languageCodes.length; ++j) {
      if (Services.languageCodes[j].equals(str))
      {
        this.languageChoice.setSelectedIndex(j);
        break;
      }
    }
    if (Main.settings.containsKey("proxyHost")) {
      this.proxyHostField.setText(Main.settings.get("proxyHost").toString());
    }
    if (Main.settings.containsKey("proxyPort")) {
      this.proxyPortField.setText(Main.settings.get("proxyPort").toString());
    }
    this.savedConnType = this.connTypeChoice.getSelectedIndex();
    this.savedLanguage = this.languageChoice.getSelectedIndex();
    this.savedImAvatars = this.imAvatarsBox.isChecked();
    
    // fontSize and sndVolume must be present and numeric, or parseInt throws.
    this.fontSizeChoice.setSelectedIndex(Integer.parseInt(Main.settings.get("fontSize").toString()));
    
    this.volumeSlider.setValue(Integer.parseInt(Main.settings.get("sndVolume").toString()));
    
    this.volumeSlider.listener = this;
  }
  
  private boolean applySettings()
  {
    // These values are stored before any check below, so they stay written even when the method
    // returns false.
    Main.settings.put("vibration", String.valueOf(this.vibrationBox.isChecked()));
    Main.settings.put("sound", String.valueOf(this.soundBox.isChecked()));
    
    MainScreen.setSoundEnabled(this.soundBox.isChecked());
    Main.settings.put("backlight", String.valueOf(this.backlightBox.isChecked()));
    Main.settings.put("imAvatars", String.valueOf(this.imAvatarsBox.isChecked()));
    Main.settings.put("confirmExit", String.valueOf(this.confirmExitBox.isChecked()));
    Main.settings.put("fontSize", String.valueOf(this.fontSizeChoice.getSelectedIndex()));
    if ((Main.isConnected()) && (this.connTypeChoice.getSelectedIndex() != this.savedConnType))
    {
      int i = MainScreen.askQuestion(Labels.get("settingsMsgConnTypeConfirm"));
      // Any answer other than 0 reverts the connection type and keeps the form open.
      if (i != 0)
      {
        this.connTypeChoice.setSelectedIndex(this.savedConnType);
        updateProxyFields(this.savedConnType);
        return false;
      }
      this.returnScreen = MainController.instance.accountListScreen;
      // The disconnect happens before setConnType below applies the new type.
      Main.instance.disconnect();
    }
    if (this.savedLanguage != this.languageChoice.getSelectedIndex())
    {
      int i = this.languageChoice.getSelectedIndex();
      MainScreen.showProgress(Labels.get("settingsMsgGetLang"));
      try
      {
        Main.downloadLanguage(i);
        // savedLanguage and the stored code change only after a successful download. On failure
        // the selection reverts, so the change is not retried on the next apply.
        this.savedLanguage = this.languageChoice.getSelectedIndex();
        Main.settings.put("language", Services.languageCodes[this.savedLanguage]);
        MainScreen.hideProgress();
        MainScreen.showInfo(Labels.get("settingsMsgApplyLang"));
      }
      catch (Exception localException)
      {
        this.languageChoice.setSelectedIndex(this.savedLanguage);
        MainScreen.hideProgress();
        MainScreen.showInfo(Labels.get("settingsErrLang"));
      }
    }
    this.savedConnType = this.connTypeChoice.getSelectedIndex();
    // Applied on every apply, even when the type is unchanged.
    Main.instance.setConnType(this.savedConnType);
    
    // The proxy values are saved whether or not the fields are currently attached.
    Main.settings.put("proxyHost", String.valueOf(this.proxyHostField.getText()));
    Main.settings.put("proxyPort", String.valueOf(this.proxyPortField.getText()));
    // The avatar change is applied live only while connected, but the baseline is updated either
    // way.
    if ((Main.isConnected()) && (this.imAvatarsBox.isChecked() != this.savedImAvatars)) {
      MainController.instance.showAvatars(this.imAvatarsBox.isChecked());
    }
    this.savedImAvatars = this.imAvatarsBox.isChecked();
    Item.app.setFontSize(this.fontSizeChoice.getSelectedIndex());
    return true;
  }
  
  // proxy fields are only shown for connection type 2
  private void updateProxyFields(int paramInt)
  {
    // Host is attached before port and removed after it, which keeps host above port.
    if (paramInt == 2)
    {
      if (!this.proxyHostField.isAttached()) {
        addItem(this.proxyHostField);
      }
      if (!this.proxyPortField.isAttached()) {
        addItem(this.proxyPortField);
      }
    }
    else
    {
      if (this.proxyPortField.isAttached()) {
        removeItem(this.proxyPortField);
      }
      if (this.proxyHostField.isAttached()) {
        removeItem(this.proxyHostField);
      }
    }
  }
  
  public final void show()
  {
    this.returnScreen = Item.app.getCurrentScreen();
    Item.app.setCurrentScreen(this);
  }
  
  /**
   * Called by connTypeChoice with the confirmed row, so the proxy fields follow the selection
   * before Apply.
   */
  public final void accept(int paramInt)
  {
    updateProxyFields(paramInt);
  }
  
  public final void onValueChanged(long paramLong)
  {
    // Slider steps map to a 0–100 volume, so step 7 gives 70. The value is stored and a sample
    // sound plays right away.
    MainScreen.volume = (int)paramLong * 10;
    Main.settings.put("sndVolume", String.valueOf(paramLong));
    MainScreen.playSound("/shm/mobile/shgui/res/snd/sndInfo.wav");
  }
  
  public final void onCommand(MenuItem paramMenuItem)
  {
    if (paramMenuItem.equals(this.cancelCmd)) {
      Item.app.setCurrentScreen(this.returnScreen);
    } else if ((paramMenuItem.equals(this.applyCmd)) && 
      (applySettings())) {
      Item.app.setCurrentScreen(this.returnScreen);
    }
  }
}
