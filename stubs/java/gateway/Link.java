/*
 * Stand-in for the unreachable gateway server: one client link (a socket, a CONNECT tunnel or an HTTP
 * poll session). Outer packets [kind][int32 length][payload], the key exchange 32/33/38, AES/ECB frames
 * of kind 1 (last plaintext byte = pad length 1..16), gateway login 242/244, uploads (plain 244, 32, 33,
 * 34 -> 35), themes 64/65; IM frames go to Im. Replies to encrypted frames go encrypted, the rest plain,
 * as the client does it.
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves one client link of the gateway, using the same frame format for every transport. Each
 * outer packet enters through packet(). Kind 38 unwraps the session key with the gateway's private
 * exponent. Kind 1 is AES-decrypted and kind 0 is taken plain, and both are handed to frame().
 * frame() moves the link from NEW to AUTH on a login frame (242) and to SESSION on a valid token
 * (244); an unencrypted 244 on a NEW link makes it an upload connection instead. IM frames reach
 * Im only in SESSION. Shared gateway state, including close(), is changed under the Im monitor, so
 * a link is removed, signed out and its session ended once. Replies leave through the transport's
 * write(), sealed with the session key whenever the request was encrypted. The key from kind 38
 * passes its check only if it starts with the prefix that hello() sent.
 */
abstract class Link {
    private static final int NEW = 0, AUTH = 1, SESSION = 2, UPLOAD = 3;

    final GatewayServer gw;
    final Im im;
    private final byte[] keyPrefix = new byte[16];
    private volatile byte[] key;
    private int role = NEW;
    volatile boolean closed;
    String user, token, device, version;
    /** IM accounts signed in on this link, by account id (service * 16 + slot) */
    final Map<Integer, Im.Signin> signins = new HashMap<Integer, Im.Signin>();
    private String uploadName;
    private ByteArrayOutputStream uploadData;

    Link(GatewayServer gw) {
        this.gw = gw;
        this.im = gw.im;
        gw.random.nextBytes(keyPrefix);
        synchronized (im) {
            gw.links.add(this);
        }
    }

    /** Writes one whole outer packet. */
    abstract void write(byte[] packet);

    abstract void closeTransport();

    abstract String describe();

    /** After a kick (245): close once the client has had the frame. */
    void kickClose() {
        close();
    }

    /** Kinds 32 (modulus, two's complement) and 33 (first half of the session key). */
    void hello() {
        write(outer(32, gw.modulus.toByteArray()));
        write(outer(33, keyPrefix));
    }

    void close() {
        synchronized (im) {
            if (closed) return;
            closed = true;
            gw.links.remove(this);
            if (role == SESSION) {
                im.signOutAll(this);
                gw.endSession(this);
            }
        }
        closeTransport();
    }

    void packet(int kind, byte[] payload) throws Exception {
        switch (kind) {
        case 0:
            frame(payload, false);
            break;
        case 1:
            if (key == null) throw new IOException("encrypted packet before the key");
            frame(crypt(Cipher.DECRYPT_MODE, payload), true);
            break;
        case 38: {
            byte[] k = new BigInteger(1, payload).modPow(gw.privateExponent, gw.modulus).toByteArray();
            byte[] full = new byte[32];
            int n = Math.min(k.length, 32);
            System.arraycopy(k, k.length - n, full, 32 - n, n); // left-pad: the key may start with zeros
            for (int i = 0; i < keyPrefix.length; i++)
                if (full[i] != keyPrefix[i]) throw new IOException("session key does not start with our half");
            key = full;
            break;
        }
        case 255:
            close();
            break;
        default: // 240 keep-alive, 254 end of an HTTP request body
            break;
        }
    }

    private void frame(byte[] f, boolean encrypted) throws Exception {
        if (f.length < 2) return;
        int type = f[0] & 0xff, sub = f[1] & 0xff;
        if (role == UPLOAD) {
            upload(type, f);
            return;
        }
        if (type == 244 && !encrypted && role == NEW) { // the data connection of an upload
            String t = new String(f, 2, f.length - 2, StandardCharsets.UTF_8);
            synchronized (im) {
                if (gw.userOfToken(t) == null) throw new IOException("upload with an unknown token");
                token = t;
                role = UPLOAD;
            }
            return;
        }
        String[] a = fields(f);
        synchronized (im) {
            switch (type) {
            case 240:
                device = a[0];
                return;
            case 241:
                version = a[0];
                return;
            case 242: {
                role = AUTH;
                String err = gw.checkUser(a[0], a.length > 1 ? a[1] : "");
                if (err != null) reply(encrypted, 242, 0, text(err));
                else reply(encrypted, 242, 0, fields(gw.newToken(a[0]), gw.redirectHost));
                return;
            }
            case 244: {
                String u = gw.userOfToken(a[0]);
                if (u == null) {
                    reply(encrypted, 244, 0, text("Your session has expired. Please sign in again."));
                } else {
                    user = u;
                    token = a[0];
                    role = SESSION;
                    gw.sessions.add(this);
                    reply(encrypted, 244, 0, null);
                }
                return;
            }
            }
            if (role != SESSION || closed) return;
            switch (type) {
            case 0:
            case 1: {
                im.signIn(this, sub, type == 1, a[0], a.length > 1 ? a[1] : "", encrypted);
                return;
            }
            case 15:
                im.setAvatar(this, a[0]);
                return;
            case 21:
                try {
                    im.setStatus(this, Integer.parseInt(a[0].trim()), a.length > 1 ? a[1] : "");
                } catch (NumberFormatException e) {
                }
                return;
            case 64: {
                List<String[]> themes = gw.themes();
                String[] out = new String[1 + 2 * themes.size()];
                out[0] = String.valueOf(themes.size());
                for (int i = 0; i < themes.size(); i++) {
                    out[1 + 2 * i] = themes.get(i)[0];
                    out[2 + 2 * i] = themes.get(i)[1];
                }
                send(64, 255, fields((Object[]) out));
                return;
            }
            case 65: { // the client sends the name with String.getBytes()
                String name = new String(f, 2, f.length - 2, StandardCharsets.UTF_8).trim();
                for (String[] t : gw.themes()) {
                    if (t[0].equals(name)) {
                        send(65, 255, Files.readAllBytes(new File(gw.dataDir, "themes/" + name + ".shtheme").toPath()));
                        return;
                    }
                }
                send(254, 0, text("The theme \"" + name + "\" is not available."));
                return;
            }
            case 255:
                gw.timer.execute(this::close);
                return;
            default: // 63 echo and the rest of the IM frames
                im.frame(this, type, sub, a);
            }
        }
    }

