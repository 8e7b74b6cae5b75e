package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import shm.mobile.shmessenger.Account;
import shm.mobile.shmessenger.Emulator;
import shm.mobile.shmessenger.Main;
import shm.mobile.shmessenger.NamedItem;

/** Add a contact and its answer (J07), answer an add request and add the requester back (J08). */
public class ContactRequestTest
{
    @After
    public void closeChats()
    {
        AppDriver.closeChats();
    }

    @Test
    public void addRequestAcceptedBothWaysWhileTheConnectionGoesOn() throws Exception
    {
        // una and vic are yahoo accounts that nobody else uses (the gateway gives each an empty group)
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "una", "x"}, {"0", "vic", "x"}});
        final Account una = (Account) Main.accounts.elementAt(0);
        final Account vic = (Account) Main.accounts.elementAt(1);
        // the focus on vic's group, the row below una's: una's new entry goes in above it
        AppDriver.key(-2);
        ListEntry vicGroup = AppDriver.core().buddyListScreen.getSelectedItem();
        requestFrom(una, "vic");

        // vic is asked; while the question is open the connection still reads: a message gets through
        waitForQuestion();
        Main.connection.sendMessage(una.id, "vic", "are you there?");
        try
        {
            AppDriver.waitForChat(vic.id, "una", "are you there?");
        }
        catch (AssertionError e)
        {
            // a reader that waits for the answer would hold up the tests after this one
            AppDriver.key(-7);
            throw e;
        }

        AppDriver.answer(true);
        waitForEntry(una.id, "vic");
        assertSame(vicGroup, AppDriver.core().buddyListScreen.getSelectedItem());
        // vic does not list una: the second question offers to add her back, on vic's account
        AppDriver.answer(true);
        AddBuddyForm back = waitForAddForm();
        assertEquals("una", ((TextField) back.getItems().elementAt(0)).getText());
        AppDriver.run(back, "addBuddyCmdAdd");
        AppDriver.answer(true);
        waitForEntry(vic.id, "una");
    }

    @Test
    public void refusedAddRequestIsReportedToTheRequester() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "wes", "x"}, {"0", "xia", "x"}});
        final Account wes = (Account) Main.accounts.elementAt(0);
        requestFrom(wes, "xia");
        AppDriver.answer(false);
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return AppDriver.overlay() instanceof InfoBox && !(AppDriver.overlay() instanceof QuestionDialog);
            }
        }, 10000);
        assertTrue(((RichTextView) ((InfoBox) AppDriver.overlay()).editor).getText().startsWith("xia has rejected"));
        assertNull(AppDriver.core().buddyListScreen.findEntry(wes.id, "xia", 0));
        AppDriver.key(-7);
    }

    @Test
    public void addRequestGoesOutFromAnAccountWithNoGroup() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "yul", "x"}, {"0", "zed", "x"}});
        final Account yul = (Account) Main.accounts.elementAt(0);
        // yul's only group, empty, is deleted: the form then lists no group
        assertEquals(yul.id, ((NamedItem) AppDriver.core().buddyListScreen.getSelectedItem()).accountId);
        AppDriver.run(AppDriver.core().buddyListScreen, "listCmdGroupDelete");
        requestFrom(yul, "zed");
        assertFalse(AppDriver.overlay() instanceof AddBuddyForm);
        waitForQuestion();
        AppDriver.answer(false);
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return AppDriver.overlay() instanceof InfoBox && !(AppDriver.overlay() instanceof QuestionDialog);
            }
        }, 10000);
        AppDriver.key(-7);
    }

    /** Buddy list, Contact > Add contact, on the account's first group. */
    private static void requestFrom(Account account, String login) throws Exception
    {
        AppDriver.run(AppDriver.core().buddyListScreen, "listCmdAddBuddy");
        AddBuddyForm form = waitForAddForm();
        ListChoice accountChoice = (ListChoice) form.getItems().elementAt(1);
        assertEquals(account.toString(), accountChoice.getSelectedItem());
        ((TextField) form.getItems().elementAt(0)).setText(login);
        AppDriver.run(form, "addBuddyCmdAdd");
    }

    private static AddBuddyForm waitForAddForm() throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return AppDriver.overlay() instanceof AddBuddyForm;
            }
        }, 10000);
        return (AddBuddyForm) AppDriver.overlay();
    }

    private static void waitForQuestion() throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return AppDriver.overlay() instanceof QuestionDialog;
            }
        }, 10000);
    }

    private static void waitForEntry(final int accountId, final String login) throws Exception
    {
        Emulator.waitFor(new Emulator.Condition()
        {
            public boolean holds() throws Exception
            {
                return AppDriver.core().buddyListScreen.findEntry(accountId, login, 0) != null;
            }
        }, 10000);
        assertNotNull(AppDriver.core().buddyListScreen.findEntry(accountId, login, 0));
    }
}
