package unnamed;

/**
 * Each image is handed to its own thread, so onSnapshot returns at once.
 */
final class AvatarSnapshotListener implements SnapshotListener {
	AvatarSnapshotListener(BuddyListScreen listScreen) {
	}

	public final void onSnapshot(byte[] imageData) {
		new AvatarSnapshotSendThread(this, imageData).start();
	}
}
