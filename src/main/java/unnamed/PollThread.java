/*
 * Drives the polling loop for a PollConnection. Each pass opens a POST to the server address plus
 * the session id, writes a 254 packet and everything queued in the owner's buffer, then reads
 * framed messages from the response until the stream ends or a 255 arrives. Frames go by type to
 * the listener, the RSA and block-cipher setup, or the session id. state is 1 before a response is
 * being read, 2 while reading, and 3 once the server has closed the session; connect waits on this
 * object for the move past 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class PollThread extends Thread {
    private DataInputStream input;
    private OutputStream output;
    private String sessionId;
    private HttpConnection connection;
    int state;
    private int backoffMillis;
    private int failures;
    private boolean gotData;
    private PollConnection owner;

    PollThread(PollConnection owner) {
        this.owner = owner;
        this.sessionId = null;
        this.state = 1;
    }

    /**
     * Falls back to state 1 unless the session is already closed, then closes each stream
     * separately so one failure does not skip the rest.
     */
    private void closeConnection() {
        if (this.state != 3) {
            this.state = 1;
        }

        try {
            this.output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one frame in the layout that sendPacket writes: a type byte, a 4-byte big-endian
     * length and that many bytes. At end of stream readInt throws, which ends run's read loop. Any
     * complete frame marks the poll as having carried data.
     */
    private void readMessage() throws Exception {
        int type = this.input.read();
        byte[] data = new byte[this.input.readInt()];
        this.input.readFully(data);
        this.gotData = true;

        switch (type) {
            case 0:
                PollConnection.getListener(this.owner).onData(data, data.length);
                return;

            case 1: {
                byte[] buffer = new byte[data.length];
                // Decrypts with the shared key block by block, using processBlock's return value
                // as the step. The last plain byte gives the padding length to drop, so 32 bytes
                // ending in 5 yield 27 bytes of data.
                synchronized (this.owner.blockCipher) {
                    this.owner.blockCipher.init(false, this.owner.key);
                    for (int i = 0; i < data.length; i += this.owner.blockCipher.processBlock(data, i, buffer, i)) {
                    }
                }
                PollConnection.getListener(this.owner).onData(buffer, buffer.length - buffer[buffer.length - 1]);
                break;
            }

            case 32:
                // The payload is read as a big-endian two's-complement modulus and used with
                // exponent 65537 in encrypt mode.
                this.owner.rsaCipher.init(true, new RsaKey(false, new BigInteger(data), BigInteger.valueOf(65537L)));
                return;

            case 33: {
                // Builds a 32-byte key: the server's bytes fill the front and SecureRandom fills
                // the rest, so 16 server bytes leave 16 random ones. Under keyLock the key is
                // stored, sent back RSA-encrypted as packet 38, and keyLock waiters are woken.
                byte[] key = new byte[32];
                SecureRandom random = new SecureRandom();
                System.arraycopy(data, 0, key, 0, data.length);
                for (int i = data.length; i < key.length; i++) {
                    key[i] = (byte) random.nextInt();
                }
                synchronized (this.owner.keyLock) {
                    this.owner.key = new KeyParameter(key);
                    PollConnection.sendPacket(this.owner, 38, this.owner.rsaCipher.process(key, 0, key.length));
                    this.owner.keyLock.notifyAll();
                }
                return;
            }

            case 253:
                // The session id is appended to the URL of every later poll.
                this.sessionId = new String(data, 0, data.length);
                return;

            case 255:
                // A 255 ends the session only while the owner still counts as connected.
                if (this.owner.connected) {
                    this.state = 3;
                }
                return;
        }
    }

    public final void run() {
        // The loop runs while connected, or after disconnect until the queued frames, including
        // the 255, have been sent.
        while (this.owner.connected || PollConnection.getBuffer(this.owner).size() > 0) {
            if (this.state == 3) {
                break;
            }
            try {
                this.connection = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(new StringBuffer("http://").append(this.owner.address).append("/").append(this.sessionId != null ? this.sessionId : "").toString()), Connector.READ_WRITE);
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Connection", "close");
                HandlerUI.Request(this.connection);
                this.gotData = false;
                this.output = this.connection.openOutputStream();
                synchronized (PollConnection.getBuffer(this.owner)) {
                    try {
                        // Each body starts with a 254 packet followed by the queued frames. The
                        // buffer is reset even if the write fails, so those frames are not resent.
                        PollConnection.sendPacket(this.owner, 254, null);
                        if (PollConnection.getBuffer(this.owner).size() > 0) {
                            this.output.write(PollConnection.getBuffer(this.owner).toByteArray());
                            this.gotData = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PollConnection.getBuffer(this.owner).reset();
                }
                this.output.close();
                synchronized (PollConnection.getBuffer(this.owner)) {
                    if (!this.owner.connected && PollConnection.getBuffer(this.owner).size() == 0) {
                        // the last request (with the 255 close) is sent only once its answer is asked for
                        this.connection.getResponseCode();
                        this.closeConnection();
                        break;
                    }
                }
                // A completed send restores three retries and moves to state 2, which wakes
                // connect.
                PollConnection.setRetryCount(this.owner, 3);
                this.state = 2;
                synchronized (this) {
                    this.notifyAll();
                }
                this.input = this.connection.openDataInputStream();
                try {
                    // Frames are read until a 255 sets state 3 or the stream throws, which
                    // includes end of stream.
                    do {
                        this.readMessage();
                    } while (this.state != 3);
                } catch (Exception ignored) {
                }
                this.closeConnection();
                if (this.state != 3) {
                    // After a poll with data the wait resets to 2000 ms. Quiet polls count
                    // failures up to 30, and past 10 the wait grows a second each time: failure 15
                    // waits 7000 ms and failure 30 waits 22000 ms.
                    if (this.gotData) {
                        this.backoffMillis = 2000;
                        this.failures = 0;
                    } else if (this.failures < 30) {
                        this.failures++;
                        if (this.failures > 10) {
                            this.backoffMillis = 2000 + (this.failures - 10) * 1000;
                        }
                    }

                    try {
                        synchronized (this) {
                            // Senders notify this object, so newly queued data cuts the wait
                            // short.
                            this.wait(this.backoffMillis);
                        }
                    } catch (Exception ignored) {
                    }
                    continue;
                }
                // Reached only after a server 255: the owner is marked closed and the listener
                // told.
                if (this.owner.connected) {
                    this.owner.connected = false;
                    if (PollConnection.getListener(this.owner) != null) {
                        PollConnection.getListener(this.owner).onClosed();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.closeConnection();
                // Retries wait 2000, 4000, then 6000 ms as the count goes 3, 2, 1. Before any
                // request has completed the count is still 0, so a first failure ends the session
                // at once and connect sees connected false.
                if (PollConnection.getRetryCount(this.owner) > 0) {
                    synchronized (this) {
                        try {
                            this.wait(2000 * (3 - PollConnection.getRetryCount(this.owner) + 1));
                        } catch (Exception ignored) {
                        }
                    }
                    PollConnection.setRetryCount(this.owner, PollConnection.getRetryCount(this.owner) - 1);
                    continue;
                }
                if (this.owner.connected) {
                    this.owner.connected = false;
                    this.state = 3;
                    PollConnection.getListener(this.owner).onClosed();
                }
            }
            break;
        }

        // On exit, keyLock waiters and anyone waiting on this thread, such as connect, are woken
        // so none block forever.
        synchronized (this.owner.keyLock) {
            this.owner.keyLock.notifyAll();
        }

        synchronized (this) {
            this.notifyAll();
        }
    }
}
