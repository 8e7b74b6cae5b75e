package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;

/*
* Class MainController - creates the main screens of the application and the tabbed panel
*
*/
public final class MainController implements CommandHandler
{
	// String Constants
	
	public static final String strErrSendFile = Labels.get("mainErrSendFile");
	public static final String strSigningIn = Labels.get("msgSigningIn");
	public static final String strAuthenticating = Labels.get("msgAuthenticating");
	public static final String strLoggedOutErr = Labels.get("mainLoggedOutErr");
	public static final String strRequestReceived = Labels.get("addRequestReceived");
	public static final String strRequestSend = Labels.get("addRequestSend");
	public static final String strThemesSaving = Labels.get("themesSaving");
	public static final String strThemesApplying = Labels.get("themesApplying");

	/* Shown while the themes are fetched */
	private static String strThemesFetching = Labels.get("themesFetching");

	/* Confirmation before exiting */
	private static String strConfirmExit = Labels.get("mainConfirmExit");
		
	public static final String strThemeErr = Labels.get("shGUIMsgThemeErr");
	public static final String strFeatureNotSupported = Labels.get("errFeatureNotSupported");

	// Instance
	public static MainController instance;

	/* Avatar images keyed by account id */
	public Hashtable imageCache = new Hashtable();		

	
	/* Tabs */
	public TabbedPanel  tabbedPanel;	
	public BuddyListScreen buddyListScreen;
	public FileTransferForm    fileTransferForm;	
	private StatusScreen presenceScreen;
	public AccountListScreen accountListScreen;
	private GroupMessageScreen groupMessageScreen;
	private SettingsForm  settingsScreen;
	private NewChatForm    newChatForm;
	public  MoveBuddyForm   moveBuddyForm;
	private CreateGroupScreen    createGroupScreen;
	private ThemeListScreen themeListScreen;	
	public MainScreen mainScreen;

	/* Commands */
	static MenuItem exitCommand;
	static MenuItem settingsCommand;

    /* Status icons for the buddy list */
	static Image statusIcons[][] = new Image[6][4];
	/**
	* Constructors
	*/	
	private MainController(int fontSize)
	{
		
		// The singleton is assigned before any screen is built, so it is already non-null while
		// the rest of this constructor runs.
		instance = this;
		
		
		this.mainScreen = new MainScreen(Main.instance);
		/* Apply the font size */
		mainScreen.setFontSize(fontSize);

		MainScreen.showCanvas();

		
		// load statusicons
		try {
			// The pack must hold at least 24 images. Any failure is printed and swallowed, leaving
			// the remaining icons null and the stream unclosed.
			InputStream data = statusIcons.getClass().getResourceAsStream("/res/img/statusIcons.pak");
		
			StoreReader reader = new StoreReader(data);
			
			// Images are read in row order, all 4 of row 0 first and then row 1. The pack's order
			// must match this [6][4] layout.
			for(int i=0; i<6; i++)
				for(int j=0; j<4; j++)
					statusIcons[i][j]= reader.readImage();			

			data.close();
			
			
		} catch(Exception e) { e.printStackTrace(); }
		
		// These are static, so each construction replaces the commands shared by every
		// MainController.
		exitCommand = new MenuItem(mainScreen, Labels.get("mainCmdExit"));
		settingsCommand = new MenuItem(mainScreen, Labels.get("mainCmdSettings"));

		// we will recieve events from the mainScreen
		mainScreen.setCommandHandler(this);

		
		accountListScreen = new AccountListScreen(mainScreen);
		settingsScreen = new SettingsForm(mainScreen);
		moveBuddyForm = new MoveBuddyForm(mainScreen);
		presenceScreen = new StatusScreen(mainScreen);		
		themeListScreen = new ThemeListScreen(mainScreen);
		
		tabbedPanel = new TabbedPanel(mainScreen);		
		tabbedPanel.setMarginX(0);
		tabbedPanel.setMarginY(0);
		buddyListScreen = new BuddyListScreen(this, tabbedPanel);		
		fileTransferForm  =  new FileTransferForm(tabbedPanel); 	
		

		// The buddy list is tab 0. findChat relies on this and starts searching at index 1.
		tabbedPanel.addTab(buddyListScreen);
	}

