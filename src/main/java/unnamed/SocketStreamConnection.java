/*
 * Presents an already opened socket's input and output streams as a StreamConnection, returning
 * the same stream objects from each open call. Opening the input flushes pending output first, and
 * closing shuts the input stream and then the socket.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * StreamConnection over the streams of a socket. The data stream methods are not supported.
 */
final class SocketStreamConnection implements StreamConnection {
    private final InputStream input;
    private final OutputStream output;
    private final SocketConnection socket;

    SocketStreamConnection(final TunnelConnection conn, final InputStream in, final SocketConnection socket,
            final OutputStream out) {
        this.input = in;
        this.socket = socket;
        this.output = out;
    }

    public final void close() throws IOException {
        // A failure closing the input is swallowed so that the socket close below still runs; the
        // output stream is not closed here.
        try {
            input.close();
        } catch (final Exception e) {
            // Nothing to do.
        }
        socket.close();
    }

    public final OutputStream openOutputStream() {
        return output;
    }

    public final InputStream openInputStream() throws IOException {
        // Send any pending output before reading.
        output.flush();
        return input;
    }

    /**
     * Both data stream accessors return null, so callers must use the plain streams.
     */
    public final DataOutputStream openDataOutputStream() {
        return null;
    }

    public final DataInputStream openDataInputStream() {
        return null;
    }
}
