/*
 * Base for full-screen items: it paints their background from the theme. When
 * ThemeLoader.backgroundImage is set, the image is centred on the item. Otherwise the item's
 * bounds are filled with ThemeLoader.backgroundColor. The paint, child-paint, selection and layout
 * hooks do nothing here, so subclasses override the ones they need.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends Item
{
    protected Image backgroundImage = null;
    protected boolean scrollBarShown = true;
    protected boolean tabChanged;

    BaseScreen()
    {
    }

    protected BaseScreen(BaseScreen parent)
    {
        super(parent);
    }

    protected void paintBackground(Graphics graphics)
    {
        if (ThemeLoader.backgroundImage != null)
        {
            // The image's centre is anchored on the item's midpoint, so for a 240x320 item at
            // (0,0) it is centred at (120,160).
            graphics.drawImage(ThemeLoader.backgroundImage, posX + (width / 2), posY + (height / 2), Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        graphics.setColor(ThemeLoader.backgroundColor);
        graphics.fillRect(posX, posY, width, height);
    }

    /**
     * Both arguments are ignored; the only effect is that scrollBarShown becomes false.
     */
    public final void hideScrollBar(boolean dirty, boolean geomChanged)
    {
        scrollBarShown = false;
    }

    protected void paint(Graphics graphics, boolean paintChildren)
    {
    }

    protected void paintChild(Graphics graphics, Item widget)
    {
    }

    public void onSelect(int index)
    {
    }

    protected void onLayout()
    {
    }

    protected void layout(int width, int height)
    {
    }
}
