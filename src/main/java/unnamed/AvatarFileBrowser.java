package unnamed;

/**
 * Each download runs on a new thread; the list screen argument is not kept.
 */
final class AvatarFileBrowser extends FileBrowser {
	AvatarFileBrowser(BuddyListScreen listScreen, BaseScreen container) {
		super(container);
	}

	protected final void startDownload(String url, long length) {
		new FileSendThread(this, url, length, null).start();
	}
}
