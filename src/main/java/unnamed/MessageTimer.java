/*
 * Runs as an endless loop for one MainScreen, sleeping on this object's monitor until it is
 * notified while a message is pending. The message then stays up for timeoutMs before it is
 * cleared. requestReset cancels that clear, and because the message is still pending the next pass
 * starts a fresh countdown.
 */
package unnamed;

/**
 * Waits for a pending message of its owner, then clears it and repaints
 * the owner after a timeout unless a reset is requested first.
 */
final class MessageTimer extends Thread
{
    private MainScreen owner;

    /**
     * The timeout is read at the start of each countdown, so a change applies from the next one.
     */
    int timeoutMs;

    private volatile boolean resetRequested;

    MessageTimer(MainScreen owner)
    {
        this.owner = owner;
        this.timeoutMs = 2000;
    }

    public final synchronized void requestReset()
    {
        this.resetRequested = true;
    }

    public final void run()
    {
        while(true)
        {
            try
            {
                while (true)
                {
                    // Wait while there is no pending message
                    if (!MainScreen.hasPendingMessage(this.owner))
                    {
                        try
                        {
                            synchronized (this)
                            {
                                this.wait();
                            }
                        }
                        catch (Exception e) {}
                    }

                    int timeout = this.timeoutMs;
                    long timer = System.currentTimeMillis();

                    // The loop polls in 200 ms steps, so a reset is seen within one step, and a
                    // message may stay up to one step past the timeout.
                    while (System.currentTimeMillis() - timer < (long)timeout)
                    {
                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (Exception e) {}

                        // A reset flag set while no countdown runs is still seen, and it cancels
                        // the next countdown after its first step.
                        if (this.resetRequested)
                        {
                            break;
                        }
                    }

                    // A reset skips the clear, and the flag is cleared for the next countdown.
                    if (this.resetRequested)
                    {
                        this.resetRequested = false;
                    }
                    else
                    {
                        MainScreen.clearPendingMessage(this.owner, false);
                        this.owner.repaintIfAttached();
                    }
                }
            }
            catch (Exception e) {}
        } 
    }
}
