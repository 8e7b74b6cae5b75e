/*
 * Hands each camera snapshot to a newly started ChatSnapshotSendThread, off the caller's thread.
 */
package unnamed;

final class ChatSnapshotListener implements SnapshotListener {

	final ChatForm chatForm;

	ChatSnapshotListener(ChatForm chatForm) {
		this.chatForm = chatForm;
	}

	public final void onSnapshot(byte[] snapshot) {
		new ChatSnapshotSendThread(this, snapshot).start();
	}
}
