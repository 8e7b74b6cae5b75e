package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/**
 * J02 and J29: IM accounts on the six services and the gateway login, managed on the accounts screen
 * and kept for the next start; exit with its confirmation.
 *
 * A restart within the one test JVM: the save is the app's own Main.destroyApp (the exit's code path)
 * and the next start's read is the app's own Main.loadSettings, into fresh statics, from which a new
 * accounts screen is built as the start builds it; the running app's statics are put back afterwards.
 * destroyApp ends with notifyDestroyed, on which MicroEmulator's host would start its launcher MIDlet
 * in place of this one: while destroyApp runs, the host's two destroy notices are counted and not
 * passed on, so the app stays usable for the other tests.
 */
public class AccountsTest
{
    private static final String[] SERVICE_KEYS = {"Ymsg", "MSN", "GTalk", "AIM", "ICQ", "Facebook"};

    @BeforeClass
    public static void start() throws Exception
    {
        AppDriver.start();
    }

    @Test
    public void accountsOnTheSixServicesAreAddedEditedRemovedAndKeptForTheNextStart() throws Exception
    {
        AccountListScreen screen = AppDriver.accounts();
        if (Main.isConnected())
        {
            AppDriver.run(screen, "srvCmdDisconnect");
        }
        while (Main.accounts.size() > 0)
        {
            AppDriver.run(((Account) Main.accounts.elementAt(0)).row, "srvCmdRemove");
        }

        for (int service = 0; service < 6; service++)
        {
            AppDriver.run(screen, "srvCmdAdd");
            AppDriver.run((MenuItem) AppDriver.command(screen, "srvCmdAdd").getSubItems().elementAt(service));
            LoginForm form = (LoginForm) AppDriver.overlay();
            assertEquals(Labels.get("login" + SERVICE_KEYS[service] + "Id"), field(form, 0).title);
            assertEquals(Labels.get("login" + SERVICE_KEYS[service] + "Passwd"), field(form, 1).title);
            field(form, 0).setText("user" + service);
            field(form, 1).setText("pass" + service);
            if (service == 5)
            {
                field(form, 2).setText("1990-02-03");
            }
            else
            {
                ((CheckBoxItem) form.items.elementAt(2)).setChecked(service == 4);
            }
            AppDriver.run(form, "loginCmdSet");
            Account account = (Account) Main.accounts.elementAt(service);
            assertEquals((service << 4) | service, account.id);
            assertEquals("user" + service, account.row.getText());
            assertTrue(account.row.isChecked());
        }

        // edit the AIM account from its row: the form shows its values
        Account aim = (Account) Main.accounts.elementAt(3);
        AppDriver.run(aim.row, "srvCmdEdit");
        LoginForm form = (LoginForm) AppDriver.overlay();
        assertEquals("user3", field(form, 0).getText());
        assertEquals("pass3", field(form, 1).getText());
        field(form, 0).setText("ivan");
        AppDriver.run(form, "loginCmdSet");
        assertNull(AppDriver.overlay());
        assertEquals("ivan", aim.login);
        assertEquals("ivan", aim.row.getText());

        // an emptied id: the row reads "define account" and is no longer signed in
        Account gtalk = (Account) Main.accounts.elementAt(2);
        AppDriver.run(gtalk.row, "srvCmdEdit");
        field((LoginForm) AppDriver.overlay(), 0).setText("");
        AppDriver.run(AppDriver.overlay(), "loginCmdSet");
        assertEquals(Labels.get("srvDefine"), gtalk.row.getText());
        assertFalse(gtalk.row.isChecked());
        assertFalse(gtalk.autoLogin);
        gtalk.row.onKeyPressed(-5);
        assertFalse("a row without an id is not checked", gtalk.row.isChecked());
        assertTrue("its form opens instead", AppDriver.overlay() instanceof LoginForm);
        AppDriver.run(AppDriver.overlay(), "shGUICmdCancel");

        // remove the MSN account: the later accounts move up a slot
        CheckBoxItem msnRow = ((Account) Main.accounts.elementAt(1)).row;
        AppDriver.run(msnRow, "srvCmdRemove");
        assertEquals(5, Main.accounts.size());
        assertFalse(screen.items.contains(msnRow));
        assertEquals((3 << 4) | 2, aim.id);

        ((TextField) screen.items.elementAt(0)).setText("carol");
        ((TextField) screen.items.elementAt(1)).setText("carol-pass");

        Vector before = Main.accounts;
        Hashtable saved = restart(new Exit()
        {
            public void run()
            {
                Main.instance.destroyApp(true);
            }
        });
        Vector after = (Vector) saved.get("accounts");
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++)
        {
            Account a = (Account) before.elementAt(i), b = (Account) after.elementAt(i);
            assertEquals(a.id, b.id);
            assertEquals(a.login, b.login);
            assertEquals(a.password, b.password);
            assertEquals(a.birthDate, b.birthDate);
            assertEquals(a.signInInvisible, b.signInInvisible);
            assertEquals(a.autoLogin, b.autoLogin);
        }
        assertEquals("1990-02-03", ((Account) after.elementAt(4)).birthDate);
        assertTrue(((Account) after.elementAt(3)).signInInvisible);

