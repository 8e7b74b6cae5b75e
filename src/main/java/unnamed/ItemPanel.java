package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable container panel that holds a list of Item items
 * within a single PanelLayout.
 */
public class ItemPanel extends BaseScreen implements Scrollable {
    /**
	 * Holds all items in this panel.
	 */
    Vector items = new Vector();

    /**
	 * The total height in pixels of the list contents. If the total height is
	 * smaller than the height of the visible area, this field is ignored.
	 */
    protected int contentHeight;

    /**
	 * The width we have for rendering items. This is the full width, minus
	 * borders, and minus the width for the scrollbar if needed.
	 */
    protected int viewWidth;

    /**
	 * How many pixels to shift the whole list downwards. This cannot be
	 * positive, because we do not want area above the first item.
	 */
    private int scrollOffset = 0;

    private int lastScrollOffset = 0;

    /**
	 * The currently focused item, if any. It is highlighted with a frame
	 * when drawing the list.
	 */
    private Item focusedItem;

    /**
	 * Target for the scrolling view. We only display a part of it, and it
	 * is moved around under this panel.
	 */
    private PanelLayout itemLayout;

    /**
     * Drawn at the right edge of the item area, at posX + viewWidth, and kept in step with
     * scrollOffset by every scroll path.
     */
    private ScrollBar scrollBar = new ScrollBar(this);

    // Temporary variables to speed up rendering.
    private int savedClipX, savedClipY, savedClipWidth, savedClipHeight;

    // The value of the bottom edge of the visible area.
    private int clipBottom;

    /**
     * Press point for drag detection: a drag must move more than MainScreen.dragThreshold from it
     * on either axis before the view starts scrolling.
     */
    private int pressX;

    private int pressY;

    /**
	 * Creates a ItemPanel 
	 * containing a scrollable panel with target.
	 * 
	 * @param parent the parent screen this scroller belongs to
	 * @param target the scroll target containing the items
	 */
    public ItemPanel(BaseScreen parent, PanelLayout target) {
        super(parent);
        this.itemLayout = target;
        // The target is told its owner before any layout or positioning reaches it.
        itemLayout.setOwner(this);
    }

    /**
	 * Sets the size of this panel.
	 */
    protected final void layout(int width, int height) {
        // The first layout only sets dirty afterwards, so onContentChanged runs on later layouts
        // only.
        synchronized (lock) {
            itemLayout.setSize(width, height);
            if (dirty) {
                onContentChanged();
            }
            updateScrollBar();
            dirty = true;
        }
    }

    /**
	 * Sets the position of this panel.
	 */
    protected void setPosition(int x, int y) {
        // Before the first layout (dirty still false) only the base position is stored; the target
        // and scroll bar follow once laid out.
        synchronized (lock) {
            super.setPosition(x, y);
            if (dirty) {
                itemLayout.setLocation(x + marginX, y + marginY + scrollOffset);
                updateScrollBar();
            }
        }
    }

    protected final void setAttached(boolean attached) {
        // Attachment is mirrored to every item, and content is refreshed on attach.
        super.setAttached(attached);
        for (int i = 0; i < items.size(); i++) {
            ((Item) items.elementAt(i)).setAttached(attached);
        }
        if (attached) {
            onContentChanged();
        }
    }

    protected void setActive(boolean active) {
        // Only the focused child mirrors the panel's active state; other items stay inactive.
        super.setActive(active);
        if (focusedItem != null) {
            focusedItem.setActive(active);
        }
    }

    protected final void onLayout() {
        synchronized (lock) {
            // The target is placed before adjustScroll, which measures the focused item's posY
            // against this panel; if the offset changed, it is placed again.
            itemLayout.measureContent();
            itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
            if (adjustScroll()) {
                itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
            }
            updateScrollBar();
        }
    }

    /**
     * Hook with no default action; called on re-layout and on attach.
     */
    protected void onContentChanged() {
    }

