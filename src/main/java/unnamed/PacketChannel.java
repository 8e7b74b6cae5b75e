package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Base of the gateway transports (TunnelConnection, PollConnection). Every packet on the wire is
 * [kind][int32 big-endian length][payload]; kind 0 carries a plain frame [type][subtype][data], kind 1
 * the same frame encrypted with the session key.
 */
public abstract class PacketChannel
{
    private static final int BLOCK_SIZE = 16;

    boolean connected;
    String address;
    KeyParams key;
    final BlockCipher blockCipher = new BlockCipher();
    final RsaCipher rsaCipher = new RsaCipher();
    final Object keyLock = new Object();

    public abstract void connect(String host, int port, ChannelListener listener,
                                 String proxyHost, int proxyPort) throws IOException;

    /** Sends a plain frame. */
    public abstract void send(int type, int subtype, byte[] data);

    /** Sends an encrypted frame. */
    public abstract void sendEncrypted(int type, int subtype, byte[] data);

    public abstract void sendRange(int type, int subtype, byte[] data, int offset, int length);

    public abstract void disconnect();

    /** Opens a separate connection for a file upload. */
    public abstract StreamConnection openConnection() throws IOException;

    public boolean isConnected()
    {
        return connected;
    }

    /** Writes one plain frame as a single packet, with the stream locked. */
    public static void writeFrame(OutputStream out, int type, int subtype,
                                  byte[] data, int offset, int length) throws IOException
    {
        byte[] frame = new byte[2 + length];
        frame[0] = (byte) type;
        frame[1] = (byte) subtype;

        if (length > 0)
        {
            System.arraycopy(data, offset, frame, 2, length);
        }

        writeRaw(out, 0, frame);
    }

    public static void writePacket(OutputStream out, int type, int subtype, byte[] data) throws IOException
    {
        writeFrame(out, type, subtype, data, 0, data == null ? 0 : data.length);
    }

    public static void writePacketRange(OutputStream out, int type, int subtype,
                                        byte[] data, int offset, int length) throws IOException
    {
        writeFrame(out, type, subtype, data, offset, length);
    }

    /**
     * Writes one encrypted frame. Waits for the session key first, holding neither the stream nor the
     * cipher. Plaintext = [type][subtype][data] + 1..16 padding bytes, the last of which is the
     * padding length.
     */
    final void writeEncrypted(OutputStream out, int type, int subtype, byte[] data)
    {
        KeyParams sessionKey;

        synchronized (keyLock)
        {
            while (key == null && connected)
            {
                try
                {
                    keyLock.wait(1000);
                }
                catch (InterruptedException e) {}
            }

            sessionKey = key;
        }

        if (sessionKey == null)
        {
            throw new RuntimeException("Not connected.");
        }

        int length = 2 + (data == null ? 0 : data.length);
        int padding = BLOCK_SIZE - length % BLOCK_SIZE;
        byte[] plain = new byte[length + padding];
        plain[0] = (byte) type;
        plain[1] = (byte) subtype;

        if (data != null)
        {
            System.arraycopy(data, 0, plain, 2, data.length);
        }

        for (int i = length; i < plain.length; i++)
        {
            plain[i] = (byte) padding;
        }

        byte[] encrypted = new byte[plain.length];

        synchronized (blockCipher)
        {
            blockCipher.init(true, sessionKey);

            for (int i = 0; i < plain.length; i += blockCipher.processBlock(plain, i, encrypted, i)) {}
        }

        try
        {
            writeRaw(out, 1, encrypted);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    private static void writeRaw(OutputStream out, int kind, byte[] payload) throws IOException
    {
        byte[] packet = new byte[5 + payload.length];
        packet[0] = (byte) kind;
        packet[1] = (byte) (payload.length >> 24);
        packet[2] = (byte) (payload.length >> 16);
        packet[3] = (byte) (payload.length >> 8);
        packet[4] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 5, payload.length);

        synchronized (out)
        {
            out.write(packet);
        }
    }
}