	/**
	 * Only the first call builds the controller. Later calls ignore fontSize.
	 */
	public static void create(int fontSize)
	{
		if (instance == null)
		{
			instance = new MainController(fontSize);
		}
	}

	public final void showBuddyList()
	{
		tabbedPanel.setActiveTab(buddyListScreen);
	}

	public final void showPresenceScreen()
	{
		mainScreen.setCurrentScreen(presenceScreen);
	}

	public final void showAccountListScreen()
	{
		mainScreen.setCurrentScreen(accountListScreen);
	}

	public final void showTabbedPanel()
	{
		mainScreen.setCurrentScreen(tabbedPanel);
	}

	public final void showAddBuddyForm(Vector buddy, String group, int status)
	{
		new AddBuddyForm(mainScreen).show(buddy, group, status);
	}

	/**
	 * The screen is built lazily and reused. Each call only replaces its group list.
	 */
	public final void showGroupMessageScreen(Vector groups)
	{
		if (groupMessageScreen == null)
		groupMessageScreen = new GroupMessageScreen(mainScreen);
		groupMessageScreen.setGroups(groups);
	}

	public final void showNewChatForm()
	{
		if (newChatForm == null)
		  newChatForm = new NewChatForm(mainScreen);
		newChatForm.show();
	}

	public final void showCreateGroupScreen()
	{
		 if (createGroupScreen == null)
		  createGroupScreen = new CreateGroupScreen(mainScreen);
		createGroupScreen.show();
	}

	public final void showMoveBuddyForm()
	{
		mainScreen.setCurrentScreen(moveBuddyForm);
	}

	/**
	 * The containsTab guard keeps the contact menu from being added as a second tab.
	 */
	public final void showFileTransferForm()
	{
		if (!tabbedPanel.containsTab(fileTransferForm))
			tabbedPanel.addTab(fileTransferForm);
		tabbedPanel.setActiveTab(fileTransferForm);
	}

	public final void fetchThemes()
	{
		// Entries are cleared before the request, so addThemes appends replies to an empty list.
		themeListScreen.reset();
		themeListScreen.onShow();
		MainScreen.showProgress(strThemesFetching);
		Main.connection.requestThemes();

	}

	public final void addThemes(int count, String themes[])
	{
		// Element 0 is skipped and pairs start at index 1. Entry i uses themes[1+2i] and
		// themes[2+2i], so count=2 reads indices 1 to 4. The array needs at least 1+2*count elements.
		for (int i=0; i < count; i++)
		{
			themeListScreen.append(new LabeledEntry(
					themes[1+i*2+0],
					themes[1+i*2+1])
					, false);
		}
		MainScreen.hideProgress();
	}

	public final void showAvatars(boolean hasAvatar)
	{
		for (int i=0; i < tabbedPanel.getTabCount(); i++)
		{

			BaseScreen e = tabbedPanel.getTab(i);
			if (!(e instanceof ChatForm)) continue;
			ChatForm chatForm = (ChatForm) e;
			chatForm.setAvatarsShown(hasAvatar);

			// An avatar is requested only for chat tabs that have none yet, always at 32x32.
			if (hasAvatar && chatForm.peerAvatar == null)
			{
				ImageItem item = chatForm.getContact();
				Main.connection.requestAvatar(item.accountId, item.login, 32, 32);
			}
		}

	}