    /**
	 * Checks if the currently selected item is within the visible area. If
	 * not, the content is scrolled to show it.
	 * 
	 * @return Returns true if the scroll was changed, false otherwise.
	 */
    private boolean adjustScroll() {
        // Visible band is posY + marginY to posY + height - marginY; the item is compared with
        // that band and moved the least needed to show it.
        if (focusedItem == null) {
            return false;
        }
        // The item covers the whole visible area.
        if (focusedItem.posY < posY + marginY && focusedItem.posY + focusedItem.height > posY + height - marginY) {
            return false;
        }
        boolean changed = false;
        if (focusedItem.posY + focusedItem.height > posY + height - marginY) {
            // Compared with the full height, not the band inside the margins.
            if (focusedItem.height > height) {
                // Showing only part of an item. Move to top.
                scrollOffset -= focusedItem.posY - (posY + marginY);
            } else {
                // Move enough to show as much as possible form the element. Focused element will become last partially visible
                // element.
                scrollOffset -= focusedItem.posY + focusedItem.height - posY - height + marginY;
            }
            changed = true;
        } else if (focusedItem.posY < posY + marginY) {
            if (focusedItem.height > height) {
                // Showing only part of an item. Move to bottom.
                scrollOffset += posY + height - (focusedItem.posY + focusedItem.height) - marginY;
            } else {
                // New element is on top edge of visible area.
                scrollOffset += posY - focusedItem.posY + marginY;
            }
            changed = true;
        }
        // If scrollOffset+height is under the boundary of the visible area, use the boundary instead:
        if (scrollOffset + contentHeight < height) {
            // With contentHeight below height this gives a positive offset, which the next check
            // resets to 0, so short content stays at the top.
            scrollOffset = height - contentHeight;
            changed = true;
        }
        // If the scroll offset could put area above the first element, use zero.
        if (scrollOffset > 0) {
            scrollOffset = 0;
            changed = true;
        }
        // Update the scroll bar in and out of the if-clause. This aligns
        // the scroll bar when we scroll out at both ends of the list.
        scrollBar.setOffset(scrollOffset);
        // Callers must move itemLayout when this returns true; the scroll bar has already been
        // updated here.
        return changed;
    }

    private int indexOfFocused() {
        // -1 when there is no focus or the focused item is not in items.
        return items.indexOf(focusedItem);
    }

    protected final void flushCommands() {
        // The focused child's commands are flushed before this panel's own.
        if (focusedItem != null) {
            focusedItem.flushCommands();
        }
        super.flushCommands();
    }

    /**
     * Item may be null. Active state changes only while the panel is active; this does not scroll,
     * so callers follow it with adjustScroll.
     */
    private void setFocusedItem(Item item) {
        if (focusedItem != null && active) {
            focusedItem.setActive(false);
        }
        focusedItem = item;
        if (item != null && active) {
            focusedItem.setActive(true);
        }
    }

    private void updateScrollBar() {
        // Nothing is updated while contentHeight is 0.
        if (contentHeight != 0) {
            scrollBar.setGeometry(posX + viewWidth, posY, // x,y
                    height, height, // scrollBarLength, (of bar with the scroller)
                    contentHeight, scrollOffset);
        }
    }

    /** Scrolls the content by the given amount while this panel holds the pointer. */
    public final void scrollBy(int d) {
        // Only listen to wheel if we have modality.
        if (MainScreen.dragOwner != this) {
            return;
        }
        synchronized (lock) {
            // Range is height - contentHeight to 0. Example: height 100, content 300, offset -190
            // with d -30 gives -220, clamped to -200.
            scrollOffset += d;
            if (scrollOffset + contentHeight < height) {
                scrollOffset = height - contentHeight;
            }
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            scrollBar.setOffset(scrollOffset);
            itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
        }
        repaintIfAttached();
    }

