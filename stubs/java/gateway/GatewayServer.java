/*
 * Stand-in for the gateway server (auth.chat-service.example and its session hosts), which cannot be
 * reached. It speaks the app's wire protocol on loopback: the direct socket, an
 * HTTP CONNECT proxy that speaks the same protocol inside the tunnel, and HTTP polling (see HttpFront),
 * with a real RSA key exchange and AES/ECB session keys. Data files live in the data directory (stubs/):
 * users, contacts, themes/, langpacks/, hosts.
 *
 * Start: java -cp target/classes gateway.GatewayServer [directPort [proxyPort [httpPort]]] [data=DIR]
 *        [redirect=HOST]      (defaults 6652 3128 80 data=stubs redirect=session.chat-service.example)
 * Console (stdin): notice <text> | kick <gatewayLogin> [reason] | who | quit
 */
package gateway;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class GatewayServer {
    public static final String AUTH_HOST = "auth.chat-service.example";
    public static final String DOWNLOAD_HOST = "downloads.example";

    final File dataDir;
    final String redirectHost;
    final int directPort, proxyPort, httpPort;
    final SecureRandom random = new SecureRandom();
    final BigInteger modulus, privateExponent;
    final Im im = new Im(this);
    final ScheduledExecutorService timer;

    private final Map<String, String> users = new HashMap<String, String>();
    /** token -> gateway login, from a 242 until the session that used it ends */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** links that are signed in to the gateway (after 244), and all open links */
    final List<Link> sessions = new ArrayList<Link>(), links = new ArrayList<Link>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private HttpFront http;

    static final class Upload {
        final String id, name, token;
        final byte[] data;
        Upload(String id, String name, String token, byte[] data) {
            this.id = id; this.name = name; this.token = token; this.data = data;
        }
    }

    public GatewayServer(int directPort, int proxyPort, int httpPort, File dataDir, String redirectHost)
            throws Exception {
        this.directPort = directPort;
        this.proxyPort = proxyPort;
        this.httpPort = httpPort;
        this.dataDir = dataDir;
        this.redirectHost = redirectHost;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4), random);
        java.security.KeyPair pair = gen.generateKeyPair();
        modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
        privateExponent = ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent();
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "gateway-timer"));
        for (String[] line : readLines(new File(dataDir, "users")))
            if (line.length >= 2) users.put(line[0], line[1]);
        im.load(new File(dataDir, "contacts"));
    }

    /** Opens the three ports on the loopback address and starts serving; returns this. */
    public GatewayServer start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress(); // the hosts file points the names at 127.0.0.1
        try {
            listeners.add(new ServerSocket(directPort, 50, lo));
            listeners.add(new ServerSocket(proxyPort, 50, lo));
            listeners.add(new ServerSocket(httpPort, 50, lo));
        } catch (IOException e) {
            stop();
            throw e;
        }
        http = new HttpFront(this);
        acceptLoop(listeners.get(0), "direct", s -> new SocketLink(this, s).start());
        acceptLoop(listeners.get(1), "proxy", this::proxy);
        acceptLoop(listeners.get(2), "http", http::serve);
        timer.scheduleAtFixedRate(() -> http.expireSessions(), 10, 10, java.util.concurrent.TimeUnit.SECONDS);
        return this;
    }

    public void stop() {
        for (ServerSocket s : listeners) try { s.close(); } catch (IOException e) { }
        List<Link> all;
        synchronized (im) { all = new ArrayList<Link>(links); }
        for (Link l : all) l.close();
        timer.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int[] ports = {6652, 3128, 80};
        int n = 0;
        String data = "stubs", redirect = "session.chat-service.example";
        for (String a : args) {
            if (a.startsWith("data=")) data = a.substring(5);
            else if (a.startsWith("redirect=")) redirect = a.substring(9);
            else if (n < 3) ports[n++] = Integer.parseInt(a);
            else throw new IllegalArgumentException("usage: [direct [proxy [http]]] [data=DIR] [redirect=HOST]");
        }
        GatewayServer g = new GatewayServer(ports[0], ports[1], ports[2], new File(data), redirect).start();
        System.out.println("gateway stand-in: direct " + ports[0] + ", CONNECT proxy " + ports[1] + ", http " + ports[2]
                + ", redirect host " + redirect + ", data " + new File(data).getAbsolutePath());
        System.out.println("console: notice <text> | kick <login> [reason] | who | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                g.stop();
                return;
            }
            String out = g.command(line.trim());
            if (out != null) System.out.println(out);
        }
        Thread.currentThread().join(); // stdin closed (started in the background): serve until killed
    }

    /** One console command; returns what to print. */
    public String command(String line) {
        String[] w = line.split(" ", 3);
        if (w[0].equals("notice") && line.length() > 7) {
            return "notice sent to " + notice(line.substring(7)) + " session(s)";
        } else if (w[0].equals("kick") && w.length >= 2) {
            return "kicked " + kick(w[1], w.length > 2 ? w[2] : "Disconnected by the server.") + " session(s)";
        } else if (w[0].equals("who")) {
            StringBuilder b = new StringBuilder();
            synchronized (im) {
                for (Link l : sessions) b.append(l.user).append(' ').append(l.describe()).append(im.describe(l)).append('\n');
            }
            return b.length() == 0 ? "nobody is online" : b.toString().trim();
        } else if (line.length() > 0) {
            return "commands: notice <text> | kick <login> [reason] | who | quit";
        }
        return null;
    }

    /** Server notice (frame 254) to every gateway session. */
    public int notice(String text) {
        synchronized (im) {
            for (Link l : sessions) l.send(254, 0, Link.text(text));
            return sessions.size();
        }
    }

    /** Kick (frame 245) of every session of a gateway login, then close it. */
    public int kick(String login, String reason) {
        List<Link> hit = new ArrayList<Link>();
        synchronized (im) {
            for (Link l : sessions) if (l.user.equals(login)) hit.add(l);
            for (Link l : hit) l.send(245, 0, Link.text(reason));
        }
        for (Link l : hit) l.kickClose();
        return hit.size();
    }

    // ---- gateway accounts, tokens, uploads (callers hold the im lock) ----

    String checkUser(String login, String password) {
        String p = users.get(login);
        return p != null && p.equals(password) ? null : "Invalid login or password.";
    }

    String newToken(String login) {
        String t = new BigInteger(96, random).toString(36);
        tokens.put(t, login);
        return t;
    }

    String userOfToken(String token) {
        return tokens.get(token);
    }

    void endSession(Link link) {
        sessions.remove(link);
        if (link.token != null) {
            boolean used = false;
            for (Link l : sessions) used |= link.token.equals(l.token);
            if (!used) tokens.remove(link.token);
        }
    }

    String addUpload(String name, String token, byte[] data) {
        String id = new BigInteger(64, random).toString(36);
        uploads.put(id, new Upload(id, name, token, data));
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return "http://" + DOWNLOAD_HOST + (httpPort == 80 ? "" : ":" + httpPort) + "/files/up/" + id + "/" + safe;
    }

    Upload upload(String id) {
        synchronized (im) { return uploads.get(id); }
    }

    /** The newest upload of this name made with this session token. */
    Upload uploadOf(String token, String name) {
        Upload found = null;
        for (Upload u : uploads.values())
            if (u.token.equals(token) && u.name.equals(name)) found = u;
        return found;
    }

    /** Themes: stubs/themes/list, lines "name label". */
    List<String[]> themes() {
        List<String[]> out = new ArrayList<String[]>();
        for (String[] w : readLines(new File(dataDir, "themes/list"), 2))
            if (w.length == 2 && new File(dataDir, "themes/" + w[0] + ".shtheme").isFile()) out.add(w);
        return out;
    }

    // ---- sockets ----

    interface Handler { void handle(Socket s) throws Exception; }

    private void acceptLoop(final ServerSocket server, String name, final Handler h) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    daemon(() -> {
                        try { h.handle(s); } catch (Exception e) { closeQuietly(s); }
                    }, name + "-conn").start();
                } catch (IOException e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        }, name + "-accept").start();
    }

    /** HTTP CONNECT proxy: CONNECT <auth or redirect host>:443 -> 200, then the same protocol here. */
    private void proxy(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String head = HttpFront.readHead(in);
        String[] first = head.split("\r\n", 2)[0].split(" ");
        OutputStream out = s.getOutputStream();
        if (first.length == 3 && first[0].equals("CONNECT")
                && (first[1].equalsIgnoreCase(AUTH_HOST + ":443") || first[1].equalsIgnoreCase(redirectHost + ":443"))) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            new SocketLink(this, s).start();
        } else {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            s.close();
        }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException e) { }
    }

    /** Non-empty lines of a data file, '#' comments dropped, split on blanks into at most max words. */
    static List<String[]> readLines(File f, int max) {
        List<String[]> out = new ArrayList<String[]>();
        if (!f.isFile()) return out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                out.add(line.split("\\s+", max));
            }
        } catch (IOException e) {
            throw new RuntimeException(f + ": " + e);
        }
        return out;
    }

    static List<String[]> readLines(File f) {
        return readLines(f, 0);
    }

    /** A link over a socket: the direct port, or a tunnel opened through the CONNECT proxy. */
    static final class SocketLink extends Link {
        private final Socket socket;
        private final OutputStream out;

        SocketLink(GatewayServer gw, Socket socket) throws IOException {
            super(gw);
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void start() {
            hello();
            try {
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
                while (!closed) {
                    int kind = in.read();
                    if (kind < 0) break;
                    int len = in.readInt();
                    if (len < 0 || len > 64 << 20) break;
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    packet(kind, payload);
                }
            } catch (Exception e) {
                if (!closed && !(e instanceof IOException)) e.printStackTrace();
            }
            close();
        }

        void write(byte[] packet) {
            try {
                synchronized (out) {
                    out.write(packet);
                    out.flush();
                }
            } catch (IOException e) {
                closeQuietly(socket); // the reader ends and signs the link out
            }
        }

        void closeTransport() {
            closeQuietly(socket);
        }

        void kickClose() {
            // let the client read the 245 first, then drop the socket
            gw.timer.schedule(this::close, 500, java.util.concurrent.TimeUnit.MILLISECONDS);
        }

        String describe() {
            return socket.getLocalPort() == gw.proxyPort ? "(proxy)" : "(direct)";
        }
    }
}
