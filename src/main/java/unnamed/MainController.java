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

	/* Avatar images keyed by buddy code */
	public Hashtable imageCache = new Hashtable();		

	
	/* Tabs */
	public TabbedPanel  contactList;	
	public BuddyListScreen chatList;
	public FileTransferForm    contactMenu;	
	private StatusScreen helpScreen;
	public AccountListScreen profileScreen;
	private GroupMessageScreen contactsView;
	private SettingsForm  settingsScreen;
	private NewChatForm    themeSaveScreen;
	public  MoveBuddyForm   statusScreen;
	private CreateGroupScreen    themeApplyScreen;
	private ThemeListScreen chatScreen;	
	public MainScreen display;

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
		
		
		this.display = new MainScreen(Main.instance);
		/* Apply the font size */
		display.setFontSize(fontSize);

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
		exitCommand = new MenuItem(display, Labels.get("mainCmdExit"));
		settingsCommand = new MenuItem(display, Labels.get("mainCmdSettings"));

		// we will recieve events from the display
		display.setCommandHandler(this);

		
		profileScreen = new AccountListScreen(display);
		settingsScreen = new SettingsForm(display);
		statusScreen = new MoveBuddyForm(display);
		helpScreen = new StatusScreen(display);		
		chatScreen = new ThemeListScreen(display);
		
		contactList = new TabbedPanel(display);		
		contactList.setMarginX(0);
		contactList.setMarginY(0);
		chatList = new BuddyListScreen(this, contactList);		
		contactMenu  =  new FileTransferForm(contactList); 	
		

		// The buddy list is tab 0. findChat relies on this and starts searching at index 1.
		contactList.addTab(chatList);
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
		contactList.setActiveTab(chatList);
	}

	public final void showHelpScreen()
	{
		display.setCurrentScreen(helpScreen);
	}

	public final void showProfileScreen()
	{
		display.setCurrentScreen(profileScreen);
	}

	public final void showContactList()
	{
		display.setCurrentScreen(contactList);
	}

	public final void showAddBuddyForm(Vector buddy, String group, int status)
	{
		new AddBuddyForm(display).show(buddy, group, status);
	}

	/**
	 * The screen is built lazily and reused. Each call only replaces its group list.
	 */
	public final void showGroups(Vector groups)
	{
		if (contactsView == null)
		contactsView = new GroupMessageScreen(display);
		contactsView.setGroups(groups);
	}

	public final void showThemeSaveScreen()
	{
		if (themeSaveScreen == null)
		  themeSaveScreen = new NewChatForm(display);
		themeSaveScreen.show();
	}

	public final void showThemeApplyScreen()
	{
		 if (themeApplyScreen == null)
		  themeApplyScreen = new CreateGroupScreen(display);
		themeApplyScreen.show();
	}

	public final void showStatusScreen()
	{
		display.setCurrentScreen(statusScreen);
	}

	/**
	 * The containsTab guard keeps the contact menu from being added as a second tab.
	 */
	public final void showContactMenu()
	{
		if (!contactList.containsTab(contactMenu))
			contactList.addTab(contactMenu);
		contactList.setActiveTab(contactMenu);
	}

	public final void fetchThemes()
	{
		// Entries are cleared before the request, so addSettings appends replies to an empty list.
		chatScreen.reset();
		chatScreen.onShow();
		MainScreen.logLine(strThemesFetching);
		Main.connection.requestThemes();

	}

	public final void addSettings(int no, String settings[])
	{
		// Element 0 is skipped and pairs start at index 1. Entry i uses settings[1+2i] and
		// settings[2+2i], so no=2 reads indices 1 to 4. The array needs at least 1+2*no elements.
		for (int i=0; i < no; i++)
		{
			chatScreen.append(new LabeledEntry(
					settings[1+i*2+0],
					settings[1+i*2+1])
					, false);
		}
		MainScreen.flushLog();
	}

	public final void showAvatars(boolean hasAvatar)
	{
		for (int i=0; i < contactList.getTabCount(); i++)
		{

			BaseScreen e = contactList.getTab(i);
			if (!(e instanceof ChatForm)) continue;
			ChatForm chatForm = (ChatForm) e;
			chatForm.setAvatarsShown(hasAvatar);

			// An avatar is requested only for chat tabs that have none yet, always at 32x32.
			if (hasAvatar && chatForm.peerAvatar == null)
			{
				ImageItem item = chatForm.getContact();
				Main.connection.sendImage(item.code, item.text2, 32, 32);
			}
		}

	}

	public final void setAvatar(int buddyId, Image avatar)
	{
		// The key is the id in decimal text, so 17 becomes "17". The cache is filled even when
		// avatars are turned off.
		imageCache.put(buddyId+"", avatar);
		// Chat tabs are refreshed only when "imAvatars" is exactly "true".
		if (!Main.settings.get("imAvatars").equals("true"))
		 ;
		else
		{
			for(int i = 0; i< contactList.getTabCount(); i++)
			{
				BaseScreen sc = contactList.getTab(i);
				if (!(sc instanceof ChatForm)) continue;
				ChatForm cf = (ChatForm) sc;
				// Only tabs whose buddy code equals buddyId are redrawn.
				if (cf.getContact().code == buddyId)
					cf.applyCachedAvatar();
			}
		}
	}

	/**
	 * This returns the existing chat tab for the contact, or creates, adds and opens a new one.
	 */
	public final ChatForm getOrCreateContact(int groupId, String contact)
	{
		ChatForm c = findChat(groupId, contact);
		if (c != null) return c;

		ImageItem item = chatList.findEntry(groupId, contact, 0);
		// A contact missing from the buddy list gets a new entry with index 1, the value the
		// branch below treats as offline.
		if (item == null)
		{
			item = new ImageItem(groupId, contact, null);
			item.index = 1;
		}

		c = new ChatForm(this.contactList, item, Main.getAccount(groupId));
		// With capability 32768 the tab is named by text2, otherwise by text (the nickname).
		c.setLabel(Main.hasCapability(item.code, 32768)?item.text2:item.text);
		contactList.addTab(c);

		// Index 1 opens an offline chat, and only when capability 256 is present. Any other index
		// opens a normal chat.
		if (item.index == 1)
		{
			c.updateTitle("Offline");
			if (Main.hasCapability(item.code, 256))
				Main.connection.sendRequest(groupId, item.text2);

		} else {
			c.updateTitle(null);
			Main.connection.sendPresence(groupId, item.text2);
		}
		
		if (Main.settings.get("imAvatars").equals("true") &&
				Main.hasCapability(groupId, 64))
		{
			Main.connection.sendImage(groupId, item.text2, 32, 32);
		}
		return c;
	}

	public final ChatForm findChat(int groupId, String contact)
	{
		// The search starts at 1 to skip the buddy list tab. Tabs that are not ChatForm are
		// skipped. A match needs both text2 and code to be equal.
		for(int i = 1; i < contactList.getTabCount(); i++)
		{
			ChatForm c;

			try {
				c = (ChatForm)contactList.getTab(i);
			} catch (ClassCastException e)
			{
				continue;
			}

			if ((c.getContact().text2.equals(contact)) &&
				c.getContact().code == groupId)
				return c;
		}
		return null;
	}

	public static void deleteFile(String file)
	{
		try {
			ThemeLoader.changeTheme(file);
		} catch(IOException e) { e.printStackTrace(); }
	}

	public static void storeData(byte[] data, int offset, int length)
	{
		// ByteArrayInputStream reads the given array in place, so the bytes from offset to
		// offset+length must stay unchanged while the theme is applied.
		ThemeLoader.applyTheme(new ByteArrayInputStream(data, offset, length));
	}

	public final void onShow()
	{
		chatList.restoreCommands();
		profileScreen.onConnected();
	}

	public final void onHide()
	{
		chatList.onHide();
		profileScreen.onDisconnected();
	}

	public final void onCommand(MenuItem command)
	{
		if (command.equals(MainController.exitCommand))
		{
			boolean confirm = false;
			// The app is destroyed only while confirm stays false. When "confirmExit" is "true",
			// the app closes only if measureText returns 0 for the prompt.
			if (Main.settings.get("confirmExit").equals("true"))
			confirm = MainScreen.measureText(strConfirmExit) != 0;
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
