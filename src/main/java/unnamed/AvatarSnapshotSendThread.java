/*
 * Sends a camera snapshot as the new avatar on its own thread. The bytes are uploaded first, and
 * only after that succeeds is the uploaded name set as the avatar file.
 */
package unnamed;

import java.io.InterruptedIOException;

import shm.mobile.shmessenger.Main;

final class AvatarSnapshotSendThread extends Thread {
	private final byte[] data;

	AvatarSnapshotSendThread(AvatarSnapshotListener listener, byte[] data) {
		this.data = data;
	}

	public final void run() {
		// The file name comes from the current time in milliseconds, so each snapshot gets a
		// distinct name.
		String name = System.currentTimeMillis() + ".jpg";

		try {
			Main.instance.sendFile(null, name, data);
			Main.connection.setAvatarFile(name);
		} catch (InterruptedIOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			// Only failures other than interrupted I/O show the user an alert naming the file.
			ex.printStackTrace();
			MainScreen.showAlert(Labels.format(
					MainController.strErrSendFile, new String[] { name }));
		}
	}
}
