/*
 * Checks that after the emulator start the accounts screen is built and current. It then checks
 * that another start is stopped by the descriptor check with a NullPointerException and leaves
 * that screen current.
 */
package shm.mobile.shmessenger;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AccountListScreen;
import unnamed.MainController;
import unnamed.MainScreen;

public class StartTest
{
    @BeforeClass
    public static void startApp() throws Exception
    {
        Emulator.start();
    }

    @Test
    public void accountsScreenIsBuiltBehindTheDescriptorCheck() throws Exception
    {
        assertTrue(MainController.instance.accountListScreen instanceof AccountListScreen);
        // The first start, already stopped by the check, has left the accounts screen current.
        assertSame(MainController.instance.accountListScreen, MainScreen.getInstance().getCurrentScreen());
        try
        {
            Main.instance.startPoint();
            fail("the descriptor check let the start pass");
        }
        catch (NullPointerException stopped)
        {
            // no descriptor carries the checked properties, so the check stops every start
        }
        // A stopped start must not switch away from that screen.
        assertSame(MainController.instance.accountListScreen, MainScreen.getInstance().getCurrentScreen());
    }
}
