/*
 * Drives the messenger app through AppDriver and checks chats on one gateway session. It covers
 * messages and buzzes crossing both ways, a message to an offline contact that arrives with its
 * date once that contact's account is added, a chat opened on the account chosen in the new-chat
 * form, and which tab stays on top when an account is removed. Each test signs in afresh, and the
 * @After method closes the chat tabs it leaves. The active tab is read through reflection on
 * TabbedPanel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/** Chat (J05), buzz (J06) and new chat (J15) between yahoo alice and yahoo bob signed in through the app. */
public class ChatTest
{
    /**
     * Rows of accounts for AppDriver.signIn: a service index, a login and a third value; both rows
     * use service 0.
     */
    private static final String[][] ALICE_AND_BOB = {{"0", "alice", "x"}, {"0", "bob", "x"}};

    /**
     * Runs after every test, failed or not, so leftover chat tabs cannot change the tab count or
     * the top tab of the next test.
     */
    @After
    public void closeChats()
    {
        AppDriver.closeChats();
    }

    @Test
    public void chatsBothWaysWithTheStatusInTheTitleAndClosesTheTab() throws Exception
    {
        // Connection type 0 with the gateway login alice/alice1, then the account rows.
        AppDriver.signIn(0, "alice", "alice1", ALICE_AND_BOB);
        ChatForm toBob = AppDriver.openChatFromList(0, "bob");
        assertSame(toBob, tabOnTop());
        // Polled rather than asserted at once, since the title may not yet carry the contact's
        // status when the chat opens.
        waitForTitle(toBob, "Bob - Available");

        AppDriver.say(toBob, "hello bob");
        // a live message is headed by the clock's time and the sender
        assertTrue(AppDriver.chatText(toBob).matches("(?s).*\\(\\d\\d:\\d\\d\\) alice\nhello bob.*"));
        // Account id 1 is bob's; waitForChat returns his chat with alice once its text holds the
        // message.
        ChatForm toAlice = AppDriver.waitForChat(1, "alice", "hello bob");
        // On the receiving side the header names the sender as the contact is shown, "Alice",
        // while the sender's own copy uses the login "alice".
        assertTrue(AppDriver.chatText(toAlice).contains(") Alice\nhello bob"));

        AppDriver.say(toAlice, "hi alice");
        // The reply is checked on alice's side, account id 0.
        AppDriver.waitForChat(0, "bob", ") Bob\nhi alice");

        // Closing the chat must take its tab out of the panel.
        AppDriver.run(toBob, "shGUICmdClose");
        assertFalse(AppDriver.core().tabbedPanel.containsTab(toBob));
    }

    @Test
    public void buzzesBothWays() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", ALICE_AND_BOB);
        ChatForm toBob = AppDriver.openChatFromList(0, "bob");
        // A buzz is written into the chat as a line from the sender holding the imBuzz label, on
        // both sides.
        AppDriver.run(toBob, "imCmdBuzz");
        assertTrue(AppDriver.chatText(toBob).contains(") alice\n" + Labels.get("imBuzz")));
        ChatForm toAlice = AppDriver.waitForChat(1, "alice", ") Alice\n" + Labels.get("imBuzz"));

