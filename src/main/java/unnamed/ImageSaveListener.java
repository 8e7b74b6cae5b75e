package unnamed;

/**
 * Each image is handed to its own thread, so onMessage returns at once.
 */
final class ImageSaveListener implements MessageSink {
	ImageSaveListener(BuddyListScreen listScreen) {
	}

	public final void onMessage(byte[] imageData) {
		new ImageSaveThread(this, imageData).start();
	}
}
