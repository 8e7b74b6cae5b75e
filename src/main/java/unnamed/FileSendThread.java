/*
 * Streams a file to Main.sendFileTo in the background: the URL passes through
 * HandlerUI.QueryTheUrl, is opened read-only as a StreamConnection, and its data input stream goes
 * out with the name and length. The stream and connection are closed in finally whether or not the
 * send failed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;

/**
 * Passes a file's stream on to Main.sendFileTo; without a contact the file is the new avatar,
 * so its name is announced.
 */
final class FileSendThread extends Thread {
	private final String url;
	private final long length;
	private final ImageItem contact;

	FileSendThread(FileBrowser handler, String url, long length, ImageItem contact) {
		this.url = url;
		this.length = length;
		this.contact = contact;
	}

	public final void run() {
		Connection con = null;
		DataInputStream in = null;
		// The name is the text after the last '/', so "/e:/pics/a.jpg" gives "a.jpg"; a URL
		// without '/' is used whole.
		String fileName = url
				.substring(url.lastIndexOf('/') + 1);

		try {
			StreamConnection streamCon = (StreamConnection) Connector.open(
					HandlerUI.QueryTheUrl(url), Connector.READ);
			con = streamCon;
			in = streamCon.openDataInputStream();
			Main.sendFileTo(contact, fileName, in, (int) length);
			if (contact == null) Main.connection.setAvatarFile(fileName);
		} catch (InterruptedIOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			MainScreen.showAlert(Labels.format(MainController.strErrSendFile, new String[] { fileName }));
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}

			try {
				con.close();
			} catch (Exception e) {
			}
		}
	}
}
