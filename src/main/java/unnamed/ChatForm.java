package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

/**
 * Chat window for one contact, stacked top to bottom as status bar, message history and input
 * field.
 */
public final class ChatForm extends ItemPanel implements CommandHandler, KeyHandler, Services {

	public Image largeAvatar = null;
	public Image peerAvatar = null;

	private static int smileyDataOffset;
	private static Image[] smileyImages;
	private static String[] smileyCodes;
	private static int[] smileyIndexes;

	private static Object resourceLock = new Object();

	private static Calendar calendar = Calendar.getInstance();

	private final ItemPanel historyList = new ChatHistoryList(this, this, new ColumnLayout());
	private final TextField inputField = new TextField(this, null, true);

	private final MarqueeItem statusBar = new MarqueeItem(this);

	private static final String captureLabel = Labels.get("imCaptureAndSend");
	private static final String offlineErrorText = Labels.get("errOfflineMessage");

	private final MenuItem closeCmd = new MenuItem(this, Labels.get("shGUICmdClose"));
	private final MenuItem sendCmd = new MenuItem(this, Labels.get("imCmdSend"));
	private final MenuItem insertSmileyCmd = new MenuItem(this, Labels.get("imCmdInsertSmiley"));
	private final MenuItem buzzCmd = new MenuItem(this, Labels.get("imCmdBuzz"));

	private final MenuItem avatarCmd = new MenuItem(this, Labels.get("imCmdGrpAvatar"));
	private final MenuItem avatarShowCmd = new MenuItem(this, Labels.get("imCmdAvatarShow"));
	private final MenuItem avatarHideCmd = new MenuItem(this, Labels.get("imCmdAvatarHide"));

	private final MenuItem transfersCmd = new MenuItem(this, Labels.get("imCmdGrpTransfers"));
	private final MenuItem sendImageCmd = new MenuItem(this, Labels.get("imCmdSendImage"));
	private final MenuItem sendFileCmd = new MenuItem(this, Labels.get("imCmdSendFile"));

	private ImageItem contact;
	private Account ownAccount;

	private static SmileySelector smileyPicker = new SmileySelector(Item.app);

	private ChatMessageItem currentMessage;

	private int lastSource = -1;
	private String lastDate = "";
	private boolean avatarShown;

	static {
		// The smiley table header is read once per class load; the images themselves are loaded
		// only when first shown.
		loadSmileyTable();
	}

	public ChatForm(BaseScreen parent, ImageItem contactItem, Account account) {
		super(parent, new ColumnLayout(0));
		this.contact = contactItem;
		this.ownAccount = account;

		setMarginY(0);
		setMarginX(0);
		hideScrollBar(false, false);

		inputField.setKeyHandler(this);
		addCommand(sendCmd);
		if (Main.hasCapability(contactItem.accountId, 8))
			addCommand(buzzCmd);
		if (Main.hasCapability(contactItem.accountId, 64)) {
			addCommand(avatarCmd);
			avatarCmd.addSubItem(avatarShowCmd);
			avatarCmd.addSubItem(avatarHideCmd);
		}
		if (Main.videoSnapshotSupported)
			transfersCmd.addSubItem(sendImageCmd);
		if (Main.fileApiSupported)
			transfersCmd.addSubItem(sendFileCmd);
		if (Main.fileApiSupported || Main.videoSnapshotSupported)
			addCommand(transfersCmd);
		addCommand(insertSmileyCmd);
		addCommand(closeCmd);

		addItem(statusBar);
		addItem(historyList);
		historyList.setMarginX(2);
		historyList.setMarginY(0);

		addItem(inputField);

		selectItem(inputField);

		setCommandHandler(this);
	}

