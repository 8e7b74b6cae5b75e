/*
 * Background thread that blinks the caret of MultiTapInput.textTarget every 600 ms and commits a
 * pending multi-tap character once 700 ms have passed since the last key. Each reset() hides the
 * caret and allows 9 more toggles. When there is no target or no toggles are left, the thread
 * waits until reset() notifies it.
 */
package unnamed;

final class BlinkThread extends Thread
{
  /**
   * Remaining caret toggles. Starting hidden, 9 toggles leave the caret visible when blinking
   * stops.
   */
  private int blinkCount = 9;
  private boolean blinkOn;
  
  public final void reset()
  {
    this.blinkCount = 9;
    if (MultiTapInput.textTarget != null) {
      MultiTapInput.textTarget.setCaretVisible(false);
    }
    this.blinkOn = false;
    synchronized (this)
    {
      notify();
    }
  }
  
  public final void run()
  {
    while (true)
    {
      // sleep until reset() when there is nothing left to blink; checked again under the lock so a
      // reset() between the two checks is not lost
      if ((MultiTapInput.textTarget == null) || (this.blinkCount == 0)) {
        synchronized (this)
        {
          try
          {
            if ((MultiTapInput.textTarget == null) || (this.blinkCount == 0)) this.wait();
          }
          catch (Exception e)
          {
            
          }
        }
      } else {
        try
        {
          Thread.sleep(600L);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      if (MultiTapInput.textTarget != null)
      {
        if ((System.currentTimeMillis() - MultiTapInput.lastKeyTime > 700L) && 
          (MultiTapInput.charPending))
        {
          MultiTapInput.textTarget.commitChar();
          // Input mode 1 lasts for one committed character and then falls back to mode 0 without
          // upper case.
          if (MultiTapInput.inputMode == 1)
          {
            MultiTapInput.inputMode = 0;
            MultiTapInput.upperCase = false;
          }
          MultiTapInput.charPending = false;
        }
        // The caret does not blink while a character is still pending.
        if ((this.blinkCount > 0) && 
          (!MultiTapInput.charPending)) {
          MultiTapInput.textTarget.setCaretVisible(this.blinkOn = this.blinkOn ? false : true);
          this.blinkCount -= 1;
        }
      }
    }
  }
}
