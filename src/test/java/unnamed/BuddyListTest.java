/*
 * Checks the buddy list of alice's account while bob's account signs in and out through the same
 * app: online counts in group labels, presence icons, hiding and showing offline contacts, and
 * opening and closing groups with the keypad. Each test signs in through AppDriver, then waits
 * through group and waitForLabel for lists and presences that come after the sign-in's answer;
 * waitForToast watches the private toast text. The class signs out at its end, since the app and
 * gateway are shared by the whole JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Test;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.ImageItem;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.NamedItem;

/**
 * J04: the buddy list of two yahoo accounts signed in through the same app (alice and bob, who list
 * each other): groups with online counts, presence icons, presence changes as the other account signs
 * in and out, offline contacts shown and hidden, groups opened and closed.
 */
public class BuddyListTest
{
    /**
     * Account ids of the first and second service-0 account: alice in slot 0, bob in slot 1.
     */
    private static final int ALICE = 0, BOB = 1;

    @AfterClass
    public static void signOut() throws Exception
    {
        if (Main.isConnected())
        {
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        }
    }

    @Test
    public void groupsCountOnlineContactsAndShowOfflineOnesOnRequest() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}, {"0", "bob", "x"}});
        BuddyListScreen list = AppDriver.core().buddyListScreen;
        // bob signs in after alice: her list is told (frame 9), which refreshes every label
        waitForLabel(group(ALICE, "Friends"), "Friends (1)");
        // With offline contacts hidden, a label shows only the online count; Work has nobody
        // online.
        assertEquals("Work (0)", group(ALICE, "Work").text);
        assertEquals("Friends (1)", group(BOB, "Friends").text);

        ImageItem bob = list.findEntry(ALICE, "bob", 0), carol = list.findEntry(ALICE, "carol", 0);
        // Online bob has icon 0 of service 0's row and offline carol icon 1; only online entries
        // are visible.
        assertSame(MainController.statusIcons[0][0], bob.icon);
        assertSame(MainController.statusIcons[0][1], carol.icon);
        assertTrue(bob.visible);
        assertFalse(carol.visible);

        AppDriver.run(list, "listCmdShowHide");
        assertTrue(carol.visible);
        // Showing offline contacts turns the count into online/total: Friends has bob online and
        // carol offline.
        assertEquals("Friends (1/2)", group(ALICE, "Friends").text);
        assertEquals("Work (0/1)", group(ALICE, "Work").text);

        AppDriver.run(list, "listCmdShowHide");
        assertFalse(carol.visible);
        assertEquals("Friends (1)", group(ALICE, "Friends").text);

        // two commands given one right after the other (a menu's, then a soft key's) both run
        MenuItem showHide = AppDriver.command(list, "listCmdShowHide"), accounts = AppDriver.command(list, "listCmdServices");
        // Both are queued back to back without waiting; the wait then needs both effects, carol
        // shown and the accounts screen current.
        PopupMenu.submitCommand(showHide);
        PopupMenu.submitCommand(accounts);
        Emulator.waitFor(() -> carol.visible && (AppDriver.app().getCurrentScreen() == AppDriver.accounts()), 5000);
        // Hides offline contacts again and returns to the tabbed panel so the list is back in its
        // usual state.
        AppDriver.run(showHide);
        assertFalse(carol.visible);
        AppDriver.core().showTabbedPanel();
    }

    @Test
    public void presenceChangesAsAnotherAccountSignsInAndOut() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}});
        BuddyListScreen list = AppDriver.core().buddyListScreen;
        // Waits until alice's list has arrived before looking up bob's entry in it.
        group(ALICE, "Work");
        ImageItem bob = list.findEntry(ALICE, "bob", 0);
        // Bob's account is not signed in yet, so he is offline and hidden.
        assertFalse(bob.visible);

        // bob added while online signs in from his login form
        Account bobAccount = AppDriver.addAccount(0, "bob", "x");
        // Added while connected, the account signs in as soon as its login form is saved.
        assertTrue(bobAccount.active);
        waitForToast("Bob - online.");
        waitForLabel(group(ALICE, "Friends"), "Friends (1)");
        assertSame(MainController.statusIcons[0][0], bob.icon);
        assertTrue(bob.visible);

        // bob's row unchecked: he signs out alone
        bobAccount.row.onKeyPressed(-5);
        waitForToast("Bob - offline.");
        waitForLabel(group(ALICE, "Friends"), "Friends (0)");
        // Signed out, bob's entry takes the offline icon and is hidden again.
        assertSame(MainController.statusIcons[0][1], bob.icon);
        assertFalse(bob.visible);
    }

    @Test
    public void groupsOpenAndCloseOnFire() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}, {"0", "bob", "x"}});
        BuddyListScreen list = AppDriver.core().buddyListScreen;
        waitForLabel(group(ALICE, "Friends"), "Friends (1)");
        group(BOB, "Friends");
        NamedItem friends = group(ALICE, "Friends"), work = group(ALICE, "Work");
        // Focus starts on alice's Friends header, which is closed.
        assertSame(friends, list.getSelectedItem());
        assertFalse(isOpen(friends));

        AppDriver.key(-5);
        assertTrue(isOpen(friends));
        // Down from an open header reaches its first shown contact, bob.
        AppDriver.key(-2);
        assertSame(list.findEntry(ALICE, "bob", 0), list.getSelectedItem());
        AppDriver.key(-2);
        assertSame(work, list.getSelectedItem());
        AppDriver.key(-5);
        assertFalse("a group with no contact shown stays closed", isOpen(work));

        // Up twice goes back through bob's row to the Friends header.
        AppDriver.key(-1);
        AppDriver.key(-1);
        assertSame(friends, list.getSelectedItem());
        AppDriver.key(-5);
        assertFalse(isOpen(friends));
        // With Friends closed its rows are skipped, so one step down lands on Work.
        AppDriver.key(-2);
        assertSame(work, list.getSelectedItem());
    }

    private static boolean isOpen(StyledLabel header)
    {
        return header.open;
    }

    /** The account's group of that name, once its list has come. */
    private static NamedItem group(final int accountId, final String name) throws Exception
    {
        // Polls up to 5 s until the group exists, then takes its header from the list's groups by
        // that index.
        final BuddyListScreen list = AppDriver.core().buddyListScreen;
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return list.indexOf(accountId, name) >= 0;
            }
        }, 5000);
        return (NamedItem) list.getGroups().elementAt(list.indexOf(accountId, name));
    }

    private static void waitForLabel(final NamedItem group, final String text) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds()
            {
                return group.text.equals(text);
            }
        }, 5000);
    }

    /** Waits until the toast shows the text. */
    private static void waitForToast(final String text) throws Exception
    {
        // The toast text is a private field of MainScreen, so it is read by reflection.
        final Field message = MainScreen.class.getDeclaredField("messageText");
        message.setAccessible(true);
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                // Matches only while a toast is pending, so text left over from an earlier toast
                // does not count.
                return MainScreen.hasPendingMessage(AppDriver.app()) && text.equals(message.get(AppDriver.app()));
            }
        }, 5000);
    }
}
