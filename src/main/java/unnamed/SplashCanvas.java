/*
 * Full-screen canvas that shows a loading splash and then serves as the drawing surface for the
 * owner MainScreen. Each paint draws the owner once it is attached and dirty and painting is
 * enabled; until then it draws a white screen with the app icon and a loading label. Size changes,
 * show and hide notices, and key and pointer events are forwarded to the owner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas
{
    // Data fields
    private final String loadingText = Labels.get("shGUIMsgLoading");

    // References
    Display display;
    private MainScreen owner;

    private Image icon;

    /**
     * Constructs a splash canvas
     * 
     * @param display
     *            The owner display
     */
    public SplashCanvas(MainScreen dm, Display display, MainScreen owner)
    {
        // A missing or unreadable icon is ignored; icon stays null, and the splash then shows only
        // the label, at the screen's vertical middle.
        try
        {
            icon = Image.createImage(getClass().getResourceAsStream("/res/img/icon.png"));
        }
        catch (Exception e)
        {
        }
        this.display = display;
        this.owner = owner;
        setFullScreenMode(true);
    }

    /**
     * Paints the canvas
     * 
     * @param graphics
     *            The graphics object
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            graphics.setClip(0, 0, getWidth(), getHeight());

            // Paint the owner once it is ready, otherwise the splash screen
            if (owner.attached && owner.dirty && MainScreen.paintEnabled)
            {
                if (icon != null)
                {
                    // The icon is released once the owner takes over, so any later splash paint
                    // draws only the label.
                    icon = null;
                }
                owner.paint(graphics, true);
            }
            else
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                if (icon != null)
                {
                    graphics.drawImage(icon, getWidth() / 2, (getHeight() / 2) - 10, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(0x4086BE);

                // Paint the 'loading' text
                graphics.setFont(MainScreen.titleFont);
                // h is the width of "...", which shifts the label right by half of it: on a
                // 240-wide screen with a 12-pixel "..." the label is centred at x 126.
                int h = MainScreen.titleFont.stringWidth("...");
                // The icon's top is 10 pixels above the middle and the label starts
                // icon.getHeight() below it.
                graphics.drawString(loadingText, (getWidth() + h) / 2, (getHeight() / 2) + (icon == null ? 0 : icon.getHeight()), Graphics.TOP | Graphics.HCENTER);
            }

            // Both branches leave the clip set to the owner's bounds.
            graphics.setClip(owner.posX, owner.posY, owner.width, owner.height);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called when the size has been changed
     * 
     * @param width
     *            The new width
     * @param height
     *            The new height
     */
    protected final void sizeChanged(int width, int height)
    {
        owner.layout(width, height);
    }

    /**
     * Called when the canvas is shown
     */
    protected final void showNotify()
    {
        // A fresh layout at the canvas size runs only when the owner is not already dirty.
        if (!owner.dirty)
        {
            int width = super.getWidth();
            int height = super.getHeight();
            owner.layout(width, height);
        }
        // The owner is attached before it is made active, and becomes its own repaint target;
        // hideNotify undoes this in reverse order, stopping key repeat first.
        owner.setAttached(true);
        owner.setActive(true);
        owner.repaintTarget = owner;
    }

    protected final void hideNotify()
    {
        owner.keyRepeatThread.stopRepeating();
        owner.setActive(false);
        owner.setAttached(false);
    }

    protected final void keyReleased(int keyCode)
    {
        owner.onKeyReleased(keyCode);
    }

    protected final void keyPressed(int keyCode)
    {
        owner.onKeyPressed(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        owner.onKeyRepeated(keyCode);
    }

    protected final void pointerPressed(int x, int y)
    {
        owner.onPointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y)
    {
        owner.onPointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y)
    {
        owner.onPointerDragged(x, y);
    }
}
