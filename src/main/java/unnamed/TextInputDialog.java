/*
 * Modal text input overlay drawn at the bottom of the app area, with OK and Clear soft keys. ask
 * builds the field and shows the dialog. Key -6 or any pointer release pops the overlay and wakes
 * ask, which returns the field text. layout sizes the field within 8-pixel margins and derives the
 * frame height, which setPosition then uses to place the frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Text input box
public final class TextInputDialog extends BaseScreen
{
    // Constants
    private static final String okLabel = Labels.get("shGUICmdOK");
    private static final String clearLabel = Labels.get("shGUICmdClear");

    // GUI components
    private TextField inputField;

    // Other data fields
    private int inputHeight;

    public TextInputDialog()
    {
        super(Item.app);
    }

    protected final void layout(int width, int height)
    {
        synchronized (lock)
        {
            this.width = width;
            this.height = height;
            // inputField exists only after ask has run, so ask must come before layout;
            // setPosition and paint rely on the inputHeight set here.
            inputField.layout(this.width - 16, this.height - 8);

            // The frame is 16 pixels taller than the field, with a floor of 48: a 20-pixel field
            // gives 48, a 40-pixel field gives 56.
            inputHeight = inputField.height > 32 ? inputField.height + 16 : 48;
            dirty = true;
        }
    }

    protected final void setPosition(int x, int y)
    {
        synchronized (lock)
        {
            // The frame moves down so that its bottom is y + height: with y 0, height 320 and
            // inputHeight 48, the frame starts at 272 and the field at 280.
            int pos = y + height - inputHeight;
            super.setPosition(x, pos);
            inputField.setPosition(x + 8, pos + 8);
        }
    }

    protected final void setActive(boolean active)
    {
        inputField.setActive(active);
    }

    protected final void setAttached(boolean attached)
    {
        inputField.setAttached(attached);
    }

    protected final void paintChild(Graphics graphics, Item target)
    {
        if (target == inputField)
        {
            inputField.paint(graphics, false);
        }
    }

    protected final void paint(Graphics graphics, boolean first)
    {
        synchronized (lock)
        {
            graphics.setClip(app.posX, app.posY, app.width, app.height);
            MainScreen.drawFrameImage(graphics, ThemeLoader.dialogFrameImage, posX, posY, width, inputHeight);
            inputField.paint(graphics, first);
        }
        app.drawSoftKeys(graphics, okLabel, clearLabel);
    }

    /**
     * Blocks the calling thread until key -6 or a tap wakes it. The key handler must therefore run
     * on another thread. A new field is built on every call.
     */
    public final String ask(String title, String initial)
    {
        this.inputField = new TextField(this, title);
        inputField.setText(initial);

        try
        {
            synchronized (this)
            {
                app.pushOverlay(this);
                this.wait();
            }
        }
        catch (Exception e)
        {
        }

        // A failed or interrupted wait is swallowed, so the current field text is returned either
        // way.
        return this.inputField.getText();
    }

    protected final boolean onKeyPressed(int keyCode)
    {
        // Keys the field consumes do not close the dialog; every other key is reported as handled,
        // so no key passes beyond the dialog.
        if (inputField.onKeyPressed(keyCode))
        {
            return true;
        }
        if (keyCode == -6)
        {
            app.popOverlay(this);
            synchronized (this)
            {
                notify();
            }
        }
        return true;
    }

    protected final void onPointerReleased(int x, int y)
    {
        app.popOverlay(this);
        synchronized (this)
        {
            notify();
        }
    }
}