        // the next start's accounts screen: the gateway login and a row per account
        AccountListScreen next = (AccountListScreen) saved.get("screen");
        assertEquals("carol", next.getProxyUsername());
        assertEquals("carol-pass", next.getProxyPassword());
        assertEquals(2 + 5, next.items.size());
        assertEquals("user0", ((CheckBoxItem) next.items.elementAt(2)).getText());
        assertEquals(Labels.get("srvDefine"), ((CheckBoxItem) next.items.elementAt(3)).getText());
        assertFalse(((CheckBoxItem) next.items.elementAt(3)).isChecked());
        assertEquals("ivan", ((CheckBoxItem) next.items.elementAt(4)).getText());
    }

    @Test
    public void removingAnAccountClosesTheChatsWhoseSlotMoves() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}, {"0", "bob", "x"}});
        AppDriver.openChatFromList(1, "alice");
        AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        AppDriver.run(((Account) Main.accounts.elementAt(0)).row, "srvCmdRemove");
        for (int i = 0; i < AppDriver.core().tabbedPanel.getTabCount(); i++)
        {
            assertFalse(AppDriver.core().tabbedPanel.getTab(i) instanceof ChatForm);
        }
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "bob", "x"}});
    }

    @Test
    public void exitAsksFirstThenSignsOutAndSaves() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}});
        Object confirmExit = Main.settings.get("confirmExit");
        Main.settings.put("confirmExit", "true");

        Hashtable saved = restart(new Exit()
        {
            public void run() throws Exception
            {
                // "no": the app goes on
                Thread exit = AppDriver.select(AppDriver.command(AppDriver.core().buddyListScreen, "mainCmdExit"));
                AppDriver.answer(false);
                exit.join(5000);
                assertEquals(0, destroyNotices);
                assertTrue(Main.isConnected());
                assertSame(AppDriver.core().tabbedPanel, AppDriver.app().getCurrentScreen());

                // "yes": the accounts sign out, and settings and accounts are saved
                exit = AppDriver.select(AppDriver.command(AppDriver.core().buddyListScreen, "mainCmdExit"));
                AppDriver.answer(true);
                exit.join(10000);
                assertEquals(1, destroyNotices);
                assertFalse(Main.isConnected());
                Emulator.waitFor(new Emulator.Condition()
                {
                    public boolean holds()
                    {
                        return AppDriver.gateway.command("who").equals("nobody is online");
                    }
                }, 5000);
            }
        });
        Hashtable settings = (Hashtable) saved.get("settings");
        assertEquals("alice", settings.get("proxyUsername"));
        assertEquals("alice1", settings.get("proxyPassword"));
        assertEquals("true", settings.get("confirmExit"));
        assertEquals("alice", ((Account) ((Vector) saved.get("accounts")).elementAt(0)).login);

        // with confirmExit off the exit asks nothing
        Main.settings.put("confirmExit", "false");
        restart(new Exit()
        {
            public void run() throws Exception
            {
                Thread exit = AppDriver.select(AppDriver.command(AppDriver.accounts(), "mainCmdExit"));
                exit.join(5000);
                assertFalse("no question", exit.isAlive());
                assertEquals(1, destroyNotices);
            }
        });
        Main.settings.put("confirmExit", confirmExit);
    }

    private static TextField field(LoginForm form, int index)
    {
        return (TextField) form.items.elementAt(index);
    }

    private static volatile int destroyNotices;

    private interface Exit
    {
        void run() throws Exception;
    }

    /**
     * Runs the exit (which ends in Main.destroyApp) with the host's destroy notices counted instead of
     * passed on, then reads the stores as the next start does (Main.loadSettings into fresh statics,
     * then a new accounts screen from them) and puts the running app's statics back. Returns
     * "settings", "accounts" and "screen" of the next start.
     */
    private static Hashtable restart(Exit exit) throws Exception
    {
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        destroyNotices = 0;
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                    {
                        if (method.getName().equals("notifyDestroyed"))
                        {
                            destroyNotices++;
                            return null;
                        }
                        if (method.getName().equals("destroyMIDletContext"))
                        {
                            return null;
                        }
                        try
                        {
                            return method.invoke(host, args);
                        }
                        catch (InvocationTargetException e)
                        {
                            throw e.getCause();
                        }
                    }
                }));
        Hashtable settings = Main.settings, labels = Labels.table;
        Vector accounts = Main.accounts;
        Hashtable next = new Hashtable();
        try
        {
            exit.run();

            Main.accounts = new Vector();
            Method load = Main.class.getDeclaredMethod("loadSettings");
            load.setAccessible(true);
            load.invoke(null);
            Labels.table = labels;
            next.put("settings", Main.settings);
            next.put("accounts", Main.accounts);
            next.put("screen", new AccountListScreen(AppDriver.app()));
        }
        finally
        {
            MIDletBridge.setMicroEmulator(host);
            Main.settings = settings;
            Labels.table = labels;
            Main.accounts = accounts;
            if (!Main.isConnected())
            {
                // as after any sign-out: accounts inactive, list cleared, accounts screen shown
                Method reset = Main.class.getDeclaredMethod("resetSessions");
                reset.setAccessible(true);
                reset.invoke(null);
            }
        }
        return next;
    }
}
