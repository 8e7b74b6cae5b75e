/*
 * Client side of the messenger protocol: it builds numbered request packets for a PacketChannel,
 * and onData dispatches the frames that channel delivers back. Each frame carries a type byte and
 * an account byte, then text fields that each end in a zero byte; onData turns these into calls on
 * Main and MainController. login runs a two-phase handshake, first with the auth server and then
 * with the host it redirects to. While it does, it blocks on this object's monitor, and onData and
 * onClosed update state and message and call notifyAll. Each file upload uses its own stream, kept
 * in a table so cancelTransfer can close it.
 */
package shm.mobile.shmessenger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import unnamed.MessengerConnectionBase;
import unnamed.ChannelListener;
import unnamed.MainScreen;
import unnamed.Labels;
import unnamed.MainController;
import unnamed.PacketChannel;
import unnamed.PollConnection;
import unnamed.ProgressItem;
import unnamed.TunnelConnection;

public final class MessengerConnection extends MessengerConnectionBase implements ChannelListener, Services {
    /**
     * Selects the transport: 0 and 2 use a TunnelConnection and 1 a PollConnection; 2 also moves
     * login to port 443.
     */
    private int type;

    private static final String emptyCredentialsError = Labels.get("srvErrEmptyCredentials");

    private PacketChannel transport;

    /**
     * Text of the last reply or error. login and signIn return it, so null there means success.
     */
    private String message;
    /**
     * Both come from a 242 reply: the host to reconnect to and the token sent there, which
     * sendFile also writes first on every upload.
     */
    private String redirectHost, token;

    /**
     * Maps each ProgressItem being uploaded to its open StreamConnection, so cancelTransfer can
     * close it from another thread.
     */
    private Hashtable connections = new Hashtable();

    public MessengerConnection(int type) {
        state = IDLE;

        this.type = type;

        // Any other type leaves transport null; signOut, disconnect and requestThemes test for
        // that.
        if (type == 0 || type == 2)
            transport = new TunnelConnection();
        else if (type == 1)
            transport = new PollConnection();
    }

