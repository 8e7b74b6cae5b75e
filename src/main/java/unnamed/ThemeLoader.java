/*
 * Reads a binary theme into static colors, images and a sprite that other UI code reads directly.
 * The stream holds three-byte big-endian fields: a version of at least 4, a debug flag, a value
 * count, then that many color values in a fixed order, then an image count and the images read
 * through StoreReader. Themes come from the bundled default resource, a caller's stream, a URL via
 * HandlerUI, or a ThemeLoadThread started by changeTheme. Fields are assigned as they are read, so
 * a failure midway leaves earlier fields from the new theme and later ones from the previous
 * theme. Failures are rethrown unwrapped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final public class ThemeLoader {

	//Images
	public static Image incomingMessageFrame, incomingMessageArrow, outgoingMessageFrame, outgoingMessageArrow, selectedIncomingMessageFrame, selectedOutgoingMessageFrame, defaultFrame, passwordFieldFrame, frameImage, popupFrame, dialogFrameImage, fieldFrameImage, listFrameImage, checkedBoxImage, uncheckedBoxImage, selectedItemIcon, itemIcon, backgroundImage, softKeyBarImage, messageFrame, overlayShade, infoIcon, leftSoftKeyFrame, questionIcon, rightSoftKeyFrame, errorIcon, themeImageUpperA, marqueeFrame, themeImageUpperC, progressBarFrame, progressBarFill, activeTabImage, inactiveTabImage, textFieldFrame, scrollBarTrack, scrollBarThumb;
	/**
	 * Only used to build themeSprite.
	 */
	private static Image themeSpriteImage;

	//Sprites
	public static Sprite themeSprite;

	//Strings
	private static final String changingThemeMessage = Labels.get("shGUIMsgChangingTheme");
	private static final String themeErrorMessage = Labels.get("shGUIMsgThemeErr");

	//Values
	public static int backgroundColor, titleBarColor, titleColor, titleDividerColor, softKeyColor, messageColor, bottomTitleColor, messageHeaderColor, ownMessageColor, themeValueU, incomingStyle, outgoingStyle, tabBarColor, tabTextColor, activeTabTextColor, changedTabTextColor, tabBarLineColor, charPickerGridColor, charPickerTextColor, charPickerSelectionColor, textLabelColor, checkBoxTextColor, labelColor, valueColor, listTextColor, textColor, marqueeLinkColor, linkColor, progressLabelColor, marqueeTextColor, selectionColor, iconTextColor, itemTextColor, fieldTitleColor, fieldTextColor, caretColor;
	
	/**
	 * null stands for the bundled default theme; loadDefaultTheme resets it, and setThemeName sets
	 * it for other sources.
	 */
	private static String themeName = null;

	private static void loadImages(InputStream theme) throws java.io.IOException {
		// Three bytes read high first, e.g. bytes 0, 0, 40 give 40.
		int numImages = (theme.read() << 16) + (theme.read() << 8) + theme.read();
		StoreReader sr = new StoreReader(theme, true);
		
		// The file stores the images in exactly this order, so each one must be read in turn here.
		incomingMessageFrame = sr.readImage();
		incomingMessageArrow = sr.readImage();
		selectedIncomingMessageFrame = sr.readImage();
		defaultFrame = sr.readImage();
		frameImage = sr.readImage();
		dialogFrameImage = sr.readImage();
		popupFrame = sr.readImage();
		passwordFieldFrame = sr.readImage();
		fieldFrameImage = sr.readImage();
		listFrameImage = sr.readImage();
		checkedBoxImage = sr.readImage();
		uncheckedBoxImage = sr.readImage();
		itemIcon = sr.readImage();
		selectedItemIcon = sr.readImage();
		backgroundImage = sr.readImage();
		softKeyBarImage = sr.readImage();
		leftSoftKeyFrame = sr.readImage();
		rightSoftKeyFrame = sr.readImage();
		messageFrame = sr.readImage();
		overlayShade = sr.readImage();
		infoIcon = sr.readImage();
		errorIcon = sr.readImage();
		questionIcon = sr.readImage();
		progressBarFrame = sr.readImage();
		progressBarFill = sr.readImage();
		themeImageUpperA = sr.readImage();
		themeSpriteImage = sr.readImage();
		marqueeFrame = sr.readImage();
		activeTabImage = sr.readImage();
		inactiveTabImage = sr.readImage();
		textFieldFrame = sr.readImage();
		themeImageUpperC = sr.readImage();
		scrollBarTrack = sr.readImage();
		scrollBarThumb = sr.readImage();
		outgoingMessageFrame = sr.readImage();
		outgoingMessageArrow = sr.readImage();
		selectedOutgoingMessageFrame = sr.readImage();
		
		// The 37 images above are always read; the rest of the count is consumed unused, e.g. a
		// count of 40 skips 3.
		for (int a = 0; a < numImages - 37; a++) sr.readImage(); //skip additional images
	}

	private static void loadTheme(InputStream is) {
		try {
			int version = (is.read() << 16) + (is.read() << 8) + is.read();
			// Version 4 is the oldest layout this reader accepts.
			if (version < 4) throw new RuntimeException("Incorrect theme version");
			// A zero flag turns debug lines on; any other value turns them off.
			if (((is.read() << 16) + (is.read() << 8) + is.read()) == 0) {
				MainScreen.showDebugLines = true;
			} else {
				MainScreen.showDebugLines = false;
			}
			
			int numberOfValues = (is.read() << 16) + (is.read() << 8) + is.read();

			// Each value is a 24-bit RGB triple, e.g. bytes 0x12, 0x34, 0x56 give 0x123456.
			backgroundColor = (is.read() << 16) + (is.read() << 8) + is.read();
			titleBarColor = (is.read() << 16) + (is.read() << 8) + is.read();

			// One three-byte slot is consumed without being stored.
			is.read(); //ignora
			is.read();
			is.read();

			titleColor = (is.read() << 16) + (is.read() << 8) + is.read();
			titleDividerColor = (is.read() << 16) + (is.read() << 8) + is.read();
			messageColor = (is.read() << 16) + (is.read() << 8) + is.read();
			softKeyColor = (is.read() << 16) + (is.read() << 8) + is.read();
			bottomTitleColor = (is.read() << 16) + (is.read() << 8) + is.read();
			messageHeaderColor = (is.read() << 16) + (is.read() << 8) + is.read();
			
			incomingStyle = (is.read() << 16) + (is.read() << 8) + is.read();
			outgoingStyle = (is.read() << 16) + (is.read() << 8) + is.read();
			tabBarColor = (is.read() << 16) + (is.read() << 8) + is.read();
			tabTextColor = (is.read() << 16) + (is.read() << 8) + is.read();
			activeTabTextColor = (is.read() << 16) + (is.read() << 8) + is.read();

			changedTabTextColor = (is.read() << 16) + (is.read() << 8) + is.read();
			tabBarLineColor = (is.read() << 16) + (is.read() << 8) + is.read();
			charPickerGridColor = (is.read() << 16) + (is.read() << 8) + is.read();
			charPickerTextColor = (is.read() << 16) + (is.read() << 8) + is.read();
			charPickerSelectionColor = (is.read() << 16) + (is.read() << 8) + is.read();
			textLabelColor = (is.read() << 16) + (is.read() << 8) + is.read();

			// Two three-byte slots are consumed without being stored.
			is.read();
			is.read();
			is.read();
			is.read();
			is.read();
			is.read();
			
			checkBoxTextColor = (is.read() << 16) + (is.read() << 8) + is.read();
			labelColor = (is.read() << 16) + (is.read() << 8) + is.read();
			valueColor = (is.read() << 16) + (is.read() << 8) + is.read();
			listTextColor = (is.read() << 16) + (is.read() << 8) + is.read();
			
			iconTextColor = (is.read() << 16) + (is.read() << 8) + is.read();
			itemTextColor = (is.read() << 16) + (is.read() << 8) + is.read();
			
			textColor = (is.read() << 16) + (is.read() << 8) + is.read();
			marqueeLinkColor = (is.read() << 16) + (is.read() << 8) + is.read();
			linkColor = (is.read() << 16) + (is.read() << 8) + is.read();
			selectionColor = (is.read() << 16) + (is.read() << 8) + is.read();

			progressLabelColor = (is.read() << 16) + (is.read() << 8) + is.read();
			marqueeTextColor = (is.read() << 16) + (is.read() << 8) + is.read();

			fieldTitleColor = (is.read() << 16) + (is.read() << 8) + is.read();
			fieldTextColor = (is.read() << 16) + (is.read() << 8) + is.read();
			caretColor = (is.read() << 16) + (is.read() << 8) + is.read();
			
			ownMessageColor = (is.read() << 16) + (is.read() << 8) + is.read();
			themeValueU = (is.read() << 16) + (is.read() << 8) + is.read();
			
			// 39 slots are consumed above, skipped slots included, so a count of 42 skips three
			// more.
			for (int a = 0; a < numberOfValues - 39; a++) { //ignora outros valores
				is.read();
				is.read();
				is.read();
			}

			loadImages(is);
             
			// Frames are 16x16 cuts of themeSpriteImage. MIDP rejects an image whose sides are not
			// multiples of 16.
			themeSprite = new Sprite(themeSpriteImage, 16, 16);        
        } catch (Throwable t) {
            // rethrow never returns; writing throw lets Java treat the catch block as ending the
            // method.
            throw rethrow(t);
        }
	}

	/**
	 * Loads the bundled theme and closes its stream afterwards, ignoring close errors. The theme
	 * name is cleared only if loading succeeds.
	 */
	private static void loadDefaultTheme() {
		InputStream defaultTheme = null;
		try {
			// getResourceAsStream returns null when the resource is absent; the read in loadTheme
			// then fails and the error propagates.
			defaultTheme = ThemeLoader.class.getResourceAsStream("/shm/mobile/shgui/themes/default.shtheme");
			loadTheme(defaultTheme);
			themeName = null;
		} finally {
			try {
				defaultTheme.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Painting is switched on only after a load that did not throw.
	 */
	public static void applyTheme(InputStream theme) {
		loadTheme(theme);
		MainScreen.paintEnabled = true;
	}

	public static void changeTheme(String themeName) throws IOException {
		// The progress message is shown only if painting is already enabled.
		if (MainScreen.paintEnabled)
			MainScreen.showProgress(changingThemeMessage);

		// A non-empty name loads on a new thread and this method returns before that load
		// finishes; an empty name loads the default theme here. A null name throws
		// NullPointerException.
		if (themeName.length() > 0) {
			new ThemeLoadThread(themeName).start();
		} else {
			loadDefaultTheme();

			if (MainScreen.getInstance() != null)
				MainScreen.hideProgress();

			// Asks the VM to reclaim the replaced images.
			System.gc();

			MainScreen.paintEnabled = true;
		}
	}
	
	public static String getThemeName() {
		return themeName;
	}
	
	static void loadThemeFromUrl(String themeURL) {
		try {
			// The URL goes through HandlerUI.QueryTheUrl first. Casting the connection to
			// HttpConnection below throws ClassCastException for a non-HTTP connection, and that
			// error is rethrown too.
			StreamConnection conn = (StreamConnection) Connector.open(HandlerUI.QueryTheUrl(themeURL), Connector.READ);
			
			DataInputStream dis = null;
			try {
				HandlerUI.Request((HttpConnection) conn);
				dis = conn.openDataInputStream();
				loadTheme(dis);
			} finally {
				try {
					// Close failures are ignored, including the null stream left when opening
					// failed.
					dis.close();
				} catch (Exception e) {}
				try {
					conn.close();
				} catch (Exception e) {}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	static void setThemeName(String name) {
		themeName = name;
	}
	
	static void reloadDefaultTheme() throws IOException {
		loadDefaultTheme();
	}
	
	static String getErrorMessage() {
		return themeErrorMessage;
	}

	// rethrows any throwable, checked or not, without wrapping it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased and checks nothing, so checked throwables pass through
		// unwrapped. Callers that give T no other bound infer RuntimeException and need no throws
		// clause.
		throw (T) thrown;
	}
	
}
