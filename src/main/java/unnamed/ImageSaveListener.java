package unnamed;

/**
 * Each image is handed to its own thread, so onMessage returns at once.
 */
final class ImageSaveListener implements SnapshotListener {
	ImageSaveListener(BuddyListScreen listScreen) {
	}

	public final void onMessage(byte[] imageData) {
		new AvatarSnapshotSendThread(this, imageData).start();
	}
}
