package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Browses the JSR-75 file system: the roots first, then folders. Each row's text is its path after
 * "file:///", which FileOpenThread opens. A chosen file goes to startDownload and the browser
 * closes. Back goes up one folder (openIndex is the depth, 0 = roots); Cancel closes.
 */
abstract class FileBrowser extends ListBox implements IntCallback, CommandHandler {
	private static final String errorText = Labels.get("fileBrowserErr");
	private final MenuItem backCmd = new MenuItem(this, Labels.get("shGUICmdBack"));
	private final MenuItem cancelCmd = new MenuItem(this, Labels.get("shGUICmdCancel"));

	private final String[] roots = new String[16];
	private int rootIndex;
	private int openIndex;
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

	protected abstract void startDownload(String url, long length);

	public final void start() {
		previousScreen = app.getCurrentScreen();
		reset();
		rootIndex = 0;
		openIndex = 0;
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
		if (command == cancelCmd || openIndex == 0) {
			closeListing();
		} else if (openIndex == 1) {
			openIndex = 0;
			onRootsLoaded(this);
		} else {
			// Runs on the command thread, so the folder may be opened here.
			try {
				openPath = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
				fileConnection = (FileConnection) Connector.open("file:///" + openPath, Connector.READ);
				onFileOpened(this);
				openIndex--;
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

	static int getRootIndex(FileBrowser b) {
		return b.rootIndex;
	}

	static void setRootIndex(FileBrowser b, int index) {
		b.rootIndex = index;
	}

	static int getOpenIndex(FileBrowser b) {
		return b.openIndex;
	}

	static void setOpenIndex(FileBrowser b, int index) {
		b.openIndex = index;
	}

	static void setFileConnection(FileBrowser b, FileConnection fc) {
		b.fileConnection = fc;
	}

	static void onRootsLoaded(FileBrowser b) {
		b.clear(false);
		for (int i = 0; i < b.rootIndex; i++) {
			b.append(new MenuItem(b, b.roots[i]), false);
		}
		b.setLabel("file:///");
		app.repaintIfAttached();
	}

	/**
	 * Lists a folder, or hands a file to startDownload and closes. The connection is closed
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
				b.startDownload("file:///" + b.openPath, fc.fileSize());
				b.closeListing();
			}
		} finally {
			fc.close();
		}
	}
}
