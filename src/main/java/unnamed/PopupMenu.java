/*
 * Overlay list of menu entries, where each nesting level is narrowed and shifted right by 10
 * pixels. show lists the visible entries and pushes the popup as an overlay; choosing an entry
 * with children opens a child popup anchored at that row, while choosing a leaf closes the menu
 * and queues the entry on one shared dispatch thread. Each popup keeps its open child, so dismiss
 * pops the deepest level first and works outward.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PopupMenu extends ListBox
{
    private Vector items;
    private int indent = 0;
    private int maxTop = -1;
    private PopupMenu subMenu;

    private static final String cancelLabel;
    private static final String selectLabel;

    /**
     * Created once with the class and shared by every popup.
     */
    private static DispatchThread commandDispatcher;

    static {
        cancelLabel = Labels.get("shGUICmdCancel");
        selectLabel = Labels.get("shGUICmdSelect");
        commandDispatcher = new DispatchThread();
    }

    PopupMenu(BaseScreen parent) {
        super(parent);
        marginY = 4;
        marginX = 4;
    }

    protected final void setActive(boolean active) {
        super.setActive(active);

        if(active)
        {
            // Forget any earlier child on each activation, so dismiss only reaches children opened
            // since.
            subMenu = null;
        }
    }

    protected final void layout(int width, int height) {
        // Each level takes 10 pixels off: level 2 in a 240-pixel area gets 220.
        this.width = width - indent*10;
        this.height = height;
        updateLayout();
        super.layout(this.width, this.height);
    }

    protected final void setPosition(int x, int y) {
        super.setPosition(x, y);

        // If the content would end above bottomLimit, the popup moves down to end there and
        // shrinks to its content: limit 300, content 80 and y 100 give y 220.
        if ((bottomLimit - contentHeight) > y)
        {
            y = bottomLimit - contentHeight;
            height = contentHeight;

            // A child popup is capped at its parent row's top, so y 220 with maxTop 150 becomes
            // 150; -1 means no cap.
            if( y > maxTop && maxTop != -1)
            {
                y = maxTop;
            }
        }

        super.setPosition(x+10*indent, y);
    }

    protected final void updateLayout() {
        int newWidth = 0;

        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = (MenuItem)items.elementAt(i);

            if (newWidth < MainScreen.boldFont.stringWidth(item.text))
            {
                newWidth = MainScreen.boldFont.stringWidth(item.text);
            }
        }

        // Pad the widest label by three margins plus 18: a 60-pixel label with margin 4 gives 90.
        newWidth += 3*marginX + 15 + 3;

        // Raise to three quarters of the width less 6 per level: 200 wide at level 0 lifts 90 to
        // 150.
        if (newWidth < ((3*width/4) - indent*6))
        {
            newWidth = (3*width/4) - indent*6;
        }

        if (newWidth < width)
        {
            width = newWidth;
        }

        super.updateLayout();

        if(innerWidth < width)
        {
            innerWidth -= 5;
        }
    }

    protected final void updateScrollBar() {
        scrollBar.setGeometry(posX + innerWidth, posY + 2, height - 6, height,
            contentHeight, scrollOffset);
    }

    protected final void show(Vector items, int indent, int maxTop) {
        this.indent = indent;
        this.maxTop = maxTop;
        this.items = items;

        // Hidden entries are left out of the list but stay in items, so updateLayout still sizes
        // the width by their labels.
        clear(false);

        for(int i = 0; i < items.size(); ++i)
        {
            MenuItem item = (MenuItem)items.elementAt(i);

            if (item.visible)
            {
                append(item, false);
            }
        }

        Item.app.pushOverlay(this);
    }

    private void chooseCurrent() {
        MenuItem item = (MenuItem)super.getItem(currentIndex);
        Vector subItems = item.getSubItems(); 

        if (subItems != null)
        {
            subMenu = new PopupMenu(Item.app);
            // The child's maxTop is the chosen row's top: posY 40, marginY 4, scroll 0 and index 2
            // with 18-pixel rows give 80.
            subMenu.show(subItems, this.indent + 1,
                this.posY + this.marginY + this.scrollOffset + this.currentIndex * this.itemHeight);
        }
        else
        {
            MainScreen.closeMenu();
            PopupMenu.submitCommand(item);
        }
    }

    protected final boolean onKeyPressed(int key) {
        // Every key is consumed: -7 closes the whole menu, -3 closes only this level and its
        // children, -6, -42 and -5 choose the entry, -4 opens children but ignores leaves, and
        // other keys go to the list's own handling.
        switch (key)
        {
            case -7:
                MainScreen.closeMenu();
                return true;

            case -4:
                MenuItem item = (MenuItem)super.getItem(currentIndex);

                if (item.getSubItems() != null)
                {
                    this.chooseCurrent();
                }

                return true;

            case -6:
            case -42:
            case -5:
                this.chooseCurrent();
                return true;

            case -3:
                this.dismiss();
                return true;

            default:
                super.onKeyPressed(key);
                return true;
        }
    }

    protected final void onPointerReleased(int x, int y) {
        if ((y < this.posY || y > this.posY + this.height)
            || (x < this.posX || x > this.posX + this.width))
        {
            this.dismiss();
            return;
        }

        // A tap selects the row through the list and then acts on it; releasing a drag this popup
        // owns is only passed to the list.
        if (MainScreen.dragOwner != this)
        {
            super.onPointerReleased(x, y);
            chooseCurrent();
        }
        else
        {
            super.onPointerReleased(x, y);
        }
    }

    protected final void paintBackground(Graphics g) {
        MainScreen.drawFrameImage(g, ThemeLoader.popupFrame,
            this.posX, this.posY, this.width, this.height);
    }

    protected final void paint(Graphics g, boolean paintScrollbar) {
        int y;
        MenuItem item;

        super.paint(g, paintScrollbar);

        g.setFont(MainScreen.boldFont);

        y = this.posY + this.marginY + this.scrollOffset;

        for (int i = 0; i < this.entries.size(); i++)
        {
            item = (MenuItem)entries.elementAt(i);

            // Only rows between posY and bottomLimit get the '>' marker that flags children.
            if (y > this.bottomLimit)
            {
                break;
            }

            if ((y + this.itemHeight) >= this.posY)
            {
                if (item.getSubItems() != null)
                {
                    g.drawString(">", this.posX + this.innerWidth - 2*this.marginX,
                        y + this.itemHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }

            y += this.itemHeight;
        }

        Item.app.drawSoftKeys(g, selectLabel, cancelLabel);
    }

    public final void dismiss() {
        if (this.subMenu != null)
        {
            this.subMenu.dismiss();
            this.subMenu = null;
        }

        Item.app.popOverlay(this);
    }

    public static synchronized void submitCommand(MenuItem item) {
        commandDispatcher.submit(item);
    }
}
