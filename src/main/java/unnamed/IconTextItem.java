/*
 * List row that paints an optional icon and then its text in the bold font, with every row sharing
 * one static row height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconTextItem extends ListEntry
{
    public String text;
    public Image icon;
    /**
     * -1 means paint with the theme's icon text color.
     */
    protected int color = -1;

    /**
     * Written only by getPreferredHeight; until that runs, paint places everything against a
     * height of 0.
     */
    private static int rowHeight;

    public IconTextItem(String text, Image icon) {
        this.text = text;
        this.icon = icon;
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(this.color ==-1? ThemeLoader.iconTextColor : this.color);
        g.setFont(MainScreen.boldFont);

        if (this.icon != null)
        {
            g.drawImage(this.icon, x + 4, y + rowHeight/2, Graphics.LEFT | Graphics.VCENTER);
            g.drawString(this.text, x + this.icon.getWidth() + 8, y + rowHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
        }
        else
        {
            g.drawString(this.text, x + 4, y + rowHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    public final int getPreferredHeight() {
        // Bold font height plus 4, but at least 18: a 12-pixel font gives 18, a 20-pixel font
        // gives 24.
        rowHeight = (MainScreen.boldFont.getHeight() + 4) > 18?
            (MainScreen.boldFont.getHeight() + 4) : 18;
        return rowHeight;
    }

    public String toString() {
        return text;
    }
}
