package unnamed;

import javax.microedition.lcdui.Graphics;

public class StyledLabel extends IconTextItem
{
    public int fontStyle;
    public int alignment;
    boolean selected = false;
    int lineGap;

    public StyledLabel(String label)
    {
        super(label, null);
    }

    public final void paint(Graphics graphics, int width, int height)
    {
        // Icon and colour are reset from the theme on every paint, so values set elsewhere are
        // overridden before drawing.
        icon = selected ? ThemeLoader.selectedItemIcon : ThemeLoader.itemIcon;
        if (color != ThemeLoader.itemTextColor)
        {
            color = ThemeLoader.itemTextColor;
        }
        super.paint(graphics, width, height);
    }
}
