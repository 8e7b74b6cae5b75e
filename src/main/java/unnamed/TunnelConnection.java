/*
 * Runs a framed packet channel over a socket, tunnelled through an HTTP proxy with CONNECT when
 * the target port is 443. connect opens the socket, performs the proxy handshake if needed, marks
 * the channel connected and starts a receiver and a sender thread. handleIncoming reads one packet
 * per call and hands plain or decrypted payloads to the listener; a type 32 packet installs the
 * server's RSA key, and a type 33 packet completes a 32-byte session key that is returned
 * RSA-encrypted as type 38. Failures in send, sendRange and sendEncrypted, as well as disconnect
 * and disconnectNow, all end in closeStreams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

public final class TunnelConnection extends PacketChannel
{
    private SocketConnection socket;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Set by connect when the port is 443; nothing in this class sets it back to false.
     */
    private boolean useProxy;
    private ChannelListener listener;

    private TunnelReceiveThread receiver;
    private KeepAliveThread sender;

    private String proxyHost;
    private int port;
    private int proxyPort;

    public final void connect(String host, 
                              int port, 
                              ChannelListener listener,
                              String proxyHost, 
                              int proxyPort) throws IOException {
        if (this.connected)
        {
            throw new RuntimeException("Already connected.");
        }

        if (port == 443)
        {
            this.useProxy = true;
        }

        // Drop any previous session key; a new one is built when a type 33 packet arrives.
        this.key = null;
        this.listener = listener;
        this.address = host;
        this.port = port;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;

        if (this.useProxy)
        {	

            // Through the proxy the socket goes to proxyHost, and the real host is named later in
            // the CONNECT request.
            this.socket = (SocketConnection)Connector.open(
            	HandlerUI.QueryTheUrl(new StringBuffer().append("socket://").append(proxyHost).append(":").append(proxyPort).toString()), Connector.READ_WRITE);
        }
        else
        {
            this.socket = (SocketConnection)Connector.open(
            		HandlerUI.QueryTheUrl(new StringBuffer().append("socket://").append(host).append(":").append(port).toString()), Connector.READ_WRITE);
        }

        // Gracefully degrade
        try
        {
            this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
        }
        catch (Exception e) {}

        try
        {
            // DELAY 0 turns off small-write batching on the main channel; openConnection sets 1
            // instead.
            this.socket.setSocketOption(SocketConnection.DELAY, 0);
        }
        catch (Exception e) {}

        this.input = this.socket.openDataInputStream();
        this.output = this.socket.openDataOutputStream();

        if (this.useProxy)
        {
            try
            {
                // On handshake failure all three are closed before rethrowing, so connected stays
                // false and no threads start.
                proxyHandshake(this.input, this.output, host);
            }
            catch (IOException e)
            {
                this.input.close();
                this.output.close();
                this.socket.close();
                throw e;
            }
        }

        // Set before the threads start, so they see the channel as connected from their first run.
        this.connected = true;
        this.receiver = new TunnelReceiveThread(this);
        this.sender = new KeepAliveThread(this);

        this.receiver.start();
        this.sender.start();
    }

    private static void proxyHandshake(InputStream input,
                                       OutputStream output,
                                       String host) throws IOException {
        String headerEnd = "\r\n";
        String proxyCommand = "CONNECT " + host + ":443 HTTP/1.1";

        output.write(proxyCommand.concat(headerEnd)
                     .concat("Proxy-Connection: keep-alive\r\n")
                     .concat("Host: ").concat(host).concat(headerEnd)
                     .concat(headerEnd).getBytes()); 
        output.flush();

        int c;
        // True while the current line has content; an LF arriving when it is false marks the empty
        // line that ends the proxy's headers, as after "HTTP/1.1 200 OK\r\n\r\n".
        boolean firstRead = true;
        StringBuffer header = new StringBuffer();

        while (true)
        {
            c = input.read();
            if (c == -1)
            {
                throw new IOException("Connection failed.");
            }
            header.append((char)c);

            if (c == 0x0A)
            {
                if (firstRead)
                {
                    firstRead = false;
                    continue;
                }

                // Only the status line at the start of the buffer is checked: "HTTP/1.1 200
                // Connection established" passes and "HTTP/1.1 502 Bad Gateway" throws. Bytes
                // after the headers stay unread in the stream.
                if(!(header.toString().startsWith("HTTP/1.1 200") ) && 
                    !(header.toString().startsWith("HTTP/1.0 200")))
                {
                    throw new IOException("Connection failed.");
                }

                break;
            }
            else if (c == 0x0D) {}
            else
            {
                firstRead = true;
            }
        }
    }

    /**
     * Frame: one type byte, a 4-byte big-endian length (0 for null data), then the payload, the
     * same layout handleIncoming reads. Locking output keeps concurrent callers of this method
     * from interleaving frames.
     */
    private void sendPacket(int type, byte[] data) throws IOException {
        synchronized (this.output)
        {
            this.output.write(type);
            this.output.writeInt(data == null? 0 : data.length);

            if (data != null)
            {
                this.output.write(data);
            }

            this.output.flush();
        }
    }

    public final void sendRange(
        int type,
        int subtype,
        byte[] data,
        int offset,
        int length)
    {
        // Write errors are not thrown here, nor in send or sendEncrypted: any failure closes the
        // whole connection instead.
        try
        {
        	PacketChannel.writeFrame(this.output, type, subtype, data, offset, length);
            this.output.flush();
        }
        catch (Exception e)
        {
            this.closeStreams();
        }

    }


    public final void send(int type, int subtype, byte[] data) {        
    	try 
    	{   		
    	  PacketChannel.writeFrame(this.output,type, subtype, data,0, data == null? 0: data.length);
    	  this.output.flush(); 
    	}
    	catch (Exception e)  
    	{       
    	  this.closeStreams();
    	} 
    }

    public final void sendEncrypted(int type, int subtype, byte[] data) {
        try
        {
            writeEncrypted(
                this.output,
                type,
                subtype,
                data); 

            this.output.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.closeStreams();
        }
    }

    public final void disconnect() {
        if (this.connected)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e) {}

            this.closeStreams();

            // Joining from the receiver thread would wait on itself forever, so the joins are
            // skipped there; any other thread waits for both workers.
            if (Thread.currentThread() != this.receiver) 
            {
                try
                {
                    this.receiver.join();
                }
                catch (Exception e) {}

                try
                {
                    this.sender.join();
                }
                catch (Exception e) {}
            }
        }
    }

    private void closeStreams() {
        // Cleared before closing. Each close is tried on its own so one failure cannot skip the
        // rest, and only then are both workers asked to stop.
        this.connected = false;

        try
        {
            this.output.close();
        }
        catch (Exception e) {}

        try
        {
            this.input.close();
        }
        catch (Exception e) {}

        try
        {
            this.socket.close();
        }
        catch (Exception e) {}

        this.sender.halt();
        this.receiver.requestStop();
    }

    /**
     * Opens an extra socket to the same endpoint as the main channel, with its own CONNECT
     * handshake when proxied, and returns it wrapped with this tunnel; the main channel's fields
     * are left unchanged. It needs connect to have stored the host, ports and proxy choice first.
     */
    public final StreamConnection openConnection() throws IOException {
        SocketConnection socket;

        if (this.useProxy)
        {
            socket = (SocketConnection)Connector.open(
            	HandlerUI.QueryTheUrl(new StringBuffer().append("socket://").append(this.proxyHost).append(":").append(this.proxyPort).toString()), Connector.READ_WRITE);
        }
        else
        {
            socket = (SocketConnection)Connector.open(
            	HandlerUI.QueryTheUrl(new StringBuffer().append("socket://").append(this.address).append(":").append(this.port).toString()), Connector.READ_WRITE);
        }

        OutputStream output = socket.openOutputStream();
        InputStream input = socket.openInputStream();

        // Gracefully degrade
        try
        {
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
        }
        catch (Exception e) {}

        try
        {
            socket.setSocketOption(SocketConnection.DELAY, 1);
        }
        catch (Exception e) {}

        if (this.useProxy)
        {
            try
            {
                proxyHandshake(input, output, this.address);
            }
            catch (IOException e)
            {
                input.close();
                output.close();
                socket.close();
                throw e;
            }
        }

        return new SocketStreamConnection(this, input, socket, output);
    }

    static boolean isProxied(TunnelConnection connection)
    {
        return connection.useProxy;
    }

    static void sendControl(TunnelConnection connection, int type, byte[] data) throws IOException
    {
        // Writes a type 240 packet with an empty payload through the locked sendPacket.
        connection.sendPacket(240, null);
    }

    static ChannelListener getListener(TunnelConnection connection)
    {
        return connection.listener;
    }

    static void disconnectNow(TunnelConnection connection)
    {
        // Tears down at once, without disconnect's pause or thread joins.
        connection.closeStreams();
    }

    /**
     * Reads one packet (type byte, length, payload) and handles it:
     * 0 plain data, 1 encrypted data, 32 server public key, 33 session key request.
     */
    static void handleIncoming(TunnelConnection connection) throws IOException
    {
        // Blocks until a whole packet arrives; at end of stream read gives -1 and readInt then
        // throws EOFException.
        int type = connection.input.read();
        int length;
        byte[] data = new byte[length = connection.input.readInt()];
        connection.input.readFully(data);

        switch (type)
        {
            case 0:
                connection.listener.onData(data, data.length);
                return;

            case 1:
            {
                byte[] plain = new byte[data.length];

                // Locked because init resets the cipher object the connection holds; key must
                // already have been set by a type 33 packet.
                synchronized (connection.blockCipher)
                {
                    connection.blockCipher.init(false, connection.key);

                    // Advances by each processBlock return, so the payload must be whole blocks.
                    // 32 decrypted bytes ending in 5 reach the listener as length 27, and an empty
                    // payload throws ArrayIndexOutOfBoundsException.
                    for (int i = 0; i < data.length; i += connection.blockCipher.processBlock(data, i, plain, i)) {}

                    // The last byte holds the padding length
                    connection.listener.onData(plain, plain.length - plain[plain.length - 1]);
                    return;
                }
            }

            case 32:
                // The payload is read as a big-endian two's-complement modulus and paired with
                // public exponent 65537; rsaCipher is set up to encrypt, which the type 33 reply
                // relies on.
                connection.rsaCipher.init(true, new RsaKey(false, new BigInteger(data), BigInteger.valueOf(65537L)));
                return;

            case 33:
            {
                // Fill up the received bytes to a 32-byte session key
                byte[] sessionKey = new byte[32];
                SecureRandom random = new SecureRandom();

                // With 16 received bytes, bytes 16 to 31 become random; more than 32 bytes make
                // arraycopy throw.
                System.arraycopy(data, 0, sessionKey, 0, length);

                for (int i = length; i < sessionKey.length; i++)
                {
                    sessionKey[i] = (byte)random.nextInt();
                }

                // The key is stored and its RSA-encrypted copy sent as type 38 before keyLock
                // waiters are woken, so they resume only after the server has been sent the key.
                synchronized (connection.keyLock)
                {
                    connection.key = new KeyParameter(sessionKey);
                    connection.sendPacket(38, connection.rsaCipher.process(sessionKey, 0, sessionKey.length));
                    connection.keyLock.notifyAll();
                }

                return;
            }

            default:
                // Unknown types are dropped after their payload has been read, which keeps the
                // stream aligned on the next packet.
                return;
        }
    }
}
