/*
 * One-line bold label item with no editing; the select keys or a pointer release call onSelect, an
 * empty hook here which subclasses can override.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Item
{
    private String text = "";

    public TextLabel(BaseScreen parent, String text)
    {
        super(parent);
        this.text = text.toString();
    }

    protected final void layout(int width, int availableHeight)
    {
        synchronized (lock) {
            this.width = width;
            // At least 20 pixels: font height 14 gives 20, 18 gives 22.
            int height = MainScreen.boldFont.getHeight() > 16 ? MainScreen.boldFont.getHeight() + 4 : 20;
            this.height = height;
            dirty = true;
        }
    }

    protected final void paint(Graphics g, boolean isSelected)
    {
        if (!dirty) {
            return;
        }

        g.setColor(ThemeLoader.textLabelColor);
        g.setFont(MainScreen.boldFont);

        synchronized (lock) {
            // Drawn 4 pixels in with its baseline 2 pixels above the bottom, under the same lock
            // as layout.
            g.drawString(text, posX+4, posY + height - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    protected void onSelect() {

    }

    protected final boolean onKeyPressed(int keyCode)
    {

        if ((keyHandler != null) && (keyHandler.handleKey(keyCode)))
        {
            return true;
        }
        // Only -5, -42 and KEY_NUM5 trigger onSelect, after keyHandler has had the key.
        if ((!(keyCode == -5) && (!(keyCode == -42)) && (!(keyCode == Canvas.KEY_NUM5))))
            return false;
        onSelect();
        return true;
    }

    protected final boolean onKeyReleased(int keyCode) {
        return false;
    }

    protected final void onPointerReleased(int x, int y) {
        onSelect();
    }
}
