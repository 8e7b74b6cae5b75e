/*
 * Presents an HTTP connection and its request body stream as a StreamConnection. Writes go
 * straight to the given output stream. openInputStream appends a 0xFE marker with four zero bytes
 * and closes the output before reading the HTTP response, so every write must come before it.
 * close appends an 0xFF marker and then a 0xFE marker, each with four zero bytes, then closes the
 * output and the HTTP connection. The data stream methods return null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

final class ProxyStreamConnection implements StreamConnection {
	private final OutputStream output;
	private final HttpConnection connection;

	ProxyStreamConnection(PollConnection conn, OutputStream outputStream,
			HttpConnection httpConn) {
		output = outputStream;
		connection = httpConn;
	}

	public final void close() throws IOException {
		// Marker bytes are written while holding the output's lock, so other code holding the same
		// lock cannot interleave its writes with them.
		synchronized (output) {
			try {
				output.write(0xFF);
				output.write(0);
				output.write(0);
				output.write(0);
				output.write(0);
				output.write(0xFE);
				output.write(0);
				output.write(0);
				output.write(0);
				output.write(0);
				output.close();
			} catch (Exception ex) {
			}

			connection.close();
		}
	}

	public final OutputStream openOutputStream() {
		return output;
	}

	public final InputStream openInputStream() throws IOException {
		synchronized (output) {
			output.write(0xFE);
			output.write(0);
			output.write(0);
			output.write(0);
			output.write(0);
			output.close();
		}

		return connection.openInputStream();
	}

	public final DataOutputStream openDataOutputStream() {
		return null;
	}

	public final DataInputStream openDataInputStream() {
		return null;
	}
}
