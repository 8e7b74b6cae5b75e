package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import shm.mobile.shmessenger.Main;

public class SignInTest
{
    @Test
    public void signsInDirectAndShowsTheBuddyList() throws Exception
    {
        AppDriver.signIn(0, "alice", "alice1", new String[][] {{"0", "alice", "x"}});
        assertSame(AppDriver.core().contactList, AppDriver.app().getCurrentScreen());
        assertTrue(AppDriver.core().chatList.findEntry(0, "bob", 0) != null);
        AppDriver.run(AppDriver.accounts(), "srvCmdDisconnect");
        assertFalse(Main.isConnected());
    }
}
