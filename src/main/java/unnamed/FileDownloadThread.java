package unnamed;

import java.io.DataInputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import shm.mobile.shmessenger.Main;

/**
 * Passes an HTTP response stream on to Main.sendFileTo, then announces the file name.
 */
final class FileDownloadThread extends Thread {
	private final String url;
	private final long length;

	FileDownloadThread(DownloadHandler handler, String url, long length) {
		this.url = url;
		this.length = length;
	}

	public final void run() {
		Connection con = null;
		DataInputStream in = null;
		// Text after the last '/'. Without one, lastIndexOf gives -1, so the whole URL is used.
		String fileName = url
				.substring(url.lastIndexOf('/') + 1);

		try {
			StreamConnection streamCon = (StreamConnection) Connector.open(
					HandlerUI.QueryTheUrl(url), Connector.READ);
			con = streamCon;
			HandlerUI.Request((HttpConnection) con);
			in = streamCon.openDataInputStream();
			// The length is cut to int here.
			Main.sendFileTo(null, fileName, in, (int) length);
			Main.connection.sendCommandText(fileName);
		} catch (InterruptedIOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			MainScreen.showAlert(Labels.format(MainController.strErrSendFile, new String[] { fileName }));
		} finally {
			// in or con can be null if opening failed. Each close swallows its own error so the
			// other still runs.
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
