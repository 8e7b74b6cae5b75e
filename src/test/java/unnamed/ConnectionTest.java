/*
 * Signs the app in and out through AppDriver against a GatewayServer on loopback and checks the
 * progress lines, alerts and connection state on each path. The sign-in test runs the sign-in on
 * its own thread while holding the gateway's private "im" lock, so a progress line stays up while
 * a recorder thread samples the log overlay. recordLog must run before stopRecording, and the
 * static recorder field is what ends its loop. The kick test puts a fresh gateway into
 * AppDriver.gateway in a finally block, so later tests still have a server. An RSA check in CRT
 * form stands apart from the rest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayServer;
import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.Services;

/**
 * J03 (and issue 4 item 6): the app's own MessengerConnection signs in to the gateway stand-in on
 * loopback over the three connection types, and signs out; the error paths of the gateway login, of an
 * IM account, of a lost connection, of a gateway that cannot be reached and of a kick. The progress
 * lines are sampled from the log overlay; one of them is held on screen by holding the gateway's IM
 * lock, under which the stand-in answers every frame.
 */
public class ConnectionTest
{
    /**
     * One account row: service 0, login alice.
     */
    private static final String[][] ALICE = {{"0", "alice", "x"}};

    @BeforeClass
    public static void start() throws Exception
    {
        // Starts the app and gateway once for the whole class.
        AppDriver.start();
    }

    @Test
    public void signsInAndOutOverEachTransport() throws Exception
    {
        // What the gateway's "who" reply shows for connection types 0, 1 and 2, in that order.
        String[] transport = {"(direct)", "(http)", "(proxy)"};
        String connecting = Labels.get("msgConnecting"), authenticating = Labels.get("msgAuthenticating"),
                signingIn = Labels.format(Labels.get("msgSigningIn"), new String[] {Services.serviceNames[0]});
        // The gateway's private im object; holding its monitor keeps the gateway from answering
        // frames.
        Field imField = GatewayServer.class.getDeclaredField("im");
        imField.setAccessible(true);
        // Each transport must start signed out; an earlier test may have left a session.
        if (Main.isConnected())
        {
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        }
        for (int type = 0; type < 3; type++)
        {
            // the proxy of connection type 2, a name from stubs/hosts
            Main.settings.put("proxyHost", "localhost");
            Main.settings.put("proxyPort", "3128");
            final int connType = type;
            // Lets the sign-in thread hand its exception to the test thread, which rethrows it
            // after the join.
            final Exception[] failed = new Exception[1];
            Thread signIn = new Thread()
            {
                public void run()
                {
                    try
                    {
                        AppDriver.signIn(connType, "alice", "alice1", ALICE);
                    }
                    catch (Exception e)
                    {
                        failed[0] = e;
                    }
                }
            };
            // Recording starts before the sign-in, so the first progress line is not missed.
            Vector lines = recordLog();
            // while the gateway holds its answers back (its IM lock), a progress line shows
            synchronized (imField.get(AppDriver.gateway))
            {
                signIn.start();
                // Type 1 is held while connecting, the other types while authenticating; leaving
                // the synchronized block lets the gateway answer.
                waitForLine(lines, type == 1 ? connecting : authenticating);
            }
            // Waits up to 30 s; a sign-in still running then leaves failed empty and is caught by
            // the assertions below.
            signIn.join(30000);
            stopRecording();
            if (failed[0] != null)
            {
                throw failed[0];
            }
            Vector expected = new Vector(Arrays.asList(new String[] {connecting, authenticating, signingIn}));
            // retainAll keeps the expected lines that were seen, in expected order, so equality
            // means lines holds only these, in order, each once. E.g. lines [authenticating,
            // connecting] gives [connecting, authenticating] and fails.
            expected.retainAll(lines);
            assertEquals("progress lines in order over type " + type, expected, lines);
            assertNull("the log is flushed", AppDriver.overlay());
            assertSame(AppDriver.core().tabbedPanel, AppDriver.app().getCurrentScreen());
            waitForGroup(0, "Friends");
            // Format: gateway login, transport, then service/login of each signed-in account.
            assertEquals("alice " + transport[type] + " yahoo/alice", AppDriver.gateway.command("who"));

            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
            assertFalse(Main.isConnected());
            assertSame(AppDriver.accounts(), AppDriver.app().getCurrentScreen());
            assertEquals(0, AppDriver.core().buddyListScreen.getGroups().size());
            // The gateway must have ended the session too, not only the app.
            assertEquals("signed out over type " + type, "nobody is online", AppDriver.gateway.command("who"));
        }
    }