	public final void setAvatar(int accountId, Image avatar)
	{
		// The key is the id in decimal text, so 17 becomes "17". The cache is filled even when
		// avatars are turned off.
		imageCache.put(accountId+"", avatar);
		// Chat tabs are refreshed only when "imAvatars" is exactly "true".
		if (!Main.settings.get("imAvatars").equals("true"))
		 ;
		else
		{
			for(int i = 0; i< tabbedPanel.getTabCount(); i++)
			{
				BaseScreen sc = tabbedPanel.getTab(i);
				if (!(sc instanceof ChatForm)) continue;
				ChatForm cf = (ChatForm) sc;
				// Only tabs whose contact has this accountId are redrawn.
				if (cf.getContact().accountId == accountId)
					cf.applyCachedAvatar();
			}
		}
	}

	/**
	 * This returns the existing chat tab for the contact, or creates, adds and opens a new one.
	 */
	public final ChatForm getOrCreateChat(int accountId, String contact)
	{
		ChatForm c = findChat(accountId, contact);
		if (c != null) return c;

		ImageItem item = buddyListScreen.findEntry(accountId, contact, 0);
		// A contact missing from the buddy list gets a new entry with presence 1, the value the
		// branch below treats as offline.
		if (item == null)
		{
			item = new ImageItem(accountId, contact, null);
			item.presence = 1;
		}

		c = new ChatForm(this.tabbedPanel, item, Main.getAccount(accountId));
		// With capability 32768 the tab is named by login, otherwise by text (the nickname).
		c.setLabel(Main.hasCapability(item.accountId, 32768)?item.login:item.text);
		tabbedPanel.addTab(c);

		// Presence 1 opens an offline chat, and only when capability 256 is present. Any other presence
		// opens a normal chat.
		if (item.presence == 1)
		{
			c.updateTitle("Offline");
			if (Main.hasCapability(item.accountId, 256))
				Main.connection.checkInvisible(accountId, item.login);

		} else {
			c.updateTitle(null);
			Main.connection.requestStatusText(accountId, item.login);
		}
		
		if (Main.settings.get("imAvatars").equals("true") &&
				Main.hasCapability(accountId, 64))
		{
			Main.connection.requestAvatar(accountId, item.login, 32, 32);
		}
		return c;
	}

	public final ChatForm findChat(int accountId, String contact)
	{
		// The search starts at 1 to skip the buddy list tab. Tabs that are not ChatForm are
		// skipped. A match needs both login and accountId to be equal.
		for(int i = 1; i < tabbedPanel.getTabCount(); i++)
		{
			ChatForm c;

			try {
				c = (ChatForm)tabbedPanel.getTab(i);
			} catch (ClassCastException e)
			{
				continue;
			}

			if ((c.getContact().login.equals(contact)) &&
				c.getContact().accountId == accountId)
				return c;
		}
		return null;
	}

	public static void selectTheme(String file)
	{
		try {
			ThemeLoader.changeTheme(file);
		} catch(IOException e) { e.printStackTrace(); }
	}

	public static void applyThemeData(byte[] data, int offset, int length)
	{
		// ByteArrayInputStream reads the given array in place, so the bytes from offset to
		// offset+length must stay unchanged while the theme is applied.
		ThemeLoader.applyTheme(new ByteArrayInputStream(data, offset, length));
	}

	public final void onConnected()
	{
		buddyListScreen.restoreCommands();
		accountListScreen.onConnected();
	}

	public final void onDisconnected()
	{
		buddyListScreen.onHide();
		accountListScreen.onDisconnected();
	}

	public final void onCommand(MenuItem command)
	{
		if (command.equals(MainController.exitCommand))
		{
			boolean confirm = false;
			// The app is destroyed only while confirm stays false. When "confirmExit" is "true",
			// the app closes only if askQuestion returns 0 for the prompt.
			if (Main.settings.get("confirmExit").equals("true"))
			confirm = MainScreen.askQuestion(strConfirmExit) != 0;
			if (!confirm)
			{
				try {
					Main.instance.destroyApp(true);
				} catch(Exception e) { e.printStackTrace(); }
			}
		} else if (command.equals(MainController.settingsCommand))
		{
			settingsScreen.show();
		}
	}
}
