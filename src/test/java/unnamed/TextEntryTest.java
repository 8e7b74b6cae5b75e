/*
 * Exercises typing into the first item of the accounts screen, a TextField. Each test starts with
 * the canvas in front, that field focused and emptied, and keypad mode set, and all three are
 * undone afterwards. Keys are sent as MIDP key codes through AppDriver.key: digits 48 to 57, 35
 * for '#', 42 for '*', letters as their character codes and negative codes for navigation and soft
 * keys. The tests cover multi-tap cycling and case switching, the symbol picker in keypad and full
 * keyboard modes, the native text box opened from the field, and copying a received chat message
 * into a reply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;

/**
 * J24: keypad multi-tap, the symbol picker, full-keyboard typing, the native text box (in the
 * accounts screen's gateway user field) and copy and paste between a chat message and a field.
 */
public class TextEntryTest
{
    private TextField field;
    private String textBefore;

    @Before
    public void focusTheUserField() throws Exception
    {
        AppDriver.start();
        AppDriver.clearOverlays();
        showCanvas();
        AppDriver.core().showAccountListScreen();
        field = (TextField) AppDriver.accounts().items.elementAt(0);
        textBefore = field.getText();
        // fullKeyboard is static and a letter key turns it on, so it is cleared before and after
        // each test to keep multi-tap in effect.
        MultiTapInput.fullKeyboard = false;
        // Selecting the field makes it MultiTapInput's text target, as the first test checks.
        AppDriver.accounts().selectItem(field);
        field.setText("");
    }

    @After
    public void restore() throws Exception
    {
        MultiTapInput.fullKeyboard = false;
        AppDriver.clearOverlays();
        showCanvas();
        field.setText(textBefore);
    }

    @Test
    public void multiTapCyclesCommitsOnTimeoutAndSwitchesCase() throws Exception
    {
        assertSame(field, MultiTapInput.textTarget);
        // Three presses of key 2 cycle a, b, c and leave "c" composing.
        keys(50, 50, 50);
        assertEquals("c", field.getText());
        // composingChar returns to 0 once the timeout commits the letter, so the next press of 2
        // starts a new letter instead of cycling.
        Emulator.waitFor(() -> field.composingChar == 0, 3000);
        keys(50);
        assertEquals("ca", field.getText());

        // '#' steps the input mode and shows its name as a toast: abc, Abc, ABC, 123, then abc
        // again.
        keys(35);
        assertEquals("Abc", toast());
        // A different key commits the previous letter at once, so 2 then 3 give "Ad" in Abc mode;
        // the next two '#' presses reach ABC, so Abc is left after its one capital.
        keys(50, 51);
        keys(35, 35);
        assertEquals("ABC", toast());
        keys(50, 51);
        keys(35);
        assertEquals("123", toast());
        keys(50);
        keys(35);
        assertEquals("abc", toast());
        keys(50);
        // "ca" from before, then "Ad" in Abc, "AD" in ABC, "2" in 123 and "a" in abc.
        assertEquals("caAdAD2a", field.getText());
    }

    @Test
    public void symbolPickerAndFullKeyboard() throws Exception
    {
        // '*' opens the picker; one step right and select inserts ",".
        keys(42);
        assertTrue(AppDriver.overlay() instanceof CharPickerScreen);
        keys(-4, -5);
        assertNull(AppDriver.overlay());
        assertEquals(",", field.getText());

        // a letter key code means a full keyboard: the letter goes in at once
        keys(104);
        assertTrue(MultiTapInput.fullKeyboard);
        assertEquals(",h", field.getText());
        assertEquals(0, field.composingChar);
        // In full keyboard mode '@' opens the picker, and -7 closes it without inserting.
        keys(64);
        assertTrue(AppDriver.overlay() instanceof CharPickerScreen);
        keys(-7);
        assertNull(AppDriver.overlay());
        assertEquals(",h", field.getText());
    }