    /**
     * Blocks the login thread until onData or onClosed calls notifyAll. It waits only while state
     * is still LOGIN or LOGIN_REPLY, so a reply that already moved state on is not missed.
     */
    private void awaitReply() {
        synchronized (this) {
            if (state == LOGIN || state == LOGIN_REPLY) try {
                wait();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Shared by every encode call, which locks on buffer so two threads cannot mix their bytes.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private DataOutputStream dataOut = new DataOutputStream(buffer);

    // Кодирует строку через writeUTF и отбрасывает двухбайтовый префикс длины.
    private byte[] encode(String s) {
        try {
            synchronized (buffer) {
                // writeUTF fails on text whose encoded form is longer than 65535 bytes; the catch
                // then returns null.
                dataOut.writeUTF(s);

                byte[] data = buffer.toByteArray();
                // Drops the two length bytes: for "ab", writeUTF gives 00 02 61 62 and result
                // holds 61 62.
                byte[] result = new byte[data.length - 2];
                System.arraycopy(data, 2, result, 0, result.length);
                // Reset so the next call starts from an empty buffer.
                buffer.reset();

                return result;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes length bytes as UTF-8 from index 2, just past the type and subtype bytes, and
     * returns null if decoding fails.
     */
    private static String readString(byte[] data, int offset, int length) {
        try {
            return new String(data, 2, length, "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the index of the first zero byte at or after offset, or -1 if there is none.
     */
    private static int indexOfNull(byte[] data, int offset) {
        for (int i = offset; i < data.length; i++) if (data[i] == 0) return i;
        return -1;
    }

    /**
     * Splits the payload after the two header bytes into count zero-terminated UTF-8 strings. For
     * bytes 03 01 'a' 00 'b' 'c' 00 with count 2, it gives "a" and "bc". A string that fails to
     * decode stays null.
     */
    private static String[] decodeStrings(byte[] data, int count) {
        if (count < 0 || count > data.length)
            throw new IllegalArgumentException();
        String[] items = new String[count];
        int offset = 2;
        for (int i = 0; i < count; i++) {
            int zero = indexOfNull(data, offset);
            try {
                items[i] = new String(data, offset, zero - offset, "UTF-8");
            } catch (Exception ex) {
            }
            offset = zero + 1;
        }
        return items;
    }

    /**
     * Reads exactly length bytes, in pieces of at most 16384, and throws EOFException if the
     * stream ends first; length 0 gives an empty array.
     */
    private static byte[] readPacket(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 16384));
        byte[] chunk = new byte[Math.min(length, 16384)];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Handles each incoming frame. Byte 0 picks the handler, byte 1 is passed on as the account
     * the frame belongs to, and the rest is the payload.
     */
    public final void onData(byte[] frameData, int frameLength) {
        int type = frameData[0] & 0xff, subtype = frameData[1] & 0xff;

        switch (type) {

        case 0:
            // A bare two-byte reply leaves message as signIn cleared it, null, which signIn
            // reports as success.
            if (frameLength > 2)
                message = readString(frameData, 2, frameLength - 2);

            synchronized (this) {
                this.notifyAll();
            }
            break;
        // Contact group: the first two strings are the group name and its contact count n. The
        // whole payload is then decoded again as 2 + 3n strings, so a count of 4 yields 14 strings
        // with the header still at the front.
        case 2:
            String[] groupHeader = decodeStrings(frameData, 2);
            Main.loadContacts(subtype, groupHeader[0], decodeStrings(frameData,
                                                               2 + Integer.parseInt(groupHeader[1]) * 3));
            break;
        case 3:
            String[] messageFields = decodeStrings(frameData, 2);
            // No time is sent with this type, so -1 is passed as the time.
            Main.instance.onMessage(subtype, messageFields[0], messageFields[1], -1L);
            break;
        case 4:
            // Fields are sender, time as a decimal long, then the text.
            String[] timedFields = decodeStrings(frameData, 3);
            Main.instance.onMessage(subtype, timedFields[0], timedFields[2],
                                    Long.parseLong(timedFields[1]));
            break;
        case 6:
            Main.instance.onBuzz(subtype, readString(frameData, 2,
                                                     frameLength - 2));
            break;
        case 7:
            String[] fields = decodeStrings(frameData, 2);
            Main.setStatus(subtype, fields[0], fields[1]);
            break;
        case 9:
            // Presence frames for accounts whose active flag is off are dropped; the second string
            // is parsed as the presence number.
            if (Main.getAccount(subtype).active) {
                String[] presenceFields = decodeStrings(frameData, 2);
                Main.setPresence(subtype, presenceFields[0],
                                 Integer.parseInt(presenceFields[1]));
            }
            break;
        case 10:
            final String[] inviteFields = decodeStrings(frameData, 3);
            // the yes/no question waits for the user: it runs on a thread of its own, so reading goes on
            new Thread() {
                public void run() {
                    Main.onContactInvite(subtype, inviteFields[0], inviteFields[2], inviteFields[1]);
                }
            }.start();
            break;
        case 11:
            try {
                // A '0' digit in the first payload byte means accepted, and five strings are read,
                // the first of which still holds that digit. The first character of field 3 is
                // turned into a number. Any other digit reports rejection with field 1; parse
                // errors are printed, not thrown.
                int result = (frameData[2] & 0xff) - '0';
                if (result == 0) {
                    String[] addFields = decodeStrings(frameData, 5);
                    Main.addContact(subtype, addFields[1], addFields[2],
                                    addFields[3].charAt(0) - '0', addFields[4]);
                } else Main.onAddRejected(subtype,
                                          decodeStrings(frameData, 2)[1]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        case 13:
            String[] checkFields = decodeStrings(frameData, 2);
            Main.onInvisibleCheck(subtype, checkFields[0], checkFields[1]);
            break;
        case 14:
            try {
                // The login ends at the first zero byte, and the image runs from the next byte to
                // frameLength; for login "bob", zero is 5 and the image starts at 6.
                int zero = indexOfNull(frameData, 2);
                Image avatarImage = Image.createImage(frameData, zero + 1,
                                                      frameLength - (zero + 1));
                Main.setAvatar(subtype, readString(frameData, 2, zero - 2),
                               avatarImage);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            break;
        case 16:
            Main.refreshAvatar(subtype, readString(frameData, 2,
                                                   frameLength - 2));
            break;
        case 31:
            Main.onAccountDenied(subtype);
            break;
        // Types 48 to 51 are accepted and ignored, like any unknown type.
        case 48:
            break;
        case 49:
            break;
        case 50:
            break;
        case 51:
            break;
        case 63:
            // Sends the payload after the header back through the transport, under type 63 and
            // subtype 255.
            transport.sendRange(63, 255,
                                frameData, 2, frameLength - 2);
            break;
        case 64:
            // The first string is the theme count n, then 1 + 2n strings are read; 3 themes give 7
            // strings with the count first.
            int themeCount = Integer.parseInt(decodeStrings(frameData, 1)[0]);
            MainController.instance.addThemes(themeCount,
                                                decodeStrings(frameData,
                                                     1 + themeCount * 2));
            break;
        case 65:
            Main.saveTheme(frameData, 2, frameLength - 2);
            break;

        case 242:
            // A non-zero last byte means the payload is an error text, and state goes back to
            // IDLE. A payload ending in zero carries the token and redirect host and sets
            // LOGIN_ROUTE, which makes login run its second phase.
            if (frameData[frameLength - 1] != 0) {
                message = readString(frameData, 2, frameLength - 2);

                synchronized (this) {
                    state = IDLE;
                    this.notifyAll();
                }

                break;
            }

            String[] route = decodeStrings(frameData, 2);
            token = route[0];
            redirectHost = route[1];

            synchronized (this) {
                state = LOGIN_ROUTE;
                this.notifyAll();
            }

            break;
        case 244:
            // Reply to the token: message was cleared before it was sent, so no text here means
            // ONLINE and any text is an error that sets IDLE.
            if (frameLength > 2)
                message = readString(frameData, 2, frameLength - 2);

            synchronized (this) {
                this.state = (message == null) ? ONLINE : IDLE;
                this.notifyAll();
            }
            break;
        case 245:
            // The text is shown as a disconnect error once state is IDLE.
            state = IDLE;
            Main.instance.disconnectWithError(readString(frameData, 2,
                                                         frameLength - 2));
            break;
        case 254:
            Main.showInfo(readString(frameData, 2, frameLength - 2));
            break;
        default:
            break;
        }
    }

    /**
     * During login it wakes the waiting login with a disconnect message, and when online it
     * reports the loss; in any other state it does nothing.
     */
    public final void onClosed() {
        if (state == LOGIN || state == LOGIN_REPLY) {
            message = Labels.get("mainDisconnectedErr");

            synchronized (this) {
                state = IDLE;
                this.notifyAll();
            }
        } else if (state == ONLINE) {
            state = IDLE;
            Main.instance.disconnectWithError(Labels.get("mainDisconnectedErr"));
        }
    }

    /**
     * Connection phase. awaitReply, onClosed and disconnect read it; login and reply frames change
     * it.
     */
    private int state;
    private static final int IDLE = 0, CONNECTING = 1, LOGIN = 2, LOGIN_ROUTE = 3,
            LOGIN_REDIRECT = 4,
            LOGIN_REPLY = 5, ONLINE = 6;

    /**
     * Returns null on success, or the error text. Holding this object's lock keeps signIn out for
     * the whole handshake, while the wait inside awaitReply releases it so onData can notify.
     */
    public final synchronized String login(String username, String password) {
        //sign in.
        if (username.length() == 0 || password.length() == 0)
            return emptyCredentialsError;

        try {
            // The redirect in phase two uses the same port.
            int port = (type == 2) ? 443 : 6652;

            // Stays 0 when the proxyPort setting is missing or not a number.
            int proxyPort = 0;
            try {
                proxyPort = Integer.parseInt(Main.settings.get("proxyPort")
                                             .toString());
            } catch (Exception ex) {
            }

            state = CONNECTING;
            message = null;

            MainScreen.showProgress(Labels.get("msgConnecting"));
            transport.connect("auth.chat-service.example", port, this, (String) Main.settings.get("proxyHost"),
                              proxyPort);

            MainScreen.showProgress(MainController.strAuthenticating);

            // Set before sending, so a reply that lands before awaitReply leaves a different state
            // and the wait is skipped.
            state = LOGIN;
            transport.send(240, 0, encode(Main.deviceId));
            transport.send(241, 0, encode(Main.appVersion + "/KT=" + "GENERIC"));
            transport.sendEncrypted(242, 0,
                              encode(username + '\0' + password + '\0'));
            awaitReply();
            // The first connection is closed whatever the reply was; only LOGIN_ROUTE leads on to
            // the redirect host.
            transport.disconnect();

            if (state == LOGIN_ROUTE) {
                state = LOGIN_REDIRECT;
                message = null;

                transport.connect(redirectHost, port, this, (String) Main.settings.get("proxyHost"),
                                  proxyPort);

                state = LOGIN_REPLY;
                // The second server is sent only the token, and its 244 reply sets the final state
                // and message.
                transport.sendEncrypted(244, 0, encode(token));
                awaitReply();
            }
        } catch (Exception ex) {
            // Any failure while connecting or sending ends with state IDLE and a generic failure
            // text.
            state = IDLE;
            message = Labels.get("msgConnectionFailed");
            ex.printStackTrace();
        }

        return message;
    }

    /**
     * Sends the credentials under type 1 when invisible and type 0 otherwise, then blocks until a
     * notifyAll, normally from a type 0 reply. Returns that reply's text, or null when it carried
     * none.
     */
    public final synchronized String signIn(int accountId, String login, String password,
                                    String birthDate, boolean invisible) {
        message = null;

        if (invisible)
            transport.sendEncrypted(1, accountId,
                              encode(login + '\0' + password + '\0' + birthDate + '\0'));
        else
            transport.sendEncrypted(0, accountId,
                              encode(login + '\0' + password + '\0' + birthDate + '\0'));

        synchronized (this) {
            try {
                wait();
            } catch (Exception ex) {
            }
        }

        return message;
    }

    public final void signOut(int id) {
        if (transport != null) transport.send(31, id, null);
    }

    public final void disconnect() {
        // Because state is IDLE before the close, a following onClosed neither wakes a login nor
        // reports an error. The closing 255 packet is sent only when the session was ONLINE.
        int previous = state;
        state = IDLE;

        if (transport != null) {
            if (previous == ONLINE)
                transport.send(255, 0, null);

            transport.disconnect();
        }

    }

    public final void sendMessage(int accountId, String to, String text) {
        transport.send(3, accountId,
                       encode(to + '\0' + text + '\0'));
    }

    public final void sendBuzz(int accountId, String to) {
        transport.send(6, accountId, encode(to));
    }

    public final void sendStatus(int status, String text) {
        // Not tied to one account: subtype 255 is used, and the status number is sent as decimal
        // text.
        transport.send(21, 255, encode(status + "\0" + text + "\0"));
    }

    public final void requestStatusText(int accountId, String contact) {
        transport.send(7, accountId, encode(contact));
    }

    public final void addBuddy(int accountId, String login, String group) {
        transport.send(10, accountId,
                       encode(login + '\0' + group + '\0'));
    }

    public final void sendGroupMessage(int accountId, String text, String group) {
        transport.send(5, accountId,
                       encode(group + '\0' + text + '\0'));
    }

    public final void renameGroup(int accountId, String oldName, String newName) {
        transport.send(12, accountId,
                       encode(oldName + '\0' + newName + '\0'));
    }

    public final void checkInvisible(int accountId, String contact) {
        transport.send(13, accountId, encode(contact));
    }

    public final void requestAvatar(int accountId, String login, int width, int height) {
        final int commandId = 14;
        // The format name and the size are sent as zero-terminated text after the login.
        transport.send(commandId, accountId,
                       encode(login + '\0' + "png" + '\0' + width + '\0' + height +
                              '\0'));
    }

    public final void setAvatarFile(String fileName) {
        transport.send(15, 0, encode(fileName));
    }

    public final void answerAddRequest(int accountId, String login, int answer) {
        // answer is sent as its decimal digits after the login.
        transport.send(11, accountId, encode(login + '\0' + answer + '\0'));
    }

    public final void createGroup(int accountId, String name) {
        transport.send(17, accountId, encode(name));
    }

    public final void deleteGroup(int accountId, String name) {
        transport.send(18, accountId, encode(name));
    }

    public final void removeBuddy(int accountId, String login, String group) {
        transport.send(19, accountId,
                       encode(login + '\0' + group + '\0'));
    }

    public final void moveBuddy(int accountId, String login, String fromGroup,
                                 String toGroup) {
        transport.send(20, accountId,
                       encode(login + '\0' + fromGroup + '\0' + toGroup + '\0'));
    }

    /**
     * Uploads on a separate connection: the token, then the name (32), the data in 33 packets, and
     * the name again (34). It then waits for a 35 reply and returns its text. The item's value
     * grows by each chunk sent, and the streams are closed and the entry removed however the
     * upload ends.
     */
    public final String sendFile(ProgressItem item, String name, InputStream in, int size)
            throws IOException {
        StreamConnection connection = transport.openConnection();
        String result = null;
        byte[] encodedName = encode(name);
        OutputStream out = null;
        InputStream reply = null;
        try {
            out = connection.openOutputStream();
            transport.writePacket(out, 244, 0, token.getBytes());
            transport.writePacket(out, 32, 0, encodedName);
            // Registered before the data loop, so cancelTransfer can close this connection during
            // a long upload.
            connections.put(item, connection);

            // The chunk is an eighth of size capped at 16384, or the whole size below 8 bytes:
            // 100000 gives 12500, 1000000 gives 16384 and 5 gives 5.
            byte[] chunk = new byte[size < 8 ? size : size / 8 > 16384 ? 16384 : size / 8];
            int read;
            for (; size > 0; size -= read) {
                read = in.read(chunk);
                // A source shorter than size ends the upload with EOFException.
                if (read < 0) throw new EOFException();
                PacketChannel.writePacketRange(out, 33, 0, chunk, 0, read);
                item.setValue(item.getValue() + read);
            }
            transport.writePacket(out, 34, 0, encodedName);

            // Читаем ответы, пока не придёт пакет с кодом 35; пакеты с ненулевым видом пропускаются.
            reply = connection.openInputStream();
            byte packetType;
            do {
                byte[] packet = null;
                int kind;
                do {
                    kind = reply.read();
                    if (kind < 0) throw new EOFException();
                    // Each reply is one kind byte, a four-byte big-endian length, then the body.
                    // Bodies of non-zero kinds are read and dropped to keep the stream aligned.
                    int length = (reply.read() << 24) + (reply.read() << 16) + (reply.read() << 8)
                            + reply.read();
                    if (length < 0) throw new IOException();
                    if (kind == 0) {
                        packet = readPacket(reply, length);
                    } else {
                        readPacket(reply, length);
                    }
                } while (kind != 0);

                // The first byte of a kind 0 body is its packet code, and only code 35 ends the
                // wait.
                if ((packetType = packet[0]) == 35) {
                    result = readString(packet, 2, packet.length - 2);
                }
            } while (packetType != 35);
            return result;
        } finally {
            try {
                connection.close();
            } catch (Exception ex) {
            }
            try {
                reply.close();
            } catch (Exception ex) {
            }
            try {
                out.close();
            } catch (Exception ex) {
            }
            // Done in finally, so a cancelled or failed transfer leaves no entry behind.
            connections.remove(item);
        }
    }

    /**
     * Closes the connection that sendFile registered for this item; with no entry, the resulting
     * NullPointerException is caught and printed.
     */
    public final void cancelTransfer(ProgressItem transfer) {
        try {
            StreamConnection connection = (StreamConnection)
                    connections.get(transfer);
            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void requestThemes() {
        // Asks only while a transport exists and reports itself connected.
        if (transport != null && transport.isConnected())
            transport.send(64, 255, null);
    }

    public final void requestTheme(String name) {
        // The name is sent as plain getBytes output, not through encode.
        transport.send(65, 255, name.getBytes());
    }

    public final int getState() {
        return state;
    }

    public final int getType() {
        return type;
    }
}