	/**
	 * Pack header: two bytes of image count, two bytes of data offset, a signed short entry count,
	 * then that many pairs of UTF code and short image index. Any exception is only printed, so
	 * arrays not yet assigned stay null.
	 */
	private static void loadSmileyTable() {
		try {
			// Load the smileys and initialize the structure
			DataInputStream stream = new DataInputStream(ChatForm.class.getResourceAsStream("/res/img/smileys.pak"));

			// Read the number of items
			int itemCount = (stream.read() << 8) | stream.read();
			smileyImages = new Image[itemCount];

			// Read the data offset
			smileyDataOffset = (stream.read() << 8) | stream.read();

			// Read the header size
			int headerSize = stream.readShort();
			// The code table has its own length, and each entry points into smileyImages by index.
			smileyIndexes = new int[headerSize];
			smileyCodes = new String[headerSize];

			// Read the header item data
			for (int i = 0; i < headerSize; i++) {
				smileyCodes[i] = stream.readUTF();
				smileyIndexes[i] = stream.readShort();
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces smiley codes with editor icons and appends the plain text around them. Matching
	 * runs on a lower-cased copy while cuts are made in the original, so the two must have equal
	 * length. The first code in table order that occurs wins, not the earliest position. For "hi
	 * :) x", "hi " is appended by recursion, then the icon, then the loop repeats on " x".
	 */
	private static void appendWithSmileys(String text, ChatMessageItem item, int color) {
		String temp;
		int index = 0;
		while (index != -1) {
			temp = text.toLowerCase();
			for (int i = 0; i < smileyCodes.length; i++) {
				if ((index = temp.indexOf(smileyCodes[i])) != -1) {
					// Don't add empty text
					if (index != 0)
						appendWithSmileys(text.substring(0, index), item, color);
					int iconIndex = smileyIndexes[i];

					// On first use the pack is reopened, 4 bytes plus smileyDataOffset are skipped, and
					// entry iconIndex is read. A failure leaves the slot null, so the next
					// occurrence tries again.
					if (smileyImages[iconIndex] == null) {
						try {
							// Load the image to the cache
							InputStream is = ChatForm.class.getResourceAsStream("/res/img/smileys.pak");

							// Skip to the offset and read the file
							new DataInputStream(is).skipBytes(4 + smileyDataOffset);
							smileyImages[iconIndex] = StoreReader.skipAndReadImage(is, iconIndex, false);

							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					item.appendImage(smileyImages[iconIndex]);
					text = text.substring(index + smileyCodes[i].length());
					break;
				}
			}
		}

		// Append the rest of the text to the item
		if (!text.equals(""))
			item.appendText(text, color);
	}

	/**
	 * Synchronized so that the grouping state (lastSource, lastDate, currentMessage) is read and
	 * updated as one step. Messages from the same sender within the same minute join one history
	 * item. Time -1 uses the app title as the date label.
	 */
	public final synchronized void addMessage(String text, int sender, int color, long time, boolean alwaysNewItem) {
		// Sender 1 is the own account, 0 the contact
		String senderName = sender == 1 ? ownAccount.login : contact.text;

		boolean newItemNeeded = alwaysNewItem;
		String date;
		if (time == -1)
			date = Item.app.getTitle();
		else {
			calendar.setTime(new Date(time));

			// MONTH is zero-based, so the padding test is month < 9 and month + 1 is printed.
			// MONTH 8 prints "09" and MONTH 9 prints "10".
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			date = new StringBuffer().append(calendar.get(Calendar.YEAR)).append("-").append(month < 9 ? "0" : "").append(month + 1).append("-").append(day < 10 ? "0" : "").append(day).append(" ").append(hour < 10 ? "0" : "").append(hour).append(":").append(minute < 10 ? "0" : "").append(minute).toString();
		}

		// Start a new item when the sender or the time changes
		if (newItemNeeded |= lastSource != sender || !lastDate.equals(date) || currentMessage == null) {
			currentMessage = new ChatMessageItem(historyList, new StringBuffer().append("(").append(date).append(") ").append(senderName).toString(), sender);
			if (currentMessage.getLineHeight() < 19)
				currentMessage.setLineHeight(19);
			// Own messages take their icon from imageCache, keyed by contact.accountId written as a
			// decimal string.
			if (Main.settings.get("imAvatars").equals("true")) {
				if ((peerAvatar != null) && (sender == 0))
					currentMessage.setIcon(peerAvatar);
				else if ((sender == 1) && (MainController.instance.imageCache.get(new StringBuffer().append(contact.accountId).toString()) != null))
					currentMessage.setIcon((Image) MainController.instance.imageCache.get(new StringBuffer().append(contact.accountId).toString()));
			}
		}

		// Text added to an item that is not empty starts on a new line of the item.
		String prefix;
		if (currentMessage.isEmpty())
			prefix = "";
		else
			prefix = "\n";
		appendWithSmileys(new StringBuffer().append(prefix).append(text).toString(), currentMessage, color);

		// Only a new item is added to the list; text for an existing item has already been
		// appended to it.
		if (newItemNeeded) {
			historyList.addItem(currentMessage);
			if (inputField.isActive())
				historyList.selectItem(currentMessage);
		}

		if (inputField.isActive())
			historyList.scrollToEnd();

		// Remembered so the next message can tell whether to open a new item.
		lastSource = sender;
		lastDate = date;
	}

	/**
	 * Maps an image index back to the first code that uses it; an unknown index inserts nothing.
	 */
	public final void insertSmiley(int index) {
		for (int i = 0; i < smileyIndexes.length; i++) {
			if (smileyIndexes[i] == index) {
				inputField.insertText(smileyCodes[i]);
				return;
			}
		}
	}

	public final void setPeerAvatar(Image img) {
		// Only a 32-pixel-wide image, with imAvatars on, is taken as the peer avatar and set on
		// alignment-0 items. Any other image becomes largeAvatar, which ChatHistoryList draws as a
		// badge.
		if ((img.getWidth() == 32) && Main.settings.get("imAvatars").equals("true")) {
			peerAvatar = img;
			Vector msgList = historyList.getItems();
			for (int i = 0; i < msgList.size(); i++) {
				ChatMessageItem item = (ChatMessageItem) msgList.elementAt(i);
				if (item.getAlignment() == 0)
					item.setIcon(img);
			}
		} else
			largeAvatar = img;
		if (inputField.isActive())
			historyList.scrollToEnd();
		repaintIfAttached();
	}

	/**
	 * Puts the cached image for contact.accountId on every alignment-1 item.
	 */
	public final void applyCachedAvatar() {
		Vector msgList = historyList.getItems();
		for (int i = 0; i < msgList.size(); i++) {
			ChatMessageItem item = (ChatMessageItem) msgList.elementAt(i);
			if (item.getAlignment() == 1)
				item.setIcon((Image) MainController.instance.imageCache.get(new StringBuffer().append(contact.accountId).toString()));
		}
	}

	/**
	 * Hiding keeps the icons and only turns showIcon off; showing refreshes both kinds of icon
	 * first.
	 */
	public final void setAvatarsShown(boolean shown) {
		Vector msgList = historyList.getItems();
		for (int i = 0; i < msgList.size(); i++) {
			ChatMessageItem item = (ChatMessageItem) msgList.elementAt(i);
			if (shown)
				if (item.getAlignment() == 0)
					item.setIcon(peerAvatar);
				else if (item.getAlignment() == 1)
					item.setIcon((Image) MainController.instance.imageCache.get(new StringBuffer().append(contact.accountId).toString()));
			item.setShowIcon(shown);
		}
	}

	/**
	 * Does nothing while the account is inactive. Shows the buzz text in red and plays the sound,
	 * but sends nothing; callers send the buzz over the connection themselves.
	 */
	public final void showBuzz(int sender) {
		if (!Main.isAccountActive(contact.accountId))
			return;
		addMessage(Labels.get("imBuzz"), sender, 0xdd0000, -1, false);
		MainScreen.playSound("/res/snd/buzz.wav");
	}

	public final void updateTitle(String text) {
		// The icon table is indexed by contact.accountId >> 4 and contact.presence.
		statusBar.setIcon(MainController.statusIcons[contact.accountId >> 4][contact.presence]);
		statusBar.setText(new StringBuffer().append(contact.text).append(text != null ? new StringBuffer().append(" - ").append(text).toString() : "").toString());
	}

	/**
	 * The answer to checkInvisible for a contact that looks offline: "online" means it is signed in
	 * invisibly, so only "online" changes the title; other codes are ignored.
	 */
	public final void onStatusChanged(String statusCode) {
		if (statusCode.equals("online"))
			updateTitle("Invisible");
	}

	/**
	 * Dropped silently while the account is inactive. With presence 1 and no capability 2, an alert
	 * is shown instead. The message is echoed locally before the connection sends it.
	 */
	private void sendMessage(String message) {
		if (!Main.isAccountActive(contact.accountId))
			return;
		if (((contact.presence == 1)) && (!Main.hasCapability(contact.accountId, 2))) {
			MainScreen.showAlert(offlineErrorText);
			return;
		}
		addMessage(message, 1, ThemeLoader.ownMessageColor, -1, false);
		Main.connection.sendMessage(contact.accountId, contact.login, message);
	}

	public final void onCommand(MenuItem command) {
		if (command.equals(sendCmd) && (inputField.getText().length() > 0)) {
			sendMessage(inputField.getText());
			inputField.setText("");
		} else if (command.equals(buzzCmd)) {
			showBuzz(1);
			Main.connection.sendBuzz(contact.accountId, contact.login);
		} else if (command.equals(closeCmd))
			MainController.instance.tabbedPanel.removeTab(this);
		else if (command.equals(avatarShowCmd)) {
			avatarShown = true;
			// Requested only when no image is held yet: 64 pixels square below 208 pixels of
			// height, otherwise 96.
			if (largeAvatar == null)
				Main.connection.requestAvatar(contact.accountId, contact.login, (Item.app.getScreenHeight() < 208) ? 64 : 96, (Item.app.getScreenHeight() < 208) ? 64 : 96);
			else
				repaintIfAttached();
		} else if (command.equals(avatarHideCmd)) {
			avatarShown = false;
			repaintIfAttached();
		} else if (command.equals(insertSmileyCmd))
			smileyPicker.open(this);
		else if (command.equals(sendImageCmd))
			new CameraCapture(captureLabel).start(new ChatSnapshotListener(this));
		else if (command.equals(sendFileCmd)) {
			ChatFileBrowser transfer = new ChatFileBrowser(this, Item.app);
			transfer.start();
		}
	}

	public final void showTab() {
		MainController.instance.tabbedPanel.setActiveTab(this);
	}

	protected final void setActive(boolean active) {
		super.setActive(active);
		if (active && inputField.isActive())
			historyList.scrollToEnd();
	}

	protected final void onContentChanged() {
		// The history gets the form height minus the input field and status bar.
		historyList.setFixedHeight(-1, height - inputField.getHeight() - statusBar.getHeight());
	}

	/**
	 * Keys -5, 13 and 10 send. While the account is inactive the key is still consumed; empty
	 * input returns false so the key passes on. Key 7 buzzes only when MultiTapInput.fullKeyboard. Exceptions
	 * become an alert and leave the key unconsumed.
	 */
	public final boolean handleKey(int key) {
		try {
			if (key == -5 || key == 13 || key == 10) {
				if (!Main.isAccountActive(contact.accountId))
					return true;
				if (inputField.getText().length() == 0)
					return false;
				sendMessage(inputField.getText());
				inputField.setText("");
				return true;
			} else if (MultiTapInput.fullKeyboard && key == 7) {
				showBuzz(1);
				Main.connection.sendBuzz(contact.accountId, contact.login);
				return true;
			}
		} catch (Exception e) {
			MainScreen.showAlert(e.toString());
		}
		return false;
	}

	public final ImageItem getContact() {
		return contact;
	}

	static boolean isAvatarShown(ChatForm form) {
		return form.avatarShown;
	}

	/**
	 * Returns the input field; ChatHistoryList checks whether it is active.
	 */
	static TextField getInputField(ChatForm form) {
		return form.inputField;
	}

	static ImageItem getContactOf(ChatForm form) {
		return form.contact;
	}
}
