/*
 * A drop-down choice item. Closed, it draws an optional caption and the selected value in a frame.
 * Open, it also draws a list of rows under the header, with a scroll bar when the rows are taller
 * than the list. Keys and pointer move the selection. Confirming closes the list and passes the
 * selected index to the listener, while cancelling restores lastIndex, the selection saved when
 * the list was last opened or closed. Opening and closing change the item's height, so setExpanded
 * asks the parent panel to lay out again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListChoice extends Item
  implements Scrollable
{
  private static final String SELECT_LABEL = Labels.get("shGUICmdSelect");
  private static final String CANCEL_LABEL = Labels.get("shGUICmdCancel");
  private ScrollBar scroller;
  private String caption;
  private Vector items;
  /**
   * Index into items, or -1 when the list is empty.
   */
  private int selectedRow;
  private int listHeight;
  private int listTop;
  private int listWidth;
  /**
   * Vertical shift of the rows in pixels; scrollBy keeps it between listHeight - contentHeight and
   * 0.
   */
  private int scrollOffset;
  private int contentHeight;
  private int pressX;
  private int pressY;
  private boolean expanded;
  private int rowHeight;
  /**
   * Selection recorded by setExpanded; the cancel paths copy it back into selectedRow.
   */
  private int lastIndex;
  private int headerHeight;
  private IntCallback listener;
  
  /**
   * With no caption, no space is reserved above the value frame.
   */
  public ListChoice(ItemPanel parent)
  {
    super(parent);
    caption = null;
    scroller = new ScrollBar(this);
    selectedRow = -1;
    items = new Vector<>();
    expanded = false;
    listener = null;
  }
  
  public ListChoice(ItemPanel parent, String label)
  {
    super(parent);
    caption = null;
    scroller = new ScrollBar(this);
    selectedRow = -1;
    items = new Vector<>();
    expanded = false;
    listener = null;
    marginX = 5;
    marginY = 4;
    caption = label;
    this.label = label;
  }
  
  protected final void layout(int paramInt1, int paramInt2)
  {
    synchronized (lock)
    {
      width = paramInt1;
      layoutItems();
      dirty = true;
    }
  }
  
  /**
   * With a bold font height of 14 and marginY 4, rowHeight is 16 and the header is 30. If the
   * parent is 300 tall, the open list is ((270 / 2 - 8) / 16) * 16 + 12 = 124 pixels, capped at
   * the content height, which is 172 for 10 rows. The list therefore takes about half the space
   * below the header, rounded down to whole rows.
   */
  private void layoutItems()
  {
    rowHeight = (MainScreen.boldFont.getHeight() + 2);
    height = (MainScreen.boldFont.getHeight() + 8 + 2 * marginY);
    if (caption != null) {
      height += MainScreen.plainFont.getHeight();
    }
    headerHeight = height;
    if (expanded)
    {
      listHeight = ((parent.height - headerHeight) / 2 - 2 * marginY) / rowHeight * rowHeight + 2 * marginY + 4;
      contentHeight = (items.size() * rowHeight + 2 * marginY + 4);
      listHeight = (listHeight > contentHeight ? contentHeight : listHeight);
      
      height += listHeight;
      
      listWidth = (width - 8);
      // Leaves a 4-pixel strip for the scroll bar when the rows do not fit.
      if (contentHeight > listHeight) {
        listWidth -= 4;
      }
    }
  }
  
  protected final void setPosition(int paramInt1, int paramInt2)
  {
    synchronized (lock)
    {
      super.setPosition(paramInt1, paramInt2);
      // The list starts 4 pixels above the bottom of the header, so its frame overlaps the header
      // frame.
      listTop = (paramInt2 + headerHeight - 4);
    }
  }
  
  protected final void setActive(boolean paramBoolean)
  {
    super.setActive(paramBoolean);
    // Losing focus while open acts as a cancel: the old row is restored and the listener is not
    // called.
    if ((!paramBoolean) && (expanded))
    {
      selectedRow = lastIndex;
      setExpanded(false);
    }
  }
  
  // scrolls the open list so that the selected row is visible
  private void clampScroll()
  {
    // i + marginY is the top of the row area and j is the top of the selected row. With rowHeight
    // 16, listHeight 124, offset 0 and row 8, j is 132 below i and the row ends at 148, past the
    // limit of 120, so scrollOffset becomes -28.
    int i = posY + headerHeight - marginY;
    int j;
    if ((j = i + marginY + scrollOffset + selectedRow * rowHeight) < i + marginY) {
      scrollOffset += i + marginY - j;
    } else if (j + rowHeight > i + listHeight - marginY) {
      scrollOffset -= j + rowHeight - (i + listHeight - marginY);
    }
    // The scroll bar is updated only while it is shown.
    if ((expanded) && (contentHeight > listHeight)) {
      scroller.setOffset(scrollOffset);
    }
  }
  
  private void selectIndex(int paramInt)
  {
    if ((paramInt < 0) || (paramInt >= items.size())) {
      throw new RuntimeException("Index out of bounds.");
    }
    selectedRow = paramInt;
    clampScroll();
    repaintIfAttached();
  }
  
  private void notifyListener(int paramInt)
  {
    if (listener != null) {
      listener.accept(paramInt);
    }
  }
  
  private void setExpanded(boolean paramBoolean)
  {
    // An empty list cannot be opened.
    if ((paramBoolean) && (selectedRow == -1)) {
      return;
    }
    expanded = paramBoolean;
    layoutItems();
    lastIndex = selectedRow;
    if (paramBoolean) {
      clampScroll();
    }
    parent.onLayout();
    parent.repaintIfAttached();
  }
  
  /**
   * Acts only while this list owns the current drag. For content of 172 and a list of 124, the
   * offset is clamped to the range -48 to 0.
   */
  public final void scrollBy(int paramInt)
  {
    if (MainScreen.dragOwner != this) {
      return;
    }
    synchronized (lock)
    {
      scrollOffset += paramInt;
      if (scrollOffset > 0) {
        scrollOffset = 0;
      } else if (scrollOffset + contentHeight < listHeight) {
        scrollOffset = listHeight - contentHeight;
      }
      scroller.setOffset(scrollOffset);
    }
    repaintIfAttached();
  }
  
  protected final void paint(Graphics paramGraphics, boolean paramBoolean)
  {
    synchronized (lock)
    {
      // Draws nothing unless dirty is set.
      if (!dirty) {
        return;
      }
      int i = posY + 4;
      int j = headerHeight - 8;
      paramGraphics.clipRect(posX, posY, width, height);
      if (caption != null)
      {
        // The caption text is drawn only when the flag is true, but its height is always reserved.
        if (paramBoolean)
        {
          paramGraphics.setColor(ThemeLoader.labelColor);
          paramGraphics.setFont(MainScreen.plainFont);
          paramGraphics.drawString(caption, posX + 4, posY + 3, Graphics.TOP | Graphics.LEFT);
        }
        i += MainScreen.plainFont.getHeight();
        j -= MainScreen.plainFont.getHeight();
      }
      MainScreen.drawFrameImage(paramGraphics, ThemeLoader.fieldFrameImage, posX + 4, i, width - 8, j);
      paramGraphics.setFont(MainScreen.boldFont);
      paramGraphics.setColor(ThemeLoader.valueColor);
      if (selectedRow != -1) {
        paramGraphics.drawString(items.elementAt(selectedRow).toString(), posX + 4 + marginX, i + marginY, Graphics.TOP | Graphics.LEFT);
      }
      if (expanded)
      {
        MainScreen.drawFrameImage(paramGraphics, ThemeLoader.listFrameImage, posX + 4, listTop, width - 8, listHeight);
        if (contentHeight > listHeight)
        {
          scroller.setGeometry(posX + listWidth, listTop, listHeight - 2, listHeight, contentHeight, scrollOffset);
          scroller.paint(paramGraphics);
        }
        paramGraphics.setColor(ThemeLoader.listTextColor);
        // Clips to the inside of the list frame. The loop stops at the first row that starts below
        // the bottom margin.
        paramGraphics.clipRect(posX + 12, listTop + marginY, listWidth - 16, listHeight - 2 * marginY);
        int k = scrollOffset + listTop + marginY;
        for (int m = 0; (m < items.size()) && (k <= listTop + listHeight - marginY); m++)
        {
          if (m == selectedRow) {
            MainScreen.drawFrame(paramGraphics, posX + 12, k, listWidth - 16, rowHeight);
          }
          paramGraphics.drawString(items.elementAt(m).toString(), posX + 12 + marginX, k + rowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
          k += rowHeight;
        }
        // While open, the soft keys read Select and Cancel for the -6 and -7 keys.
        Item.app.drawSoftKeys(paramGraphics, SELECT_LABEL, CANCEL_LABEL);
      }
      return;
    }
  }
  
  protected final void onPointerReleased(int paramInt1, int paramInt2)
  {
    pressX = paramInt1;
    pressY = paramInt2;
    // Hit tests run in order: the end of a drag, the scroll bar strip, the header (which toggles
    // the list, and cancels when it closes), and then the rows.
    if (MainScreen.dragOwner == this)
    {
      scroller.release();
      return;
    }
    if ((expanded) && (paramInt1 > posX + listWidth - 2) && (paramInt1 < posX + listWidth - 2 + 4))
    {
      scroller.press(paramInt2);
      return;
    }
    if ((paramInt1 > posX + 4) && (paramInt1 < posX + width - 4) && (paramInt2 < posY + headerHeight - 4) && (paramInt2 > posY + headerHeight - 2 * marginY - MainScreen.boldFont.getHeight() - 4))
    {
      if (expanded) {
        selectedRow = lastIndex;
      }
      setExpanded(!expanded);
      return;
    }
    if ((paramInt1 > posX + 12) && (paramInt1 < posX + width - 24) && (paramInt2 > listTop + marginY) && (paramInt2 < listTop + listHeight - marginY))
    {
      // Adding rowHeight and then subtracting 1 row makes a point just above the first row give -1
      // rather than 0 under integer division. With marginY 4, offset 0 and a press 24 pixels below
      // listTop, (20 + 16) / 16 - 1 = 1.
      int i = (paramInt2 - marginY - listTop - scrollOffset + rowHeight) / rowHeight - 1;
      // Tapping the row that is already selected confirms it, while tapping another row only moves
      // the selection.
      if (selectedRow == i)
      {
        setExpanded(false);
        notifyListener(selectedRow);
        return;
      }
      if ((i >= 0) && (i < items.size())) {
        selectIndex(i);
      }
    }
  }
  
  protected final void onPointerPressed(int paramInt1, int paramInt2)
  {
    // A new press ends any earlier drag ownership, so the next drag must pass the threshold again.
    MainScreen.dragOwner = null;
    pressX = paramInt1;
    pressY = paramInt2;
    scroller.press(paramInt2);
  }
  
  protected final void onPointerDragged(int paramInt1, int paramInt2)
  {
    // A drag turns into scrolling only after moving more than dragThreshold on either axis. It
    // then stays a scroll until the next press.
    if ((expanded) && ((MainScreen.dragOwner == this) || (paramInt1 - pressX > MainScreen.dragThreshold) || (paramInt1 - pressX < -MainScreen.dragThreshold) || (paramInt2 - pressY > MainScreen.dragThreshold) || (paramInt2 - pressY < -MainScreen.dragThreshold)))
    {
      MainScreen.dragOwner = this;
      scroller.drag(paramInt2);
    }
  }
  
  protected final boolean onKeyPressed(int paramInt)
  {
    if (!selectable) {
      return false;
    }
    if ((keyHandler != null) && (keyHandler.handleKey(paramInt))) {
      return true;
    }
    switch (paramInt)
    {
    case Canvas.KEY_NUM5: 
    case 10: 
    case 13: 
    case -5: 
      // Fire toggles the list and reports only on closing. On an empty list, opening is refused,
      // so expanded stays false and the listener receives -1.
      setExpanded(!expanded);
      if (!expanded) {
        notifyListener(selectedRow);
      }
      return true;
    // Up and down move the selection only while the list is open; when it is closed the key is
    // left for the panel.
    case -1: 
      if (expanded)
      {
        if (selectedRow > 0) {
          selectIndex(selectedRow - 1);
        }
        return true;
      }
      break;
    case -2: 
      if (expanded)
      {
        if (selectedRow < items.size() - 1) {
          selectIndex(selectedRow + 1);
        }
        return true;
      }
      break;
    // The -6 key confirms. When the list is closed, execution falls into the -7 case, which also
    // returns false.
    case -6: 
      if (expanded)
      {
        setExpanded(false);
        notifyListener(selectedRow);
        return true;
      }
    case -7: 
      if (expanded)
      {
        // The -7 key cancels by restoring the row saved when the list opened.
        selectedRow = lastIndex;
        setExpanded(false);
        return true;
      }
      break;
    }
    return false;
  }
  
  protected final boolean onKeyReleased(int paramInt)
  {
    return false;
  }
  
  public final Object getSelectedItem()
  {
    if (selectedRow != -1) {
      return items.elementAt(selectedRow);
    }
    return null;
  }
  
  public final int getSelectedIndex()
  {
    return selectedRow;
  }
  
  public final void setSelectedIndex(int paramInt)
  {
    // There is no bounds check and no scroll adjustment. lastIndex is refreshed on the next
    // setExpanded.
    selectedRow = paramInt;
    repaintIfAttached();
  }
  
  public final void append(Object paramObject)
  {
    synchronized (lock)
    {
      items.addElement(paramObject);
      // The first element appended to an empty list becomes the selection.
      if (selectedRow == -1)
      {
        selectedRow = 0;
        lastIndex = 0;
      }
      // Layout is redone only once the item has been laid out, as marked by dirty.
      if (dirty) {
        layoutItems();
      }
    }
    if (dirty)
    {
      parent.onLayout();
      repaintIfAttached();
    }
  }
  
  public final int size()
  {
    return items.size();
  }
  
  public final void clear()
  {
    // An empty list returns early, so its selection stays -1.
    if (items.size() == 0) {
      return;
    }
    synchronized (lock)
    {
      selectedRow = -1;
      lastIndex = -1;
      items.removeAllElements();
      if (dirty)
      {
        if (expanded)
        {
          layoutItems();
          parent.onLayout();
        }
        repaintIfAttached();
      }
    }
  }
  
  public final void setListener(IntCallback paramIntCallback)
  {
    listener = paramIntCallback;
  }
}
