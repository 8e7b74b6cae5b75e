package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Browses the JSR-75 file system: the roots first, then folders. Each row's text is its path after
 * "file:///", which FileOpenThread opens. A chosen file goes to onFileChosen and the browser
 * closes. Back goes up one folder (folderDepth is 0 at the roots); Cancel closes.
 */
abstract class FileBrowser extends ListBox implements IntCallback, CommandHandler {
	private static final String errorText = Labels.get("fileBrowserErr");
	private final MenuItem backCmd = new MenuItem(this, Labels.get("shGUICmdBack"));
	private final MenuItem cancelCmd = new MenuItem(this, Labels.get("shGUICmdCancel"));

	private final String[] roots = new String[16];
	private int rootCount;
	private int folderDepth;
	private FileConnection fileConnection;
	/** The folder on display, and the row being opened. */
	private String path = "", openPath;
	private Item previousScreen;

	FileBrowser(BaseScreen container) {
		super(container);
		setSelectionListener(this);
		addCommand(cancelCmd);
		setDefaultCommand(backCmd);
		setCommandHandler(this);
	}

	protected abstract void onFileChosen(String url, long length);

	public final void start() {
		previousScreen = app.getCurrentScreen();
		reset();
		rootCount = 0;
		folderDepth = 0;
		setLabel("file:///");
		app.setCurrentScreen(this);
		new RootListingThread(this).start();
	}

	final void closeListing() {
		app.setCurrentScreen(previousScreen);
	}

	public final void accept(int index) {
		openPath = ((IconTextItem) getItem(index)).text;
		new FileOpenThread(this, index).start();
	}

	public final void onCommand(MenuItem command) {
		if (command == cancelCmd || folderDepth == 0) {
			closeListing();
		} else if (folderDepth == 1) {
			folderDepth = 0;
			onRootsLoaded(this);
		} else {
			// Runs on the command thread, so the folder may be opened here.
			try {
				openPath = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
				fileConnection = (FileConnection) Connector.open("file:///" + openPath, Connector.READ);
				onFileOpened(this);
				folderDepth--;
			} catch (Exception e) {
				e.printStackTrace();
				MainScreen.showAlert(errorText);
			}
		}
	}

	static String errorMessage() {
		return errorText;
	}

	static String[] getRoots(FileBrowser b) {
		return b.roots;
	}

	static int getRootCount(FileBrowser b) {
		return b.rootCount;
	}

	static void setRootCount(FileBrowser b, int count) {
		b.rootCount = count;
	}

	static int getFolderDepth(FileBrowser b) {
		return b.folderDepth;
	}

	static void setFolderDepth(FileBrowser b, int depth) {
		b.folderDepth = depth;
	}

	static void setFileConnection(FileBrowser b, FileConnection fc) {
		b.fileConnection = fc;
	}

	static void onRootsLoaded(FileBrowser b) {
		b.clear(false);
		for (int i = 0; i < b.rootCount; i++) {
			b.append(new MenuItem(b, b.roots[i]), false);
		}
		b.setLabel("file:///");
		app.repaintIfAttached();
	}

	/**
	 * Lists a folder, or hands a file to onFileChosen and closes. The connection is closed
	 * either way.
	 */
	static void onFileOpened(FileBrowser b) throws IOException {
		FileConnection fc = b.fileConnection;
		try {
			if (fc.isDirectory()) {
				Enumeration e = fc.list();
				b.path = b.openPath;
				b.clear(false);
				while (e.hasMoreElements()) {
					b.append(new MenuItem(b, b.path + (String) e.nextElement()), false);
				}
				b.setLabel("file:///" + b.path);
				app.repaintIfAttached();
			} else {
				b.onFileChosen("file:///" + b.openPath, fc.fileSize());
				b.closeListing();
			}
		} finally {
			fc.close();
		}
	}
}
