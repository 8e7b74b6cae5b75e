package unnamed;

/**
 * Each image is handed to its own thread, so onMessage returns at once.
 */
final class AvatarSnapshotListener implements SnapshotListener {
	AvatarSnapshotListener(BuddyListScreen listScreen) {
	}

	public final void onMessage(byte[] imageData) {
		new AvatarSnapshotSendThread(this, imageData).start();
	}
}
