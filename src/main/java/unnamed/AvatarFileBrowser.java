package unnamed;

/**
 * Each chosen file is sent as the avatar on a new thread; the list screen argument is not kept.
 */
final class AvatarFileBrowser extends FileBrowser {
	AvatarFileBrowser(BuddyListScreen listScreen, BaseScreen container) {
		super(container);
	}

	protected final void onFileChosen(String url, long length) {
		new FileSendThread(this, url, length, null).start();
	}
}
