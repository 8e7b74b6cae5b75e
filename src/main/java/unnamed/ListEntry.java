package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a ListBox or an ItemList. On an ItemList row, groupIndex is its group's index.
 */
public abstract class ListEntry
{
    public boolean visible = true;
    public int groupIndex;

    public abstract void paint(Graphics g, int x, int y);

    public abstract int getPreferredHeight();
}
