/*
 * Sends one captured image as a file to the contact of the listener's chat form, and alerts the
 * user by file name on any failure except interrupted I/O.
 */
package unnamed;

import java.io.InterruptedIOException;

import shm.mobile.shmessenger.Main;

final class ChatSnapshotSendThread extends Thread {

	private ChatSnapshotListener listener;
	private final byte[] imageBytes;

	ChatSnapshotSendThread(ChatSnapshotListener listener, byte[] imageBytes) {
		this.listener = listener;
		this.imageBytes = imageBytes;
	}

	public final void run() {
		// Named by the current millisecond, e.g. 1234.jpg, so two captures in one millisecond
		// share a name.
		String fileName = new StringBuffer().append(System.currentTimeMillis()).append(".jpg").toString();
		try {
			Main.instance.sendFile(ChatForm.getContactOf(listener.chatForm), fileName, imageBytes);
		} catch (InterruptedIOException e) {
			// Interrupted I/O is only logged; it raises no alert.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			MainScreen.showAlert(Labels.format(MainController.strErrSendFile, new String[] { fileName }));
		}
	}
}
