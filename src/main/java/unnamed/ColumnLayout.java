/*
 * Stacks a panel's items in one vertical column. setSize fixes the owner's size, lays out every
 * item inside the view width and height less the margins, then sums the item heights into the
 * owner's contentHeight. setLocation then places the items top to bottom from the given point,
 * with the gap after each one.
 */
package unnamed;

public final class ColumnLayout extends PanelLayout {

    private int gap;

    public ColumnLayout() {
        // The default gap between items is 2 pixels.
        this(2);
    }

    public ColumnLayout(int gap) {
        this.gap = gap;
    }

    protected final void setOwner(ItemPanel owner) {
        this.owner = owner;
    }

    public final void setSize(int width, int height) {
        // A fixedWidth or fixedHeight other than -1 replaces the given width or height.
        owner.width = (owner.fixedWidth == -1) ? width : owner.fixedWidth;
        owner.height = (owner.fixedHeight == -1) ? height : owner.fixedHeight;

        owner.viewWidth = owner.width;
        if (owner.scrollBarShown) {
            // When the owner shows its scroll bar, 4 pixels are held back from the item width.
            owner.viewWidth -= 4;
        }

        width = owner.viewWidth;
        height = owner.height;

        for (int i = 0; i < owner.items.size(); i++) {
            ((Item) owner.items.elementAt(i)).layout(width - 2 * owner.marginX, height - 2 * owner.marginY);
        }

        computeHeight();
    }

    public final void measureContent() {
        computeHeight();
    }

    private void computeHeight() {
        // The content height is both vertical margins plus every item height, with gaps only
        // between items. Three items of 20 with gap 2 and marginY 5 give 10 + 60 + 4 = 74. With no
        // items it is just the margins.
        owner.contentHeight = 2 * owner.marginY;

        for (int i = 0; i < owner.items.size(); i++) {
            owner.contentHeight += ((Item) owner.items.elementAt(i)).height;

            if (i < owner.items.size() - 1) {
                owner.contentHeight += gap;
            }
        }
    }

    public final void setLocation(int x, int y) {
        Item item;
        // No margin is added here, so callers pass a start point that already includes it; y moves
        // down by each item's height plus the gap.
        for (int i = 0; i < owner.items.size(); i++) {
            item = (Item) owner.items.elementAt(i);
            item.setPosition(x, y);
            y += item.height + gap;
        }
    }
}
