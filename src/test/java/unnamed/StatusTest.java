package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/** Set own status and status message (J16): bob, a contact of alice, sees it in his chat with her. */
public class StatusTest
{
    @After
    public void closeChats()
    {
        AppDriver.closeChats();
    }

    @Test
    public void contactsSeeTheStatusAndItsMessage() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}, {"0", "bob", "x"}});
        ChatForm bobsChat = AppDriver.openChatFromList(1, "alice");
        waitForTitle(bobsChat, "Alice - Available");

        setStatus(1, "In a meeting");
        assertEquals("In a meeting", Main.settings.get("customStatus"));
        assertSame(AppDriver.core().tabbedPanel, AppDriver.app().getCurrentScreen());
        waitForTitle(bobsChat, "Alice - In a meeting");
        assertEquals(2, AppDriver.core().buddyListScreen.findEntry(1, "alice", 0).presence);

        // invisible looks offline to contacts; the chat asks (13) and learns she is there
        setStatus(3, "");
        waitForTitle(bobsChat, "Alice - Invisible");
        assertEquals(1, AppDriver.core().buddyListScreen.findEntry(1, "alice", 0).presence);
    }

    /** Buddy list, Set status: the row of the status list and the status message, then Set. */
    private static void setStatus(int row, String text) throws Exception
    {
        AppDriver.run(AppDriver.core().buddyListScreen, "listCmdSetStatus");
        StatusScreen screen = (StatusScreen) AppDriver.app().getCurrentScreen();
        ((ListChoice) screen.getItems().elementAt(0)).setSelectedIndex(row);
        ((TextField) screen.getItems().elementAt(1)).setText(text);
        AppDriver.run(screen, "settingsSet");
    }

    private static void waitForTitle(final ChatForm form, final String title) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return title.equals(AppDriver.chatTitle(form));
            }
        }, 10000);
    }
}