    @Test
    public void loginErrorsShowTheirAlert() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", ALICE);
        AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");

        // An empty password and a wrong one; the first alert is the app's own label, the second
        // the gateway's text.
        String[][] wrong = {{"alice", ""}, {"alice", "wrong"}};
        String[] alert = {Labels.get("srvErrEmptyCredentials"), "Invalid login or password."};
        for (int i = 0; i < wrong.length; i++)
        {
            ((TextField) AppDriver.accounts().items.elementAt(0)).setText(wrong[i][0]);
            ((TextField) AppDriver.accounts().items.elementAt(1)).setText(wrong[i][1]);
            AppDriver.run(AppDriver.accounts(), "srvCmdConnect");
            assertEquals(alert[i], closeAlert());
            assertFalse(Main.isConnected());
            assertSame(AppDriver.accounts(), AppDriver.app().getCurrentScreen());
        }
        // Neither failed attempt left a session on the gateway.
        assertEquals("nobody is online", AppDriver.gateway.command("who"));

        // an IM account with a wrong password: the gateway session stays, the account is unchecked
        Account erin = AppDriver.addAccount(1, "erin@example.com", "wrong");
        ((TextField) AppDriver.accounts().items.elementAt(1)).setText("alice1");
        AppDriver.run(AppDriver.accounts(), "srvCmdConnect");
        assertEquals("Incorrect ID or password.", closeAlert());
        assertTrue(Main.isConnected());
        assertTrue(((Account) Main.accounts.elementAt(0)).active);
        assertFalse(erin.active);
        assertFalse(erin.row.isChecked());
        assertEquals("alice (direct) yahoo/alice", AppDriver.gateway.command("who"));
        AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
    }

    @Test
    public void oneAccountSignsOutAlone() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}, {"1", "erin@example.com", "erin1"}});
        Account alice = (Account) Main.accounts.elementAt(0), erin = (Account) Main.accounts.elementAt(1);
        // With alice still listed, erin's Contacts group sits at index 2.
        waitForGroup(erin.id, "Contacts");
        assertEquals(2, AppDriver.core().buddyListScreen.indexOf(erin.id, "Contacts"));

        // the user unchecks alice's row (fire on it): she signs out (frame 31), her groups leave the list
        alice.row.onKeyPressed(-5);
        assertFalse(alice.row.isChecked());
        assertFalse(alice.active);
        assertTrue(Main.isConnected());
        BuddyListScreen list = AppDriver.core().buddyListScreen;
        assertEquals(-1, list.indexOf(alice.id, "Friends"));
        assertEquals(0, list.indexOf(erin.id, "Contacts"));
        // Erin's contact follows its group to index 0, showing group indexes are renumbered once
        // alice's groups go.
        assertEquals(0, list.findEntry(erin.id, "frank@example.com", 0).groupIndex);
        // The sign-out reaches the gateway on its own, so its "who" reply is polled.
        waitForWho("alice (direct) msn/erin@example.com");

        // the server signs an account out (frame 31): erin signs in a second time, from a new row
        Account again = AppDriver.addAccount(1, "erin@example.com", "erin1");
        assertEquals(Labels.format(Labels.get("mainLoggedOutErr"), new String[] {"erin@example.com"}), waitForAlert());
        assertFalse(erin.active);
        assertFalse(erin.row.isChecked());
        assertTrue(again.active);
        waitForGroup(again.id, "Contacts");
        // Only the new row's group is listed; the old row's group is gone.
        assertEquals(-1, list.indexOf(erin.id, "Contacts"));
        AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
    }

    @Test
    public void aKickAndALostConnectionShowTheirAlert() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", ALICE);
        AppDriver.gateway.kick("alice", "Signed in from another device.");
        // The alert shows the reason the kick gave.
        assertEquals("Signed in from another device.", waitForAlert());
        assertDisconnected();

        AppDriver.signIn(0, "alice", "alice1", ALICE);
        AppDriver.gateway.stop();
        try
        {
            // Stopping the gateway drops the connection, shown with the mainDisconnectedErr alert.
            assertEquals(Labels.get("mainDisconnectedErr"), waitForAlert());
            assertDisconnected();
            // and while the gateway is down, Connect fails
            AppDriver.run(AppDriver.accounts(), "srvCmdConnect");
            assertEquals(Labels.get("msgConnectionFailed"), closeAlert());
            assertFalse(Main.isConnected());
        }
        finally
        {
            // Runs even when the assertions fail, so the tests after this one have a gateway in
            // AppDriver.gateway.
            AppDriver.gateway = new GatewayServer(6652, 3128, 80, new File("stubs"), "session.chat-service.example").start();
        }
    }

    @Test
    public void aProxyThatClosesBeforeTheBlankLineFailsTheConnect() throws Exception
    {
        if (Main.isConnected())
        {
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        }
        // the proxy reads the CONNECT request, sends its status line and closes
        final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread()
        {
            public void run()
            {
                try
                {
                    Socket s = proxy.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    // Reads the CONNECT request up to its empty line.
                    while (request.readLine().length() > 0)
                    {
                    }
                    // Sends the status line without the blank line that ends the headers, then
                    // closes.
                    s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n".getBytes("ISO-8859-1"));
                    s.close();
                }
                catch (Exception e)
                {
                }
            }
        }.start();
        try
        {
            // Connection type 2, pointed at this socket.
            Main.settings.put("connType", "2");
            Main.settings.put("proxyHost", "127.0.0.1");
            Main.settings.put("proxyPort", "" + proxy.getLocalPort());
            ((TextField) AppDriver.accounts().items.elementAt(0)).setText("alice");
            ((TextField) AppDriver.accounts().items.elementAt(1)).setText("alice1");
            // select runs the command on a thread of its own, so a Connect stuck on the proxy
            // shows as a live thread after 10 s.
            Thread connect = AppDriver.select(AppDriver.command(AppDriver.accounts(), "srvCmdConnect"));
            connect.join(10000);
            assertFalse("Connect still waits for the proxy", connect.isAlive());
            assertEquals(Labels.get("msgConnectionFailed"), closeAlert());
            assertFalse(Main.isConnected());
        }
        finally
        {
            // Closes the listening socket whether the test passed or not.
            proxy.close();
        }
    }

    /** The session key as sign-in encrypts it (packet 38) is given back by a private key in CRT form. */
    @Test
    public void aCrtPrivateKeyDecryptsTheEncryptedSessionKey() throws Exception
    {
        // Fixed seeds give the same p, q and session key on every run; two 256-bit primes make a
        // 512-bit modulus.
        BigInteger p = BigInteger.probablePrime(256, new Random(1)), q = BigInteger.probablePrime(256, new Random(2));
        BigInteger n = p.multiply(q), e = BigInteger.valueOf(65537L);
        // d is the inverse of e modulo (p-1)(q-1).
        BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
        byte[] sessionKey = new byte[32];
        new Random(3).nextBytes(sessionKey);
        // A nonzero first byte makes the key's value as a number span all 32 bytes.
        sessionKey[0] = 1;
        RsaCipher rsa = new RsaCipher();
        rsa.init(true, new RsaKey(false, new BigInteger(n.toByteArray()), new BigInteger(e.toByteArray())));
        byte[] sent = rsa.process(sessionKey, 0, sessionKey.length);
        // CRT parts: d mod (p-1), d mod (q-1) and q's inverse mod p.
        rsa.init(false, new RsaPrivateCrtKey(new BigInteger(n.toByteArray()), new BigInteger(d.toByteArray()), new BigInteger(p.toByteArray()),
                new BigInteger(q.toByteArray()), new BigInteger(d.mod(p.subtract(BigInteger.ONE)).toByteArray()),
                new BigInteger(d.mod(q.subtract(BigInteger.ONE)).toByteArray()), new BigInteger(q.modInverse(p).toByteArray())));
        // Decrypting with the CRT key must give back the 32 bytes sent.
        assertArrayEquals(sessionKey, rsa.process(sent, 0, sent.length));
    }

    /**
     * Polls the gateway's "who" reply for up to 5000 ms.
     */
    private static void waitForWho(final String online) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return AppDriver.gateway.command("who").equals(online);
            }
        }, 5000);
    }

    /**
     * Polls for the account's group in the buddy list for up to 5000 ms.
     */
    private static void waitForGroup(final int accountId, final String name) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return AppDriver.core().buddyListScreen.indexOf(accountId, name) >= 0;
            }
        }, 5000);
    }

    /**
     * Signed-out state: no connection, first account inactive, the accounts screen current, no
     * groups listed.
     */
    private static void assertDisconnected() throws Exception
    {
        assertFalse(Main.isConnected());
        assertFalse(((Account) Main.accounts.elementAt(0)).active);
        assertSame(AppDriver.accounts(), AppDriver.app().getCurrentScreen());
        assertEquals(0, AppDriver.core().buddyListScreen.getGroups().size());
    }

    /**
     * Waits up to 10 s for an ErrorBox overlay, then returns its text and closes it.
     */
    private static String waitForAlert() throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return AppDriver.overlay() instanceof ErrorBox;
            }
        }, 10000);
        return closeAlert();
    }

    /** The text of the alert on top, which is then closed with the right soft key. */
    private static String closeAlert() throws Exception
    {
        Item alert = AppDriver.overlay();
        assertTrue("an alert: " + alert, alert instanceof ErrorBox);
        // The text is read before the key closes the alert.
        String text = ((InfoBox) alert).editor.getText();
        AppDriver.key(-7);
        return text;
    }

    /**
     * Polls the recorded lines for up to 10 000 ms.
     */
    private static void waitForLine(final Vector lines, final String line) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return lines.contains(line);
            }
        }, 10000);
    }

    /**
     * volatile so the recorder loop sees the null stopRecording writes.
     */
    private static volatile Thread recorder;

    /** Samples the log overlay's line until stopRecording; each new line is added once. */
    private static Vector recordLog() throws Exception
    {
        final Vector lines = new Vector();
        final Field field = Tooltip.class.getDeclaredField("editor");
        field.setAccessible(true);
        recorder = new Thread(new Runnable()
        {
            public void run()
            {
                Object last = null;
                // The loop runs only while this thread is still the recorder.
                while (recorder == Thread.currentThread())
                {
                    try
                    {
                        Item top = AppDriver.overlay();
                        // under the log's lock, so a new line is read once its text is in
                        synchronized ((top instanceof Tooltip) ? top.lock : lines)
                        {
                            Object editor = (top instanceof Tooltip) ? field.get(top) : null;
                            // Editors are compared by identity: an editor already seen adds
                            // nothing, and each new editor adds its text once.
                            if ((editor != null) && (editor != last))
                            {
                                last = editor;
                                lines.addElement(((RichTextView) editor).getText());
                            }
                        }
                        // Samples about once per millisecond.
                        Thread.sleep(1);
                    }
                    catch (Exception e)
                    {
                        // Any failure ends the recorder thread.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        recorder.start();
        return lines;
    }

    private static void stopRecording() throws Exception
    {
        // Reads the thread before clearing the field, then waits for its last sample so lines is
        // complete.
        Thread t = recorder;
        recorder = null;
        t.join();
    }
}