    @Test
    public void theNativeTextBoxHandsTheTextBackOnOkOnly() throws Exception
    {
        field.setText("abc");
        // Select on the field opens the native text box, a single instance held in a static field,
        // titled with the field's label and holding its text.
        keys(-5);
        TextBoxScreen box = (TextBoxScreen) AppDriver.field(TextBoxScreen.class, "instance").get(null);
        Emulator.waitFor(() -> box.isShown(), 5000);
        assertEquals(Labels.get("srvUsername"), box.getTitle());
        assertEquals("abc", box.getString());
        box.setString("typed");
        // The OK command, read by reflection, is sent straight to the box; the text goes back to
        // the field and the canvas returns.
        box.commandAction(command(box, "okCommand"), box);
        assertEquals("typed", field.getText());
        Emulator.waitFor(() -> MainScreen.canvas.isShown(), 5000);

        keys(-5);
        Emulator.waitFor(() -> box.isShown(), 5000);
        box.setString("other");
        // Cancel leaves the field as OK last set it.
        box.commandAction(command(box, "cancelCommand"), box);
        assertEquals("typed", field.getText());
        Emulator.waitFor(() -> MainScreen.canvas.isShown(), 5000);
    }

    @Test
    public void copyAMessageAndPasteItIntoTheInput() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}, {"0", "bob", "x"}});
        int alice = ((Account) Main.accounts.elementAt(0)).id, bob = ((Account) Main.accounts.elementAt(1)).id;
        ChatForm toBob = AppDriver.core().getOrCreateChat(alice, "bob");
        ChatForm toAlice = null;
        try
        {
            TextField input = ChatForm.getInputField(toBob);
            input.setText("copy me");
            AppDriver.run(toBob, "imCmdSend");
            Emulator.waitFor(() -> AppDriver.core().findChat(bob, "alice") != null, 10000);
            toAlice = AppDriver.core().findChat(bob, "alice");
            ItemPanel history = (ItemPanel) AppDriver.field(ChatForm.class, "historyList").get(toAlice);
            final ItemPanel messages = history;
            Emulator.waitFor(() -> messages.getItems().size() == 1, 10000);
            ChatMessageItem message = (ChatMessageItem) history.getItems().elementAt(0);

            // Cleared so the assertion proves this key press did the copy.
            SharedText.copiedText = null;
            // Key -7 on a received message copies its text.
            message.onKeyPressed(-7);
            assertEquals("copy me", SharedText.copiedText);
            TextField reply = ChatForm.getInputField(toAlice);
            reply.setText("re: ");
            // Four right presses move the caret past the four characters of "re: ", so the paste
            // lands after them.
            reply.onKeyPressed(-4);
            reply.onKeyPressed(-4);
            reply.onKeyPressed(-4);
            reply.onKeyPressed(-4);
            AppDriver.run(reply, "shGUICmdPaste");
            assertEquals("re: copy me", reply.getText());
            AppDriver.run(reply, "shGUICmdClear");
            assertEquals("", reply.getText());
        }
        finally
        {
            // Both chats are closed and the accounts signed out even when an assertion fails.
            AppDriver.core().tabbedPanel.removeTab(toBob);
            if (toAlice != null)
            {
                AppDriver.core().tabbedPanel.removeTab(toAlice);
            }
            AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        }
    }

    /** The app's canvas in front and active again (the display switches on the emulator's event thread). */
    private static void showCanvas() throws Exception
    {
        if (!MainScreen.canvas.isShown())
        {
            MainScreen.showCanvas();
        }
        Emulator.waitFor(() -> MainScreen.canvas.isShown() && AppDriver.app().isActive(), 5000);
    }

    private static void keys(int... codes)
    {
        for (int code : codes)
        {
            AppDriver.key(code);
        }
    }

    /**
     * The app's toast text, read from its private messageText field.
     */
    private static String toast() throws Exception
    {
        return (String) AppDriver.field(MainScreen.class, "messageText").get(AppDriver.app());
    }

    private static Command command(TextBoxScreen box, String name) throws Exception
    {
        return (Command) AppDriver.field(TextBoxScreen.class, name).get(box);
    }
}