        AppDriver.run(toAlice, "imCmdBuzz");
        AppDriver.waitForChat(0, "bob", ") Bob\n" + Labels.get("imBuzz"));
    }

    @Test
    public void offlineMessageArrivesWithItsDateWhenTheContactSignsIn() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}});
        // carol is offline: the list shows her only with offline contacts shown
        AppDriver.run(AppDriver.core().buddyListScreen, "listCmdShowHide");
        ChatForm toCarol;
        try
        {
            toCarol = AppDriver.openChatFromList(0, "carol");
        }
        finally
        {
            AppDriver.run(AppDriver.core().buddyListScreen, "listCmdShowHide");
        }
        assertEquals("Carol - Offline", AppDriver.chatTitle(toCarol));
        // before and after bracket the send, as the header's minute may roll over between them.
        long before = System.currentTimeMillis();
        AppDriver.say(toCarol, "see you tomorrow");
        long after = System.currentTimeMillis();

        // Adding carol's account signs her in; the message held for her then arrives with a header
        // that carries the full date, not only the time.
        Account carol = AppDriver.addAccount(0, "carol", "x");
        assertTrue(carol.active);
        String text = AppDriver.chatText(AppDriver.waitForChat(carol.id, "alice", "see you tomorrow"));
        // E.g. before falls at 14:05:59 and after at 14:06:00: a header ending "14:05) Alice" or
        // "14:06) Alice" both pass.
        assertTrue(text, text.startsWith("(" + date(before) + ") Alice\n") || text.startsWith("(" + date(after) + ") Alice\n"));
    }

    @Test
    public void newChatOpensOnTheChosenAccount() throws Exception
    {
        // facebook (no IM) is not offered, so the second row offered is bob, the third account
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"5", "mia@example.com", "x"}, {"0", "alice", "x"},
                {"0", "bob", "x"}});
        // Index 2 of Main.accounts is bob, the third row given to signIn.
        Account bob = (Account) Main.accounts.elementAt(2);
        AppDriver.run(AppDriver.core().buddyListScreen, "listCmdOpenConv");
        NewChatForm form = (NewChatForm) AppDriver.overlay();
        ListChoice accountField = (ListChoice) form.getItems().elementAt(1);
        // Two accounts are offered, alice and bob, so index 1 picks bob.
        assertEquals(2, accountField.size());
        accountField.setSelectedIndex(1);
        ((TextField) form.getItems().elementAt(0)).setText("zoe");
        AppDriver.run(form, "newIMCmdOpen");

        // The chat must exist on bob's account and not on alice's.
        ChatForm chat = AppDriver.core().findChat(bob.id, "zoe");
        assertNotNull(chat);
        assertNull(AppDriver.core().findChat(((Account) Main.accounts.elementAt(1)).id, "zoe"));
        assertSame(chat, tabOnTop());
        assertEquals("zoe - Offline", AppDriver.chatTitle(chat));
    }

    @Test
    public void removingAnAccountLeavesTheChatOnTop() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", ALICE_AND_BOB);
        AppDriver.openChatFromList(1, "alice");
        ChatForm toBob = AppDriver.openChatFromList(0, "bob");
        // A chat made this way does not take the top, as the next assertion shows.
        AppDriver.core().getOrCreateChat(0, "zoe");
        assertSame(toBob, tabOnTop());
        // bob's chat, the tab before, closes with his account
        AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        AppDriver.run(((Account) Main.accounts.elementAt(1)).row, "srvCmdRemove");
        assertEquals(3, AppDriver.core().tabbedPanel.getTabCount());
        // Removing bob's account closes his chat with alice, the tab before toBob, and toBob
        // remains the active tab.
        assertSame(toBob, tabOnTop());
    }

    /**
     * activeTab is private to TabbedPanel, so it is read by reflection.
     */
    private static BaseScreen tabOnTop() throws Exception
    {
        java.lang.reflect.Field field = TabbedPanel.class.getDeclaredField("activeTab");
        field.setAccessible(true);
        return (BaseScreen) field.get(AppDriver.core().tabbedPanel);
    }

    private static void waitForTitle(final ChatForm form, final String title) throws Exception
    {
        // Polls the chat's title for up to 10 000 ms.
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return title.equals(AppDriver.chatTitle(form));
            }
        }, 10000);
    }

    /** The date as a chat header writes it: YYYY-MM-DD HH:MM, local time. */
    private static String date(long millis)
    {
        // Uses the default time zone; Calendar months start at 0, hence the +1, so March (2) is
        // written "03".
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return String.format("%04d-%02d-%02d %02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