    protected void paint(Graphics g, boolean onTop) {
        synchronized (lock) {
            // Nothing is drawn before the first layout.
            if (!dirty) {
                return;
            }
            g.clipRect(posX, posY, width, height);
            paintBackground(g);
            if (scrollBarShown) {
                scrollBar.paint(g);
            }
            // If this panel is active, draw the focus frame around the focused item.
            if (active && focusedItem != null && focusedItem.selectable && !(focusedItem instanceof BaseScreen)) {
                MainScreen.drawFrame(g, focusedItem.posX, focusedItem.posY, focusedItem.width, focusedItem.height);
            }
            // Items are clipped to the area left of the scroll bar.
            g.clipRect(posX + marginX, posY, viewWidth, height);
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipWidth = g.getClipWidth();
            savedClipHeight = g.getClipHeight();
            clipBottom = savedClipY + savedClipHeight;
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                int y2 = item.posY + item.height;
                if (y2 > savedClipY && item.posY < clipBottom) {
                    // Each item starts from the same clip, since an item's paint may change it.
                    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    item.paint(g, true);
                }
                // No point to paint items below clip area
                if (item.posY > clipBottom) {
                    break;
                }
            }
            // Drawn after the items so it stays on top of them.
            Item.app.drawBottomArea(g, false);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /**
	 * Paints one component in the list panel, searching nested panels for
	 * it. Other components are not painted.
	 */
    protected final void paintChild(Graphics g, Item comp) {
        if (!attached) {
            return;
        }
        synchronized (lock) {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipWidth = g.getClipWidth();
            savedClipHeight = g.getClipHeight();
            g.clipRect(posX + marginX, posY + marginY, viewWidth - 2 * marginX, height - 2 * marginY);
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                if (comp == item) {
                    comp.paint(g, false);
                    break;
                } else if (item instanceof BaseScreen) {
                    ((BaseScreen) item).paintChild(g, comp);
                }
            }
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    /**
     * Precondition: focusedItem is not null; onKeyPressed checks it.
     */
    private boolean focusNext() {
        // First, check if we are showing only top part of the
        // focused item. If so, scroll the bottom part of
        // it to visible area first.
        if (focusedItem.posY + focusedItem.height > posY + height - marginY) {
            // A focused item taller than the view is revealed 20 px per key press before focus
            // moves on.
            scrollOffset -= 20;
            // Do not scroll past the end of the content.
            if (scrollOffset + contentHeight < height) {
                scrollOffset = height - contentHeight;
            }
            scrollBar.setOffset(scrollOffset);
            itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
        } else {
            // Otherwise move the focus to the next selectable item.
            int i = indexOfFocused() + 1;
            if (i >= items.size()) {
                // At the end of the list the key is not consumed, so it can be handled elsewhere.
                return false;
            }
            Item newFocusedItem = (Item) items.elementAt(i);
            if (!newFocusedItem.selectable) {
                // Skip items that cannot be selected.
                Item tmp = focusedItem;
                focusedItem = newFocusedItem;
                focusNext();
                if (!focusedItem.selectable) {
                    // No selectable item was found: focus is restored, yet the key counts as
                    // handled.
                    focusedItem = tmp;
                    return true;
                }
                newFocusedItem = focusedItem;
                focusedItem = tmp;
            }
            // We have a new focus item, so select it and scroll
            // view to it if needed
            setFocusedItem(newFocusedItem);
            if (adjustScroll()) {
                itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
            }
        }
        repaintIfAttached();
        return true;
    }

    private boolean focusPrevious() {
        if (focusedItem.posY < posY + marginY) {
            // The mirror of focusNext: a focused item cut at the top is revealed 20 px at a time.
            scrollOffset += 20;
            // If the scroll offset could put area above the first element, use zero.
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            scrollBar.setOffset(scrollOffset);
            itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
        } else {
            // Check that we have something to select before entering
            int i = indexOfFocused();
            if (i == 0) {
                return false;
            }
            Item newFocusedItem = (Item) items.elementAt(i - 1);
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            // Select new item
            if (!newFocusedItem.selectable) {
                // Same recursive skip as in focusNext, searching backwards.
                Item tmp = focusedItem;
                focusedItem = newFocusedItem;
                focusPrevious();
                if (!focusedItem.selectable) {
                    focusedItem = tmp;
                    return true;
                }
                newFocusedItem = focusedItem;
                focusedItem = tmp;
            }
            setFocusedItem(newFocusedItem);
            if (adjustScroll()) {
                itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
            }
        }
        repaintIfAttached();
        return true;
    }

    /**
	 * Handles D-pad keypresses. Up and down selects an item in the list.
	 */
    protected final boolean onKeyPressed(int keyCode) {
        // Order: the focused child gets the key first, then keyHandler, then list navigation.
        if (!active) {
            return false;
        }
        // If we have a focused component, pass the event to it.
        if ((focusedItem != null) && (focusedItem.onKeyPressed(keyCode))) {
            return true;
        }
        if (keyHandler != null && keyHandler.handleKey(keyCode)) {
            return true;
        }
        switch(keyCode) {
            case -1:
            case -38:
                // Focus previous item.
                if (focusedItem == null) {
                    return false;
                }
                return focusPrevious();

            case -2:
            case -39:
                // Focus next item.
                if (focusedItem == null) {
                    return false;
                }
                return focusNext();
        }
        return false;
    }

    protected final boolean onKeyReleased(int keyCode) {
        if (!active) {
            return false;
        }
        // If we have a focused component, pass the event to it.
        if ((focusedItem != null) && (focusedItem.onKeyReleased(keyCode))) {
            return true;
        }
        return false;
    }

    /**
	 * If the given item could be on display on given coordinates, return it,
	 * otherwise return null.
	 */
    private Item itemAt(int x, int y) {
        // Strict comparisons: a point on an item's edge pixel misses it. The first match in list
        // order wins.
        Item item = null;
        for (int i = 0; i < items.size(); i++) {
            item = (Item) items.elementAt(i);
            if ((item.posX < x) && (item.posX + item.width > x) && (item.posY < y) && (item.posY + item.height > y)) {
                break;
            }
            item = null;
        }
        return item;
    }

    /** Handles pointer presses. */
    public final void onPointerPressed(int x, int y) {
        // Release any modality held by a scroll bar.
        MainScreen.dragOwner = null;
        pressX = x;
        pressY = y;
        // A Scrollable focused item under the pointer keeps all pointer events inside its area.
        if (focusedItem != null && focusedItem instanceof Scrollable && focusedItem.posX < x && focusedItem.posX +
                focusedItem.width > x && focusedItem.posY < y && focusedItem.posY + focusedItem.height > y) {
            // This item take the scrolling control until we escape the area.
            focusedItem.onPointerPressed(x, y);
            return;
        }
        Item item = itemAt(x, y);
        if (item == null) {
            return;
        }
        // A Scrollable item gets focus before the press is forwarded. A press on any other item
        // starts a scroll bar drag, and focus changes only on release.
        if (item instanceof Scrollable) {
            // Focus and forward the event there.
            setFocusedItem(item);
            if (adjustScroll()) {
                itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
            }
            item.onPointerPressed(x, y);
            parent.repaintIfAttached();
        } else {
            // Otherwise start scrolling with the scroll bar.
            scrollBar.press(y);
        }
    }

    /**
     * The focused item gets the release if it is under the pointer and is either Scrollable or no
     * drag holds modality.
     */
    public final void onPointerReleased(int x, int y) {
        // If we have an item scrolling, let him handle the
        // release event.
        if (focusedItem != null && focusedItem.posX < x && focusedItem.posX + focusedItem.width > x && focusedItem.posY < y &&
                focusedItem.posY + focusedItem.height > y && (focusedItem instanceof Scrollable || MainScreen.dragOwner ==
                null)) {
            focusedItem.onPointerReleased(x, y);
            return;
        }
        if (MainScreen.dragOwner == this) {
            // We are handling scrollbar release no matter what it had ended up on.
            scrollBar.release();
            // We don't change selection since we were scrolling.
            return;
        }
        // Try to focus a suitable item at the pointer coordinates.
        Item item = itemAt(x, y);
        // A release over empty space or an unselectable item changes nothing.
        if ((item == null) || (!item.selectable)) {
            return;
        }
        setFocusedItem(item);
        if (adjustScroll()) {
            itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
        }
        repaintIfAttached();
    }

    public final void onPointerDragged(int x, int y) {
        // If we have an item scrolling, let him handle the event.
        if (focusedItem != null && focusedItem instanceof Scrollable && focusedItem.posX < x && focusedItem.posX +
                focusedItem.width > x && focusedItem.posY < y && focusedItem.posY + focusedItem.height > y) {
            focusedItem.onPointerDragged(x, y);
            return;
        }
        // No scrolling when the content fits.
        if (contentHeight > height) {
            // Example: dragThreshold 10, press at y 50: y 61 starts a drag, y 60 does not. Once
            // modal, every drag goes to the scroll bar.
            if (MainScreen.dragOwner == this || (x - pressX > MainScreen.dragThreshold) || (x - pressX < -MainScreen.dragThreshold) || (y -
                    pressY > MainScreen.dragThreshold) || (y - pressY < -MainScreen.dragThreshold)) {
                // Hold the view level scrollbar if you think you want to use it.
                MainScreen.dragOwner = this;
                scrollBar.drag(y);
            }
        }
    }

    public final void setFixedHeight(int x, int y) {
        synchronized (lock) {
            // Nothing changes if fixedWidth is already -1 and y equals fixedHeight.
            if (-1 == fixedWidth) {
                if (y == fixedHeight) {
                    return;
                }
            }
            fixedWidth = -1;
            fixedHeight = y;
            if (dirty) {
                itemLayout.setSize(width, height);
                itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
                updateScrollBar();
            }
        }
        if (dirty) {
            parent.onLayout();
            repaintIfAttached();
        }
    }

    public final void scrollToEnd() {
        synchronized (lock) {
            scrollOffset = height - contentHeight;
            // If scrollOffset+height is under the boundary of the visible area, use the boundary instead:
            if (scrollOffset + contentHeight < height) {
                scrollOffset = height - contentHeight;
            }
            // If the scroll offset could put area above the first element, use zero.
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
            updateScrollBar();
        }
        repaintIfAttached();
    }

    /**
	 * Returns the vector of items in this panel. These widgets can be
	 * modified directly.
	 */
    public final Vector getItems() {
        // The live vector is returned; changes through it skip the layout, attach and focus
        // handling of addItem and removeItemAt.
        return items;
    }

    /**
	 * Adds an item to the end of the list. The new item gets the focus if
	 * no selectable item has it.
	 */
    public final void addItem(Item component) {
        synchronized (lock) {
            items.addElement(component);
            if (dirty) {
                // Before the first layout new items are only stored; they are sized to the area
                // inside the margins once dirty is set.
                component.layout(viewWidth - 2 * marginX, height - 2 * marginY);
                if (attached) {
                    component.setAttached(true);
                }
                itemLayout.measureContent();
                itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
            }
            // Focus moves to the new item when nothing selectable holds it, even if the new item
            // is not selectable.
            if (items.size() == 1 || focusedItem == null || !focusedItem.selectable) {
                // Try to put the focus on the new item if currently there's no focus.
                setFocusedItem(component);
                // Adjust scrolling if needed.
                if (adjustScroll()) {
                    itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
                }
            }
            if (dirty) {
                updateScrollBar();
            }
        }
        repaintIfAttached();
    }

    /** Removes the given component in this panel. */
    public final void removeItem(Item component) {
        int index = items.indexOf(component);
        // A component not in the list is ignored.
        if (index != -1) {
            removeItemAt(index);
        }
    }

    /** Removes the item in given position at this panel. */
    public final void removeItemAt(int index) {
        synchronized (lock) {
            // index must be valid; elementAt throws ArrayIndexOutOfBoundsException otherwise.
            Item oldItem = (Item) items.elementAt(index);
            // Read before removal, while the old indices still hold.
            int prevFocusedIndex = indexOfFocused();
            oldItem.setActive(false);
            oldItem.setAttached(false);
            items.removeElementAt(index);
            itemLayout.measureContent();
            if (items.size() == 0) {
                // This was the last item.
                setFocusedItem(null);
            } else {
                if (dirty) {
                    itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
                }
                int itemCount = items.size();
                int newFocusIndex = prevFocusedIndex;
                // Removing an item before the focus shifts indices down by one, so the search
                // starts at the focused item's new index. Example: A B C with focus on C, remove
                // C: the search starts at 1, B. If the focused item itself was removed mid-list,
                // the next item takes focus only if selectable.
                if ((index < newFocusIndex) || (newFocusIndex == itemCount)) {
                    // An item before the focus or the last item was removed:
                    // search backwards for a selectable item.
                    while (--newFocusIndex >= 0 && !((Item) items.elementAt(newFocusIndex)).selectable) {
                    }
                }
                if (newFocusIndex >= 0 && ((Item) items.elementAt(newFocusIndex)).selectable) {
                    setFocusedItem((Item) items.elementAt(newFocusIndex));
                    if (dirty) {
                        if (adjustScroll()) {
                            itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
                        }
                    }
                } else {
                    setFocusedItem(null);
                }
            }
            updateScrollBar();
            // The screen is refreshed when no focus remains.
            if (focusedItem == null) {
                Item.refreshCommands();
            }
        }
        repaintIfAttached();
    }

    public final boolean isEnabled() {
        return active;
    }

    public final void selectItem(Item component) {
        // The component is not checked against items.
        setFocusedItem(component);
        if (adjustScroll()) {
            itemLayout.setLocation(posX + marginX, posY + marginY + scrollOffset);
        }
        if (active) {
            repaintIfAttached();
        }
    }

    public final int getItemCount() {
        return items.size();
    }
}
