/*
 * Implements a PacketChannel over repeated HTTP POST requests. Outgoing frames are appended to an
 * in-memory buffer, and a PollThread empties that buffer into each request body and reads the
 * server's frames from each response. connect starts the thread and blocks until its first
 * exchange succeeds or the thread gives up. Senders only write to the buffer and wake the thread.
 * disconnect queues a type-255 packet, clears connected and joins the thread. The static accessors
 * let PollThread reach the private buffer, listener and retry counter.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class PollConnection extends PacketChannel {
    private ChannelListener listener;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PollThread pollThread;
    private int retryCount;

    /**
     * Throws if already connected. connected is set before the thread starts because PollThread
     * loops only while it is true or the buffer holds data. The thread clears it on failure, which
     * is how the final check detects a failed connect.
     */
    public final void connect(String address, int port, ChannelListener listener, String proxyHost, int proxyPort) {
        try {
            if (this.connected) {
                throw new RuntimeException("Already connected.");
            }

            this.buffer.reset();
            this.key = null;
            this.connected = true;
            this.address = address;
            this.listener = listener;

            this.pollThread = new PollThread(this);
            this.pollThread.start();

            // Waits only while the thread is still in state 1; PollThread notifies on this object
            // when it reaches state 2 or exits. Checking the state under the same lock keeps
            // connect from missing that notify.
            synchronized (this.pollThread) {
                if (this.pollThread.state == 1) {
                    try {
                        this.pollThread.wait();
                    } catch (Exception ignored) {
                    }
                }
            }

            if (!this.connected) {
                throw new IOException("Connection failed");
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as the IOException above, leave connect without being
            // declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Frames a packet as one type byte, a 4-byte big-endian length and the payload. Type 38 with
     * 10 bytes gives 26 00 00 00 0A followed by the data, and null data gives length 0. The buffer
     * lock keeps this frame from interleaving with PollThread draining the buffer.
     */
    private void sendPacket(int type, byte[] data) {
        try {
            synchronized (this.buffer) {
                this.buffer.write(type);
                int length = data == null ? 0 : data.length;
                // OutputStream.write keeps only the low 8 bits, so the top byte needs no mask.
                this.buffer.write(length >> 24);
                this.buffer.write(length >> 16 & 255);
                this.buffer.write(length >> 8 & 255);
                this.buffer.write(length & 255);
                if (data != null) {
                    this.buffer.write(data);
                }
            }

            synchronized (this.pollThread) {
                this.pollThread.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When not connected the data is dropped silently. Otherwise writeFrame encodes it into the
     * buffer and the poll thread is woken to send it.
     */
    public final void send(int type, int subtype, byte[] data) {
        if (!this.connected) {
            return;
        }
        try {
            writeFrame(this.buffer, type, subtype, data, 0, data == null ? 0 : data.length);
            synchronized (this.pollThread) {
                this.pollThread.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendRange(int type, int subtype, byte[] data, int offset, int length) {
        if (!this.connected) {
            return;
        }
        try {
            writeFrame(this.buffer, type, subtype, data, offset, length);
            synchronized (this.pollThread) {
                this.pollThread.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike send and sendRange, this checks no connected flag before writing the encrypted frame.
     */
    public final void sendEncrypted(int type, int subtype, byte[] data) {
        writeEncrypted(this.buffer, type, subtype, data);
        synchronized (this.pollThread) {
            this.pollThread.notifyAll();
        }
    }

    /**
     * The 255 packet is queued and connected cleared inside one buffer lock, so PollThread sees
     * both together. Because it keeps looping while the buffer holds data, it sends this last
     * request and then exits; join waits for that.
     */
    public final void disconnect() {
        synchronized (this.buffer) {
            if (this.connected) {
                sendPacket(255, null);
                this.connected = false;
            }
        }
        synchronized (this.pollThread) {
            this.pollThread.notifyAll();
        }
        try {
            this.pollThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a separate POST to the server root and wraps its output stream, together with this
     * channel, in a ProxyStreamConnection.
     */
    public final StreamConnection openConnection() {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(new StringBuffer("http://").append(this.address).append("/").toString()), Connector.READ_WRITE);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "close");
            HandlerUI.Request(connection);
            OutputStream output = connection.openOutputStream();
            return new ProxyStreamConnection(this, output, connection);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Static accessors used by PollThread to reach private state.
     */
    static ByteArrayOutputStream getBuffer(PollConnection owner) {
        return owner.buffer;
    }

    static void sendPacket(PollConnection owner, int type, byte[] data) {
        owner.sendPacket(type, data);
    }

    static ChannelListener getListener(PollConnection owner) {
        return owner.listener;
    }

    static void setRetryCount(PollConnection owner, int retryCount) {
        owner.retryCount = retryCount;
    }

    static int getRetryCount(PollConnection owner) {
        return owner.retryCount;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
