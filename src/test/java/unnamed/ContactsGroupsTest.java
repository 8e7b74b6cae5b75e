package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.NamedItem;

/**
 * Jobs J09-J14: the buddy list's contact and group commands, run from the list's menu against the
 * gateway stand-in; each ends with the list the user sees and the server's list changed, or the group
 * message delivered. Every test signs in accounts of its own (fresh logins, given to the server
 * through its contacts-file reader), so the server's seeded lists stay as other tests expect them.
 */
public class ContactsGroupsTest
{
    private static int run;

    /** Fresh yahoo logins: a and b list each other under Friends, where a also has c (offline); a has an empty Work. */
    private String a, b, c;

    private void signInPair(String[]... more) throws Exception
    {
        String p = "cg" + (++run);
        a = p + "a";
        b = p + "b";
        c = p + "c";
        seed("account yahoo " + a + "\ngroup Friends\ncontact " + b + " Bee\ncontact " + c + " Cee\ngroup Work\n"
                + "account yahoo " + b + "\ngroup Friends\ncontact " + a + " Ay\n");
        String[][] accounts = new String[2 + more.length][];
        accounts[0] = new String[] {"0", a, "x"};
        accounts[1] = new String[] {"0", b, "x"};
        System.arraycopy(more, 0, accounts, 2, more.length);
        AppDriver.start();
        while (AppDriver.overlay() != null) // left open by a test that failed
        {
            AppDriver.app().popOverlay(AppDriver.overlay());
        }
        AppDriver.signIn(0, "alice", "alice1", accounts);
        waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return list().findEntry(0, b, 0).visible; // b is online in a's list
            }
        });
    }

    @Test
    public void movesAContactToAnotherGroup() throws Exception
    {
        signInPair();
        focus(list().findEntry(0, b, 0));
        AppDriver.run(list(), "listCmdMoveBuddy");
        MoveBuddyForm form = AppDriver.core().moveBuddyForm;
        assertSame(form, AppDriver.app().getCurrentScreen());
        ListChoice target = (ListChoice) form.getItems().elementAt(1);
        assertEquals(2, target.size()); // a's groups only, not b's
        target.setSelectedIndex(1);
        assertEquals("Work", target.getSelectedItem());
        AppDriver.run(form, "moveBuddyCmdMove");

        assertSame(AppDriver.core().tabbedPanel, AppDriver.app().getCurrentScreen());
        assertEquals("Friends[" + c + "] Work[" + b + "]", shown(0));
        assertEquals("Friends (0) Work (1)", group(0, "Friends").text + " " + group(0, "Work").text); // online counts
        assertServer("Friends[" + c + "] Work[" + b + "]", 0, a);
    }

    @Test
    public void removesAContactOnlyAfterYes() throws Exception
    {
        signInPair();
        focus(list().findEntry(0, b, 0));
        ask(AppDriver.command(list(), "listCmdRemoveBuddy"), false).join(10000);
        assertEquals("Friends[" + b + ", " + c + "] Work[]", shown(0));

        // "no" pressed as soon as the question shows, before the asker waits for the answer: the
        // test holds the screen's repaint lock, so the asker stops at the repaint that shows it
        Thread t;
        synchronized (AppDriver.app().lock)
        {
            t = AppDriver.select(AppDriver.command(list(), "listCmdRemoveBuddy"));
            final Thread asker = t;
            waitFor(() -> (AppDriver.overlay() instanceof QuestionDialog) && (asker.getState() == Thread.State.BLOCKED));
            AppDriver.key(-7);
        }
        t.join(10000);
        assertFalse(t.isAlive());
        assertEquals("Friends[" + b + ", " + c + "] Work[]", shown(0));

        ask(AppDriver.command(list(), "listCmdRemoveBuddy"), true).join(10000);
        assertEquals("Friends[" + c + "] Work[]", shown(0));
        assertServer("Friends[" + c + "] Work[]", 0, a);
    }

    @Test
    public void createsAGroupWithSpacesTurnedToUnderscoresOnMsn() throws Exception
    {
        String msn = "cgmsn" + (run + 1) + "@example.com";
        signInPair(new String[] {"1", msn, "x"});
        createGroup(0, "New Team");
        assertEquals("Friends[" + b + ", " + c + "] Work[] New Team[]", shown(0));
        assertServer("Friends[" + b + ", " + c + "] Work[] New Team[]", 0, a);

        createGroup(2, "New Team"); // the msn account, third in the choice
        assertEquals("Buddies[] New_Team[]", shown(0x12));
        assertServer("Buddies[] New_Team[]", 1, msn);
    }

    private void createGroup(int account, String name) throws Exception
    {
        AppDriver.run(list(), "listCmdGroupCreate");
        CreateGroupScreen form = (CreateGroupScreen) AppDriver.overlay();
        ((ListChoice) form.getItems().elementAt(0)).setSelectedIndex(account);
        ((TextField) form.getItems().elementAt(1)).setText(name);
        AppDriver.run(form, "createGroupCmdCreate");
        assertEquals(null, AppDriver.overlay());
    }

    @Test
    public void renamesAGroupButNotToAnEmptyName() throws Exception
    {
        signInPair();
        focus(group(0, "Work"));
        rename("");
        assertEquals("Friends[" + b + ", " + c + "] Work[]", shown(0));

        rename("Team");
        assertEquals("Friends[" + b + ", " + c + "] Team[]", shown(0));
        assertEquals("Team (0)", group(0, "Team").text);
        assertServer("Friends[" + b + ", " + c + "] Team[]", 0, a);

        // a tap on the dialog closes it and hands the name over as OK does
        Thread t = AppDriver.select(AppDriver.command(list(), "listCmdGroupRename"));
        waitFor(waiting(t, TextInputDialog.class));
        TextInputDialog dialog = (TextInputDialog) AppDriver.overlay();
        field(dialog).setText("Crew");
        AppDriver.app().onPointerReleased(dialog.posX + 8, dialog.posY + 4);
        t.join(10000);
        assertFalse(t.isAlive());
        assertServer("Friends[" + b + ", " + c + "] Crew[]", 0, a);
    }

    /** Runs Rename, enters the name in the dialog that asks it and confirms with the left soft key. */
    private void rename(String name) throws Exception
    {
        Thread t = AppDriver.select(AppDriver.command(list(), "listCmdGroupRename"));
        waitFor(waiting(t, TextInputDialog.class));
        TextInputDialog dialog = (TextInputDialog) AppDriver.overlay();
        assertEquals("Work", field(dialog).getText());
        field(dialog).setText(name);
        AppDriver.key(-6);
        t.join(10000);
        assertFalse(t.isAlive());
    }

    @Test
    public void deletesAnEmptyGroupOnly() throws Exception
    {
        signInPair();
        focus(group(0, "Friends"));
        assertFalse(AppDriver.command(list(), "listCmdGroupDelete").visible); // it holds contacts
        focus(group(0, "Work"));
        MenuItem delete = AppDriver.command(list(), "listCmdGroupDelete");
        assertTrue(delete.visible);
        AppDriver.run(delete);
        assertEquals("Friends[" + b + ", " + c + "]", shown(0));
        assertEquals("Friends[" + a + "]", shown(1)); // the next account's group stays whole
        assertServer("Friends[" + b + ", " + c + "]", 0, a);
    }

    @Test
    public void sendsOneMessageToTheTickedGroups() throws Exception
    {
        signInPair();
        AppDriver.run(list(), "listCmdGroupMsg");
        GroupMessageScreen form = (GroupMessageScreen) AppDriver.overlay();
        Vector items = form.getItems();
        assertEquals(2 + 3, items.size()); // a: Friends, Work; b: Friends
        CheckBoxItem friends = (CheckBoxItem) items.elementAt(4); // b's Friends, which holds a
        assertEquals("Friends", friends.getText());
        friends.setChecked(true);
        ((TextField) items.elementAt(0)).setText("hello friends");
        AppDriver.run(form, "imCmdSend");
        assertEquals(null, AppDriver.overlay());

        AppDriver.waitForChat(0, b, "hello friends"); // a, signed in here, got it
        // a's Friends (with b in it) was not ticked; it would have gone out first
        assertEquals(null, AppDriver.core().findChat(1, a));
        AppDriver.closeChats();
    }

    @Test
    public void commandsShowOnlyWhereTheServiceAllowsThem() throws Exception
    {
        String p = "cggt" + (run + 1);
        seed("account gtalk " + p + "g@example.com\ngroup Friends\ncontact " + p + "h@example.com Aitch\n"
                + "account gtalk " + p + "h@example.com\ngroup Friends\ncontact " + p + "g@example.com Gee\n");
        signInPair(new String[] {"2", p + "g@example.com", "x"}, new String[] {"2", p + "h@example.com", "x"},
                new String[] {"5", p + "f@example.com", "x"});
        final String h = p + "h@example.com";
        waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return list().findEntry(0x22, h, 0).visible;
            }
        });

        focus(list().findEntry(0, b, 0));
        assertEquals("move true, remove true", contactCommands());
        focus(list().findEntry(0x22, h, 0));
        assertEquals("move false, remove true", contactCommands());
        focus(group(0, "Work"));
        assertEquals("rename true, delete true", groupCommands());
        focus(group(0x22, "Friends"));
        assertEquals("rename false, delete false", groupCommands());

        AppDriver.run(list(), "listCmdGroupCreate"); // only the yahoo accounts may create groups
        ListChoice accounts = (ListChoice) ((ItemPanel) AppDriver.overlay()).getItems().elementAt(0);
        assertEquals(2, accounts.size());
        assertEquals("Yahoo!\u200e (" + a + ")", accounts.getSelectedItem().toString());
        AppDriver.run(AppDriver.overlay(), "shGUICmdCancel");

        AppDriver.run(list(), "listCmdGroupMsg"); // facebook's group gets no check box
        Vector items = ((ItemPanel) AppDriver.overlay()).getItems();
        assertEquals(2 + 3 + 2, items.size());
        AppDriver.run(AppDriver.overlay(), "shGUICmdCancel");
    }

    private String contactCommands() throws Exception
    {
        return "move " + AppDriver.command(list(), "listCmdMoveBuddy").visible
                + ", remove " + AppDriver.command(list(), "listCmdRemoveBuddy").visible;
    }

    private String groupCommands() throws Exception
    {
        return "rename " + AppDriver.command(list(), "listCmdGroupRename").visible
                + ", delete " + AppDriver.command(list(), "listCmdGroupDelete").visible;
    }

    // ---- the app's side ----

    private static BuddyListScreen list()
    {
        return AppDriver.core().buddyListScreen;
    }

    /** The account's groups and contacts in the buddy list, as "Group[login, login] Group[]". */
    private static String shown(int account)
    {
        StringBuffer out = new StringBuffer();
        Vector items = list().items;
        for (int i = 0; i < items.size(); i++)
        {
            Object e = items.elementAt(i);
            if (e instanceof NamedItem && ((NamedItem) e).accountId == account)
            {
                out.append(out.length() > 0 ? "] " : "").append(((NamedItem) e).name).append('[');
            }
            else if (e instanceof ImageItem && ((ImageItem) e).accountId == account)
            {
                out.append(out.charAt(out.length() - 1) == '[' ? "" : ", ").append(((ImageItem) e).login);
            }
        }
        return out.append(out.length() > 0 ? "]" : "").toString();
    }

    private static NamedItem group(int account, String name)
    {
        return (NamedItem) list().getGroups().elementAt(list().indexOf(account, name));
    }

    /** Moves the list's focus with the down key to the entry, opening its group on the way. */
    private static void focus(ListEntry target)
    {
        StyledLabel header = (StyledLabel) list().getGroups().elementAt(target.groupIndex);
        for (int i = 0; i < 200 && list().getSelectedItem() != target; i++)
        {
            AppDriver.key(list().getSelectedItem() == header && !header.open ? -5 : -2);
        }
        assertSame(target, list().getSelectedItem());
    }

    /** Runs a command that asks a yes/no question, and answers it once the question waits. */
    private static Thread ask(MenuItem command, boolean yes) throws Exception
    {
        Thread t = AppDriver.select(command);
        AppDriver.answer(yes);
        return t;
    }

    private static Emulator.Condition waiting(final Thread t, final Class overlay)
    {
        return new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return overlay.isInstance(AppDriver.overlay()) && t.getState() == Thread.State.WAITING;
            }
        };
    }

    private static TextField field(TextInputDialog dialog) throws Exception
    {
        Field f = TextInputDialog.class.getDeclaredField("inputField");
        f.setAccessible(true);
        return (TextField) f.get(dialog);
    }

    private static void waitFor(Emulator.Condition condition) throws Exception
    {
        Emulator.waitFor(condition, 10000);
    }

    // ---- the server's side ----

    private static Object im() throws Exception
    {
        AppDriver.start();
        Field f = AppDriver.gateway.getClass().getDeclaredField("im");
        f.setAccessible(true);
        return f.get(AppDriver.gateway);
    }

    /** Gives the server more accounts through the reader of its contacts file (stubs/contacts). */
    private static void seed(String contacts) throws Exception
    {
        File file = File.createTempFile("contacts", "");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write(contacts);
        w.close();
        Object im = im();
        Method load = im.getClass().getDeclaredMethod("load", File.class);
        load.setAccessible(true);
        load.invoke(im, file);
    }

    /** The account's contact list as the server keeps it, in the form of shown(). */
    private static String server(int service, String login) throws Exception
    {
        Object im = im();
        synchronized (im)
        {
            Field accts = im.getClass().getDeclaredField("accts");
            accts.setAccessible(true);
            Object acct = ((Map) accts.get(im)).get(service + ":" + login.toLowerCase());
            Field groups = acct.getClass().getDeclaredField("groups");
            groups.setAccessible(true);
            StringBuffer out = new StringBuffer();
            for (Iterator i = ((Map) groups.get(acct)).entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry g = (Map.Entry) i.next();
                out.append(out.length() > 0 ? " " : "").append(g.getKey()).append('[');
                List contacts = (List) g.getValue();
                for (int j = 0; j < contacts.size(); j++)
                {
                    Field contact = contacts.get(j).getClass().getDeclaredField("login");
                    contact.setAccessible(true);
                    out.append(j > 0 ? ", " : "").append(contact.get(contacts.get(j)));
                }
                out.append(']');
            }
            return out.toString();
        }
    }

    private static void assertServer(final String expected, final int service, final String login) throws Exception
    {
        try
        {
            waitFor(new Emulator.Condition()
            {
                public boolean holds() throws Exception
                {
                    return expected.equals(server(service, login));
                }
            });
        }
        catch (AssertionError e)
        {
            assertEquals(expected, server(service, login));
        }
    }
}