    private void upload(int type, byte[] f) {
        if (type == 32) {
            uploadName = fields(f)[0];
            uploadData = new ByteArrayOutputStream();
        } else if (type == 33 && uploadData != null) {
            uploadData.write(f, 2, f.length - 2);
        } else if (type == 34 && uploadData != null) {
            String code;
            synchronized (im) {
                code = gw.addUpload(uploadName, token, uploadData.toByteArray());
            }
            uploadData = null;
            send(35, 0, text(code)); // plain: the client does not decrypt on this connection
        }
    }

    private void reply(boolean encrypted, int type, int sub, byte[] body) {
        if (encrypted) sendSealed(type, sub, body);
        else send(type, sub, body);
    }

    void send(int type, int sub, byte[] body) {
        write(outer(0, frameBytes(type, sub, body)));
    }

    void sendSealed(int type, int sub, byte[] body) {
        byte[] f = frameBytes(type, sub, body);
        int pad = 16 - f.length % 16; // always 1..16, the count is the last byte
        byte[] p = new byte[f.length + pad];
        System.arraycopy(f, 0, p, 0, f.length);
        for (int i = f.length; i < p.length; i++) p[i] = (byte) pad;
        write(outer(1, crypt(Cipher.ENCRYPT_MODE, p)));
    }

    private byte[] crypt(int mode, byte[] in) {
        try {
            if (in.length == 0 || in.length % 16 != 0) throw new IllegalArgumentException("bad block length");
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"));
            byte[] out = c.doFinal(in);
            if (mode == Cipher.ENCRYPT_MODE) return out;
            int pad = out[out.length - 1] & 0xff;
            if (pad < 1 || pad > 16) throw new IllegalArgumentException("bad padding");
            byte[] f = new byte[out.length - pad];
            System.arraycopy(out, 0, f, 0, f.length);
            return f;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] frameBytes(int type, int sub, byte[] body) {
        int n = body == null ? 0 : body.length;
        byte[] f = new byte[2 + n];
        f[0] = (byte) type;
        f[1] = (byte) sub;
        if (n > 0) System.arraycopy(body, 0, f, 2, n);
        return f;
    }

    static byte[] outer(int kind, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        byte[] p = new byte[5 + n];
        p[0] = (byte) kind;
        p[1] = (byte) (n >> 24);
        p[2] = (byte) (n >> 16);
        p[3] = (byte) (n >> 8);
        p[4] = (byte) n;
        if (n > 0) System.arraycopy(payload, 0, p, 5, n);
        return p;
    }

    /** S->C single-string body: UTF-8, no terminator. */
    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** S->C multi-field body: UTF-8 fields, each ending in a real 0x00. */
    static byte[] fields(Object... values) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object v : values) {
            byte[] s = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
            b.write(s, 0, s.length);
            b.write(0);
        }
        return b.toByteArray();
    }

    /** C->S body: modified UTF-8 (writeUTF without its length, NUL as C0 80), split at the NULs. */
    static String[] fields(byte[] f) {
        int n = f.length - 2;
        String s;
        try {
            if (n > 65535) throw new IOException();
            byte[] x = new byte[n + 2];
            x[0] = (byte) (n >> 8);
            x[1] = (byte) n;
            System.arraycopy(f, 2, x, 2, n);
            s = new DataInputStream(new ByteArrayInputStream(x)).readUTF();
        } catch (IOException e) { // too long for readUTF: turn C0 80 back into NUL and read it as UTF-8
            ByteArrayOutputStream b = new ByteArrayOutputStream(n);
            for (int i = 2; i < f.length; i++) {
                boolean nul = (f[i] & 0xff) == 0xc0 && i + 1 < f.length && (f[i + 1] & 0xff) == 0x80;
                b.write(nul ? 0 : f[i]);
                if (nul) i++;
            }
            s = new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
        return s.split("\0", -1);
    }
}
