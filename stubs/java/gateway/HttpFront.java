/*
 * Stand-in for the unreachable gateway server: its HTTP port (80 by default) for
 * - HTTP polling (connection type 1): POST / starts a session (answered with 253 session id, 32, 33),
 *   POST /<id> carries the client's packets up to the 254 marker and takes back what is queued, at once;
 *   a POST / whose body starts with a plain frame 244 is a file upload, answered with frame 35;
 * - GET /files/langPacks/v<version>/labels_<CODE>.pak from stubs/langpacks/ (404 for others);
 * - GET /files/up/<id>/<name>: a file uploaded through the gateway (the code of frame 35).
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpFront {
    /** a poll session that has not polled for this long is closed (the client polls every 2 s) */
    static final long IDLE_MILLIS = 60000;
    private static final Pattern LANG = Pattern.compile("/files/langPacks/v([0-9A-Za-z._-]+)/labels_([A-Z]{2})\\.pak");
    private static final Pattern FILE = Pattern.compile("/files/up/([0-9a-z]+)(/.*)?");

    private final GatewayServer gw;
    private final Map<String, PollLink> polls = new HashMap<String, PollLink>();

    HttpFront(GatewayServer gw) {
        this.gw = gw;
    }

    void serve(Socket s) throws Exception {
        s.setSoTimeout(30000);
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        try {
            String[] lines = readHead(in).split("\r\n");
            String[] req = lines[0].split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
            }
            String path = req.length > 1 ? req[1].replaceFirst("^http://[^/]*", "") : "/";
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            byte[] body = readBody(in, headers);
            Matcher m;
            if (req[0].equals("POST")) {
                respond(out, 200, "OK", "application/octet-stream", poll(path, body), "");
            } else if (req[0].equals("GET") && (m = LANG.matcher(path)).matches()
                    && new File(gw.dataDir, "langpacks/v" + m.group(1) + "/labels_" + m.group(2) + ".pak").isFile()) {
                File f = new File(gw.dataDir, "langpacks/v" + m.group(1) + "/labels_" + m.group(2) + ".pak");
                respond(out, 200, "OK", "application/octet-stream", Files.readAllBytes(f.toPath()), "");
            } else if (req[0].equals("GET") && (m = FILE.matcher(path)).matches() && gw.upload(m.group(1)) != null) {
                GatewayServer.Upload u = gw.upload(m.group(1));
                String type = URLConnection.guessContentTypeFromName(u.name);
                respond(out, 200, "OK", type != null ? type : "application/octet-stream", u.data,
                        "Content-Disposition: attachment; filename=\"" + u.name.replace('"', '_') + "\"\r\n");
            } else {
                respond(out, 404, "Not Found", "text/plain", "Not found.\n".getBytes(StandardCharsets.US_ASCII), "");
            }
        } finally {
            s.close();
        }
    }

    private byte[] poll(String path, byte[] body) {
        List<Object[]> packets = new ArrayList<Object[]>();
        try {
            DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(body));
            for (int kind; (kind = d.read()) >= 0 && kind != 254; ) {
                byte[] p = new byte[d.readInt()];
                d.readFully(p);
                packets.add(new Object[] {kind, p});
            }
        } catch (IOException e) { // a cut body: use what came whole
        }
        PollLink link;
        String id = path.length() > 1 ? path.substring(1) : "";
        if (id.length() == 0) {
            byte[] first = packets.isEmpty() ? null : (byte[]) packets.get(0)[1];
            boolean upload = first != null && (Integer) packets.get(0)[0] == 0 && first.length >= 2 && (first[0] & 0xff) == 244;
            link = new PollLink(gw, upload ? null : new BigInteger(80, gw.random).toString(36));
            if (!upload) {
                synchronized (polls) {
                    polls.put(link.sid, link);
                }
                link.write(Link.outer(253, link.sid.getBytes(StandardCharsets.US_ASCII)));
                link.hello();
            }
        } else {
            synchronized (polls) {
                link = polls.get(id);
            }
            if (link == null) return Link.outer(255, null); // unknown or ended session
        }
        link.lastSeen = System.currentTimeMillis();
        try {
            for (Object[] p : packets) link.packet((Integer) p[0], (byte[]) p[1]);
        } catch (Exception e) {
            link.close();
            return link.drain(true);
        }
        return link.drain(link.sid == null);
    }

    void expireSessions() {
        List<PollLink> old = new ArrayList<PollLink>();
        long now = System.currentTimeMillis();
        synchronized (polls) {
            for (PollLink l : polls.values()) if (now - l.lastSeen > IDLE_MILLIS) old.add(l);
        }
        for (PollLink l : old) l.close();
    }

    /** Reads a request or response head up to the blank line, byte by byte (nothing past it). */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4) {
            int c = in.read();
            if (c < 0) throw new EOFException();
            if (b.size() > 65536) throw new IOException("head too long");
            b.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1
                    : c == '\r' ? 1 : 0;
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        DataInputStream d = new DataInputStream(in);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = line(in).split(";")[0].trim();
                int n = Integer.parseInt(size, 16);
                if (n == 0) break;
                byte[] chunk = new byte[n];
                d.readFully(chunk);
                b.write(chunk);
                line(in);
            }
            while (line(in).length() > 0) { } // trailers
        } else if (headers.containsKey("content-length")) {
            byte[] all = new byte[Integer.parseInt(headers.get("content-length"))];
            d.readFully(all);
            b.write(all);
        }
        return b.toByteArray();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') s.append((char) c);
        }
        return s.toString();
    }

    private static void respond(OutputStream out, int code, String reason, String type, byte[] body, String extra)
            throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\n" + extra + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** A link whose packets come and go in HTTP bodies; sid is null for an upload. */
    final class PollLink extends Link {
        final String sid;
        volatile long lastSeen = System.currentTimeMillis();
        private final ByteArrayOutputStream queue = new ByteArrayOutputStream();
        private boolean ending;

        PollLink(GatewayServer gw, String sid) {
            super(gw);
            this.sid = sid;
        }

        void write(byte[] packet) {
            synchronized (queue) {
                queue.write(packet, 0, packet.length);
            }
        }

        /** What is queued for the client; last = end the session with kind 255. */
        byte[] drain(boolean last) {
            boolean end;
            byte[] out;
            synchronized (queue) {
                end = last || ending;
                if (end && sid != null) write(Link.outer(255, null));
                out = queue.toByteArray();
                queue.reset();
            }
            if (end) close();
            return out;
        }

        void kickClose() {
            synchronized (queue) {
                ending = true; // the next poll takes the 245, then 255
            }
        }

        void closeTransport() {
            if (sid != null) synchronized (polls) {
                polls.remove(sid);
            }
        }

        String describe() {
            return "(http)";
        }
    }
}
