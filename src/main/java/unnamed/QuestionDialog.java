/*
 * Yes/no dialog whose showText shows the question, then blocks the caller on the dialog's monitor
 * until a key answers: -6 yields 0 and -7 yields 1. Since only onKeyPressed wakes it, keys must
 * arrive on a thread other than the caller's.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class QuestionDialog extends InfoBox
{
    /**
     * -1 means unanswered.
     */
    private int result = -1;

    public QuestionDialog()
    {
        this.icon = ThemeLoader.questionIcon;
        this.soundPath = "/shm/mobile/shgui/res/snd/sndQuestion.wav";
    }

    public final int showText(String label)
    {
        super.showText(label);

        synchronized (this)
        {
            try
            {
                // Loops to survive spurious wakeups; an interrupt ends the wait and returns
                // whatever result holds, possibly -1.
                while (this.result == -1)
                {
                    this.wait();
                }
            }
            catch (Exception e) {}

            return this.result;
        }
    }

    protected final void paint(Graphics g, boolean paintScrollbar)
    {
        synchronized (lock)
        {
            g.setClip(Item.app.posX, Item.app.posY,
                      Item.app.width, Item.app.height);

            MainScreen.drawFrameImage(g, ThemeLoader.popupFrame,  posX, posY, width, bodyHeight);
            g.drawImage(this.icon, posX + 8, posY + 8, Graphics.LEFT | Graphics.TOP);
            editor.paint(g, true);
        }

        Item.app.drawSoftKeys(g, MainScreen.yesLabel,MainScreen.noLabel);
    }

    protected final boolean onKeyPressed(int keyCode)
    {
        switch (keyCode)
        {
            case -6:
                this.result = 0;
                // Closed before the notify, so the waiting caller resumes with the dialog already
                // gone.
                this.close();

                synchronized (this)
                {
                    this.notifyAll();
                }
                break;

            case -7:
                this.result = 1;
                this.close();

                synchronized (this)
                {
                    this.notifyAll();
                }
                break;

            default:
        }

        return true;
    }


    /**
     * Touch releases are ignored, so only keys can answer.
     */
    protected final void onPointerReleased(int x, int y)
    {
    }
}
