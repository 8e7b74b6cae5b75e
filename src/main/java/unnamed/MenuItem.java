/*
 * Menu entry that knows its parent item and may carry child entries; the inherited visible flag
 * decides whether a popup lists it.
 */
package unnamed;

import java.util.Vector;

public final class MenuItem extends IconTextItem
{
    private Vector subItems;
    private Item parent;

    public MenuItem(Item parent, String label)
    {
        super(label, null);

        this.parent = parent;
        this.text = label;
    }

    public final Item getParent()
    {
        return this.parent;
    }

    public final void addSubItem(MenuItem item)
    {
        // Stays null until the first child is added; popups treat null as a leaf.
        if (this.subItems == null)
        {
            this.subItems = new Vector();
        }

        this.subItems.addElement(item);
    }

    public final Vector getSubItems()
    {
        return this.subItems;
    }

    public final void setShown(boolean shown)
    {
        this.visible = shown;
    }
}
