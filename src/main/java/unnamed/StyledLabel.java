/*
 * List entry whose icon and text colour are re-read from the theme at each paint: the
 * selected-item icon when open, the plain item icon otherwise, and ThemeLoader.itemTextColor as
 * the text colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class StyledLabel extends IconTextItem
{
    public int headerIndex;
    public int groupSize;
    boolean open = false;
    int visibleCount;

    public StyledLabel(String label)
    {
        super(label, null);
    }

    public final void paint(Graphics graphics, int x, int y)
    {
        icon = open ? ThemeLoader.selectedItemIcon : ThemeLoader.itemIcon;
        if (color != ThemeLoader.itemTextColor)
        {
            color = ThemeLoader.itemTextColor;
        }
        super.paint(graphics, x, y);
    }
}
