package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/**
 * J25 and J26 between yahoo alice and yahoo bob, both signed in through the app: a smiley from the
 * picker goes out as its code and comes in drawn as an image; a link in a message opens through
 * MIDlet.platformRequest (MicroEmulator's headless device opens no browser: it reports the URL as
 * an info message, which the test listens to).
 */
public class SmileyLinkTest
{
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    private static final Vector requests = new Vector();

    static
    {
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable thrown)
            {
                if ((text != null) && text.startsWith(REQUEST))
                {
                    requests.addElement(text.substring(REQUEST.length()));
                }
            }
        });
    }

    private ChatForm toBob, toAlice;

    @Before
    public void signInAliceAndBob() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}, {"0", "bob", "x"}});
        AppDriver.clearOverlays();
        toBob = AppDriver.core().getOrCreateChat(((Account) Main.accounts.elementAt(0)).id, "bob");
    }

    @After
    public void closeChats() throws Exception
    {
        AppDriver.clearOverlays();
        AppDriver.core().tabbedPanel.removeTab(toBob);
        if (toAlice != null)
        {
            AppDriver.core().tabbedPanel.removeTab(toAlice);
        }
        AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
    }

    @Test
    public void aSmileyFromThePickerIsSentAndReceivedTextShowsSmileysAsImages() throws Exception
    {
        TextField input = ChatForm.getInputField(toBob);
        input.setText("hi ");
        for (int i = 0; i < 3; i++)
        {
            input.onKeyPressed(-4);
        }
        AppDriver.run(toBob, "imCmdInsertSmiley");
        assertTrue(AppDriver.overlay() instanceof SmileySelector);
        AppDriver.key(-2);
        AppDriver.key(-5);
        assertNull(AppDriver.overlay());
        assertEquals("hi :-(", input.getText());

        input.insertText(" there :D end");
        AppDriver.run(toBob, "imCmdSend");
        Vector parts = parts(received());
        Image[] smileys = (Image[]) AppDriver.field(ChatForm.class, "smileyImages").get(null);
        assertEquals(5, parts.size());
        assertEquals("hi ", ((TextPiece) parts.elementAt(0)).buffer.toString());
        assertTrue(smileys[1] != null);
        assertEquals(smileys[1], ((ImageSlot) parts.elementAt(1)).image);
        assertEquals(" there ", ((TextPiece) parts.elementAt(2)).buffer.toString());
        assertEquals(smileys[3], ((ImageSlot) parts.elementAt(3)).image);
        assertEquals(" end", ((TextPiece) parts.elementAt(4)).buffer.toString());
        // its one row is the 19 px that the chat gives its messages
        assertEquals(19, ((RichTextView) AppDriver.field(ChatMessageItem.class, "editor").get(received())).height);

        // a tap selects the smiley under it (cells of 20 px, by columns of 8, in a 4 px frame), a second inserts it
        AppDriver.run(toBob, "imCmdInsertSmiley");
        SmileySelector selector = (SmileySelector) AppDriver.overlay();
        AppDriver.app().onPointerReleased(selector.posX + 4 + 20 + 17, selector.posY + 4 + 2 * 20 + 17);
        assertEquals(10, AppDriver.field(SmileySelector.class, "selected").getInt(selector));
        AppDriver.app().onPointerReleased(selector.posX + 4 + 20 + 17, selector.posY + 4 + 2 * 20 + 17);
        assertNull(AppDriver.overlay());
    }

    @Test
    public void aLinkInAMessageOpensThroughThePlatform() throws Exception
    {
        ChatForm.getInputField(toBob).setText("get www.example.com/f or https://secure.example/a?b=1");
        AppDriver.run(toBob, "imCmdSend");
        ChatMessageItem message = received();
        requests.removeAllElements();

        // the last link starts selected; up steps to the one before
        message.onKeyPressed(-5);
        Emulator.waitFor(() -> requests.size() == 1, 5000);
        assertEquals("https://secure.example/a?b=1", requests.elementAt(0));
        assertTrue(message.onKeyPressed(-1));
        message.onKeyPressed(-5);
        Emulator.waitFor(() -> requests.size() == 2, 5000);
        assertEquals("http://www.example.com/f", requests.elementAt(1));
    }

    /** The message bubble that bob's chat with alice shows. */
    private ChatMessageItem received() throws Exception
    {
        int bob = ((Account) Main.accounts.elementAt(1)).id;
        Emulator.waitFor(() -> AppDriver.core().findChat(bob, "alice") != null, 10000);
        toAlice = AppDriver.core().findChat(bob, "alice");
        ItemPanel history = (ItemPanel) AppDriver.field(ChatForm.class, "historyList").get(toAlice);
        Emulator.waitFor(() -> history.getItems().size() == 1, 10000);
        return (ChatMessageItem) history.getItems().elementAt(0);
    }

    /** The text pieces (TextPiece) and images (ImageSlot) of a message, in order. */
    private static Vector parts(ChatMessageItem message) throws Exception
    {
        RichTextView editor = (RichTextView) AppDriver.field(ChatMessageItem.class, "editor").get(message);
        return (Vector) AppDriver.field(RichTextView.class, "items").get(editor);
    }
}
