/*
 * Stand-in for the unreachable gateway server: the IM side. Accounts of the six services (keyed by
 * service and login), each with a contact list kept in memory (seeded from stubs/contacts), sign-in and
 * sign-out, presence and status, messages (stored while the target is offline), buzz, add requests,
 * group and contact edits, group messages and avatars. Every method runs under this object's lock.
 */
package gateway;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Im {
    static final String[] SERVICES = {"yahoo", "msn", "gtalk", "aim", "icq", "facebook"};
    /** presence codes of frames 2, 9 and 11 */
    static final int AVAILABLE = 0, OFFLINE = 1, BUSY = 2, AWAY = 3;
    static final String[] PRESENCE_NAMES = {"Available", "Offline", "Busy", "Away"};
    /** the group an account gets at its first sign-in when the contacts file does not list it */
    static final String FIRST_GROUP = "Buddies";
    /** the text of an add request (the client sends none of its own) */
    static final String ADD_REQUEST_TEXT = "Please add me to your contact list.";

    private final GatewayServer gw;
    private final Map<String, Acct> accts = new HashMap<String, Acct>();

    static final class Contact {
        final String login, nick;
        Contact(String login, String nick) { this.login = login; this.nick = nick; }
    }

    static final class Acct {
        final int service;
        final String login;
        String password; // null: any non-empty password
        boolean listed;
        final LinkedHashMap<String, List<Contact>> groups = new LinkedHashMap<String, List<Contact>>();
        final List<Signin> on = new ArrayList<Signin>();
        final List<String[]> offline = new ArrayList<String[]>(); // from, millis, text
        final LinkedHashMap<String, String[]> asks = new LinkedHashMap<String, String[]>(); // requester -> {login, group}
        byte[] avatar;
        Acct(int service, String login) { this.service = service; this.login = login; }
    }

    static final class Signin {
        final Link link;
        final int id;
        final Acct acct;
        int status; // 0 available, 1 invisible, 2 busy, 3 away
        String text = "";
        Signin(Link link, int id, Acct acct, int status) {
            this.link = link; this.id = id; this.acct = acct; this.status = status;
        }
    }

    Im(GatewayServer gw) {
        this.gw = gw;
    }

    /**
     * stubs/contacts: "account <service> <login> [password]" starts an account (service = name or 0-5),
     * then "avatar <file>", "group <name>" and "contact <login> [nickname]" lines fill it.
     */
    synchronized void load(File file) throws IOException {
        Acct a = null;
        List<Contact> group = null;
        for (String[] w : GatewayServer.readLines(file)) {
            String rest = w.length > 1 ? join(w, 1) : "";
            if (w[0].equals("account") && w.length >= 3) {
                a = acct(service(w[1]), w[2]);
                a.listed = true;
                a.password = w.length > 3 ? w[3] : null;
                group = null;
            } else if (a == null) {
                throw new IOException(file + ": \"" + w[0] + "\" before the first account line");
            } else if (w[0].equals("avatar")) {
                a.avatar = Files.readAllBytes(new File(file.getParentFile(), rest).toPath());
            } else if (w[0].equals("group")) {
                group = list(a, rest);
            } else if (w[0].equals("contact") && w.length >= 2) {
                if (group == null) group = list(a, FIRST_GROUP);
                group.add(new Contact(w[1], w.length > 2 ? join(w, 2) : w[1]));
            } else {
                throw new IOException(file + ": cannot read \"" + join(w, 0) + "\"");
            }
        }
    }

    private static int service(String s) throws IOException {
        for (int i = 0; i < SERVICES.length; i++)
            if (SERVICES[i].equalsIgnoreCase(s) || String.valueOf(i).equals(s)) return i;
        throw new IOException("unknown service " + s);
    }

    private static String join(String[] w, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < w.length; i++) b.append(i > from ? " " : "").append(w[i]);
        return b.toString();
    }

    private Acct acct(int service, String login) {
        String k = service + ":" + login.toLowerCase();
        Acct a = accts.get(k);
        if (a == null) accts.put(k, a = new Acct(service, login));
        return a;
    }

    private static List<Contact> list(Acct a, String group) {
        List<Contact> l = a.groups.get(group);
        if (l == null) a.groups.put(group, l = new ArrayList<Contact>());
        return l;
    }

    /** Presence as contacts see it: invisible and signed-out both look offline. */
    private static int presence(Acct a) {
        if (a.on.isEmpty()) return OFFLINE;
        int s = a.on.get(a.on.size() - 1).status;
        return s == 1 ? OFFLINE : s;
    }

    /** Frame 9 to every signed-in account that lists a, under the login as it stands in that list. */
    private void tellWatchers(Acct a) {
        int p = presence(a);
        for (Acct w : accts.values()) {
            if (w.service != a.service || w.on.isEmpty() || w == a) continue;
            Contact c = find(w, a.login);
            if (c != null) for (Signin s : w.on) s.link.send(9, s.id, Link.fields(c.login, p));
        }
    }

    private static Contact find(Acct owner, String login) {
        for (List<Contact> g : owner.groups.values())
            for (Contact c : g) if (c.login.equalsIgnoreCase(login)) return c;
        return null;
    }

    /** Frames 0/1: checks the account, pushes the list, answers 0, then pushes add requests and stored messages. */
    synchronized void signIn(Link link, int id, boolean invisible, String login, String password, boolean sealed) {
        if (link.closed) return;
        int service = id >> 4;
        String err = null;
        if (service >= SERVICES.length) err = "Unknown service.";
        else if (login.length() == 0) err = "Please enter your ID.";
        else if (password.length() == 0) err = "Please enter your password.";
        else if (acct(service, login).password != null && !acct(service, login).password.equals(password))
            err = "Incorrect ID or password.";
        if (err != null) {
            if (sealed) link.sendSealed(0, id, Link.text(err));
            else link.send(0, id, Link.text(err));
            return;
        }
        Acct a = acct(service, login);
        signOut(link, id, false);
        int before = presence(a);
        // one place at a time: a sign-in elsewhere signs the older one out (frame 31)
        for (Signin old : new ArrayList<Signin>(a.on)) {
            a.on.remove(old);
            old.link.signins.remove(old.id);
            old.link.send(31, old.id, null);
        }
        Signin s = new Signin(link, id, a, invisible ? 1 : 0);
        a.on.add(s);
        link.signins.put(id, s);
        if (!a.listed) {
            a.listed = true;
            list(a, FIRST_GROUP);
        }
        for (Map.Entry<String, List<Contact>> g : a.groups.entrySet()) {
            List<Object> f = new ArrayList<Object>();
            f.add(g.getKey());
            f.add(g.getValue().size());
            for (Contact c : g.getValue()) {
                f.add(c.login);
                f.add(c.nick);
                f.add(presence(acct(service, c.login)));
            }
            link.send(2, id, Link.fields(f.toArray()));
        }
        // the list comes before the answer, so the client counts it when it lays out the signed-in list
        if (sealed) link.sendSealed(0, id, null);
        else link.send(0, id, null);
        for (String[] ask : a.asks.values()) link.send(10, id, Link.fields(ask[0], ADD_REQUEST_TEXT, ask[0]));
        for (String[] m : a.offline) link.send(4, id, Link.fields((Object[]) m));
        a.offline.clear();
        if (presence(a) != before) tellWatchers(a);
    }

    /** Ends one sign-in; tell = send frame 31 to that client (the server signed it out). */
    synchronized void signOut(Link link, int id, boolean tell) {
        Signin s = link.signins.remove(id);
        if (s == null) return;
        int before = presence(s.acct);
        s.acct.on.remove(s);
        if (tell) link.send(31, id, null);
        if (presence(s.acct) != before) tellWatchers(s.acct);
    }

    synchronized void signOutAll(Link link) {
        for (Integer id : new ArrayList<Integer>(link.signins.keySet())) signOut(link, id, false);
    }

    /** Frame 21 (subtype 255, all accounts): status 0/1/2/3, or -1 to keep it and set only the text. */
    synchronized void setStatus(Link link, int status, String text) {
        for (Signin s : link.signins.values()) {
            if (status >= 0 && status <= 3) s.status = status;
            s.text = text;
            tellWatchers(s.acct);
        }
    }

    /** Frame 15: the uploaded file of that name becomes the avatar of every account on this link. */
    synchronized void setAvatar(Link link, String name) {
        GatewayServer.Upload u = gw.uploadOf(link.token, name);
        if (u == null) {
            link.send(254, 0, Link.text("No uploaded file is named " + name + "."));
            return;
        }
        if (scale(u.data, 32, 32) == null) {
            link.send(254, 0, Link.text(name + " is not a picture."));
            return;
        }
        for (Signin s : link.signins.values()) {
            Acct a = s.acct;
            a.avatar = u.data;
            byte[] own = avatarFrame(a.login, scale(a.avatar, 32, 32));
            for (Signin mine : a.on) mine.link.send(14, mine.id, own);
            for (Acct w : accts.values()) {
                Contact c = w.service == a.service && w != a ? find(w, a.login) : null;
                if (c != null) for (Signin ws : w.on) ws.link.send(16, ws.id, Link.text(c.login));
            }
        }
    }

    /** The other IM frames of a signed-in link (f = the body's fields). */
    synchronized void frame(Link link, int type, int id, String[] f) {
        Signin s = link.signins.get(id);
        if (s == null) return; // 63 echoes, and frames for accounts that are not signed in
        Acct me = s.acct;
        String a0 = f[0], a1 = f.length > 1 ? f[1] : "", a2 = f.length > 2 ? f[2] : "";
        switch (type) {
        case 3: // to, text
            deliver(acct(me.service, a0), me.login, a1, true);
            break;
        case 5: { // group, text: to each online member
            String group = me.groups.containsKey(a0) || !me.groups.containsKey(a1) ? a0 : a1;
            String text = group.equals(a0) ? a1 : a0;
            List<Contact> g = me.groups.get(group);
            if (g != null) for (Contact c : g) deliver(acct(me.service, c.login), me.login, text, false);
            break;
        }
        case 6: // buzz
            for (Signin t : acct(me.service, a0).on) t.link.send(6, t.id, Link.text(me.login));
            break;
        case 7: { // status text of a contact, for the chat title
            Acct t = acct(me.service, a0);
            int p = presence(t);
            String text = t.on.isEmpty() ? "" : t.on.get(t.on.size() - 1).text;
            link.send(7, id, Link.fields(a0, p != OFFLINE && text.length() > 0 ? text : PRESENCE_NAMES[p]));
            break;
        }
        case 13: // a contact that looks offline: "online" when it is signed in invisibly
            link.send(13, id, Link.fields(a0, acct(me.service, a0).on.isEmpty() ? "offline" : "online"));
            break;
        case 10: { // add request: login, group
            Acct t = acct(me.service, a0);
            if (t == me) break;
            t.asks.put(me.login.toLowerCase(), new String[] {me.login, a1});
            for (Signin ts : t.on) ts.link.send(10, ts.id, Link.fields(me.login, ADD_REQUEST_TEXT, me.login));
            break;
        }
        case 11: { // answer to an add request: login, 0 = yes
            String[] ask = me.asks.remove(a0.toLowerCase());
            if (ask == null) break;
            Acct from = acct(me.service, ask[0]);
            boolean yes = a1.trim().equals("0");
            if (yes) {
                List<Contact> g = list(from, ask[1]);
                boolean there = false;
                for (Contact c : g) there |= c.login.equalsIgnoreCase(me.login);
                if (!there) g.add(new Contact(me.login, me.login));
            }
            for (Signin fs : from.on)
                fs.link.send(11, fs.id, yes ? Link.fields("0", ask[1], me.login, presence(me), me.login)
                        : Link.fields("1", me.login));
            break;
        }
        case 12: { // rename group: old, new
            if (!me.groups.containsKey(a0) || a1.length() == 0 || a0.equals(a1)) break;
            LinkedHashMap<String, List<Contact>> copy = new LinkedHashMap<String, List<Contact>>();
            for (Map.Entry<String, List<Contact>> e : me.groups.entrySet()) {
                String name = e.getKey().equals(a0) ? a1 : e.getKey();
                if (copy.containsKey(name)) copy.get(name).addAll(e.getValue());
                else copy.put(name, e.getValue());
            }
            me.groups.clear();
            me.groups.putAll(copy);
            break;
        }
        case 17: // create group
            if (a0.length() > 0) list(me, a0);
            break;
        case 18: // delete group (with whatever it still holds)
            me.groups.remove(a0);
            break;
        case 19: { // remove contact: login, group (from every group when it is not in that one)
            boolean done = remove(me.groups.get(a1), a0);
            if (!done) for (List<Contact> g : me.groups.values()) remove(g, a0);
            break;
        }
        case 20: { // move contact: login, from, to
            Contact c = null;
            List<Contact> src = me.groups.get(a1);
            if (src != null) for (Contact x : src) if (x.login.equalsIgnoreCase(a0)) c = x;
            if (c == null) {
                for (List<Contact> g : me.groups.values())
                    for (Contact x : g) if (x.login.equalsIgnoreCase(a0)) { c = x; src = g; }
            }
            if (c == null || a2.length() == 0) break;
            src.remove(c);
            list(me, a2).add(c);
            break;
        }
        case 14: { // avatar: login, "png", width, height
            Acct t = acct(me.service, a0);
            if (t.avatar == null) break;
            try {
                int w = Integer.parseInt(f[2].trim()), h = Integer.parseInt(f[3].trim());
                byte[] png = scale(t.avatar, Math.max(1, Math.min(w, 512)), Math.max(1, Math.min(h, 512)));
                if (png != null) link.send(14, id, avatarFrame(a0, png));
            } catch (RuntimeException e) {
            }
            break;
        }
        case 31: // sign this account out
            signOut(link, id, false);
            break;
        default:
            break;
        }
    }

    private static boolean remove(List<Contact> g, String login) {
        if (g == null) return false;
        for (Iterator<Contact> i = g.iterator(); i.hasNext(); ) {
            if (i.next().login.equalsIgnoreCase(login)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    /** Message to t: frame 3 to each of its sign-ins; stored for frame 4 while it is offline. */
    private void deliver(Acct t, String from, String text, boolean store) {
        if (t.on.isEmpty()) {
            if (store) t.offline.add(new String[] {from, String.valueOf(System.currentTimeMillis()), text});
            return;
        }
        for (Signin s : t.on) s.link.send(3, s.id, Link.fields(from, text));
    }

    private static byte[] avatarFrame(String user, byte[] png) {
        byte[] u = Link.fields(user);
        byte[] b = new byte[u.length + png.length];
        System.arraycopy(u, 0, b, 0, u.length);
        System.arraycopy(png, 0, b, u.length, png.length);
        return b;
    }

    /** The picture fitted into w x h (aspect kept, centred, transparent margins) as PNG; null if unreadable. */
    static byte[] scale(byte[] image, int w, int h) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src == null) return null;
            double k = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
            int sw = Math.max(1, (int) Math.round(src.getWidth() * k)), sh = Math.max(1, (int) Math.round(src.getHeight() * k));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(out, "png", b);
            return b.toByteArray();
        } catch (Exception e) { // not a picture ImageIO can read
            return null;
        }
    }

    /** For the console's "who": the accounts signed in on a link. */
    synchronized String describe(Link link) {
        StringBuilder b = new StringBuilder();
        for (Signin s : link.signins.values())
            b.append(' ').append(SERVICES[s.acct.service]).append('/').append(s.acct.login)
                    .append(s.status == 1 ? "(invisible)" : "");
        return b.toString();
    }
}
