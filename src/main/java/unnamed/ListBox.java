package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Similar container to ItemPanel but more optimized for smaller lists.
 */
public class ListBox extends BaseScreen implements Scrollable {

	/**
	 * Holds all list entries in this ListBox.
	 */
	Vector entries = new Vector();
	
	/** The width we have for rendering items. This does not include the
	 *  the width for the scrollbar if needed.
	 */
	protected int innerWidth;

	/** The total height in pixels of the list contents. If the total
	 * height is smaller than the height of the visible area, this field
	 * is ignored. */
	protected int contentHeight;

	int topIndex = 0;

	/** The index of the currently selected element. */
	int currentIndex = -1;
	
	/** Where the pointer was pressed. */
	private int pressX, pressY;

    /** How many pixels to shift the whole list downwards. This cannot be
        positive, because we do not want area above the first item. */
	int scrollOffset = 0;

	/** The bottom edge of the visible area of this list. */
	int bottomLimit;

	/** Object to receive selection changes from this ListBox. */
	IntCallback selectionListener;

	ScrollBar scrollBar = new ScrollBar(this);

	/** The height of each entry in this ListBox, taken from the first
        entry. */
	int itemHeight = 0;

	public ListBox(BaseScreen parent) {
		super(parent);
	}

	protected void layout(int width, int height) {
		this.width = width;
		this.height = height;
		if (entries.size() > 0) {
			// Every entry is drawn with the first entry's preferred height.
			itemHeight = ((ListEntry) entries.elementAt(0)).getPreferredHeight();
		}
		updateLayout();
		dirty = true;
	}

	protected void setPosition(int x, int y) {
		super.setPosition(x, y);
		// Uses the height from layout, so layout must precede this for bottomLimit to hold.
		bottomLimit = y + height;
	}

	protected void updateLayout() {
		// Example: itemHeight 20, 5 entries, marginY 3: 100 + 6 = 106. Above height, 4 px go to
		// the scroll bar.
		contentHeight = itemHeight * entries.size() + (marginY << 1);
		innerWidth = width;
		if (contentHeight > height) {
			innerWidth -= 4;    // Horizontal space for the list level scrollbar
		}
	}

	protected void paint(Graphics g, boolean onTop) {
		if (!dirty) {
			return;
		}
		g.clipRect(posX, posY, width, height);
		paintBackground(g);
		if (contentHeight > height) {
			updateScrollBar();
			scrollBar.paint(g);
		}
		// Prepare for drawing the list contents.
		g.clipRect(posX + marginX, posY, innerWidth - (2 * marginX), height);
		int offset = posY + marginY + scrollOffset;
		// The loop stops once offset passes bottomLimit. Entries above posY are skipped but still
		// advance offset.
		for (int i = 0; (i < entries.size()) && (offset <= bottomLimit); i++) {
			// Skip elements that cannot be on display
			if (offset + itemHeight < posY) {
				offset += itemHeight;
				continue;
			}
			// The frame is drawn first so the entry paints over it.
			if (i == currentIndex) {
				MainScreen.drawFrame(g, posX + marginX, offset, innerWidth
						- (2 * marginX), itemHeight);
			}
			ListEntry entry = ((ListEntry) entries.elementAt(i));
			entry.paint(g , posX + marginX, offset);
			offset += itemHeight;
		}
	}

	private void notifySelection() {
		// Nothing is sent without a selection or a listener.
		if ((currentIndex != -1) && (selectionListener != null)) {
			selectionListener.accept(currentIndex);
		}
	}

	protected void setActive(boolean state) {
		super.setActive(state);
		if (state) {
			// Scroll the selected item to view.
			clampScroll();
		}
	}

	protected void updateScrollBar() {
		scrollBar.setGeometry(
				posX + innerWidth, posY, // x,y
				height, height,          // parent height, length of the scroll bar
				contentHeight, scrollOffset);
	}

	private void clampScroll() {
		// Screen y of the current entry's top. Example: posY 0, marginY 0, itemHeight 20, height
		// 100, index 6, offset 0: 120; its bottom at 140 exceeds 100, so offset becomes -40 and
		// the entry sits at 80 to 100.
		int realOffset = posY + marginY + (itemHeight * currentIndex) + scrollOffset;
		if ((currentIndex == 0) || (contentHeight <= height)) {
			scrollOffset = 0;
		} else if ((currentIndex == entries.size() - 1) &&
				(realOffset + itemHeight > bottomLimit)) {
			scrollOffset = height - contentHeight;
		} else if (realOffset + itemHeight > bottomLimit) {
			scrollOffset -= realOffset + itemHeight - bottomLimit;
		} else if (realOffset < posY) {
			scrollOffset += posY - realOffset;
		}
		// Bottom clamp before the zero clamp, so short content stays at the top.
		if (scrollOffset + posY + contentHeight < bottomLimit) {
			scrollOffset = bottomLimit - contentHeight - posY;
		}
		if (scrollOffset > 0) {
			scrollOffset = 0;
		}
		scrollBar.setOffset(scrollOffset);
	}

	/**
	 * Removes the entries from the list.
	 */
	public final void reset() {
		clear(true);
	}

	/**
	 * Removes the entries from the list.
	 * @param repaintAfter whether to repaint the list afterwards.
	 */
	public final void clear(boolean repaintAfter) {
		entries.removeAllElements();
		currentIndex = -1;
		if (dirty) {
			updateLayout();
		}
		if (repaintAfter) {
			repaintIfAttached();
		}
	}

	/**
	 * Appends the entry to the end of the list.
	 */
	public final void append(ListEntry entry) {
		append(entry, true);
	}

	/**
	 * Appends the entry to the end of the list.
	 * @param repaintAfter whether to repaint the list afterwards.
	 */
	public final void append(ListEntry entry, boolean repaintAfter) {
		if (entries.size() == 0) {
			// The first appended entry fixes itemHeight for all.
			itemHeight = entry.getPreferredHeight();
		}
		entries.addElement(entry);
		updateLayout();
		if (currentIndex == -1) {
			// The first entry is selected automatically.
			currentIndex = 0;
			clampScroll();
		}
		if (repaintAfter) { 
			repaintIfAttached();
		}
	}

	/**
	 * Fetches the currently selected item.
	 */
	public final ListEntry getSelected() {
		// Throws ArrayIndexOutOfBoundsException while nothing is selected (index -1).
		return (ListEntry) (entries.elementAt(currentIndex));
	}

	/**
	 * Fetches one item by index.
	 */
	public final ListEntry getItem(int id) {
		return (ListEntry) entries.elementAt(id);
	}

	/**
	 * Sets the object to receive selection messages from this ListBox.
	 */
	public final void setSelectionListener(IntCallback listener) {
		this.selectionListener = listener;
	}

	/**
	 * Sets the label of this list.
	 */
	public final void setLabel(String label) {
		// label must not be null.
		this.label = label.toString();
		repaintIfAttached();
	}

	public final String getLabel() {
		return label;
	}

	/**
	 * Handles D-pad key presses.
	 */
	protected boolean onKeyPressed(int keyCode) {
		if(!active) return false;
		if((keyHandler != null) && (keyHandler.handleKey(keyCode))) {
			return true;
		}
		if(entries.size() == 0) {
			return false;
		}
		switch (keyCode) {
		case -1: 
		case -38:
		case Canvas.KEY_NUM2:
			// Moving up from the first entry wraps to the last, and down from the last to the
			// first.
			currentIndex--;
			if (currentIndex < 0) {
				currentIndex = entries.size() - 1;
			}
			clampScroll();
			repaintIfAttached();
			break;

		case -2: 
		case -39:
		case Canvas.KEY_NUM8:
			currentIndex++;
			if (currentIndex >= entries.size()) {
				currentIndex = 0;
			}
			clampScroll();
			repaintIfAttached();
			break;

		case -42:
		case -5:
		case 10:
		case 13:
		case Canvas.KEY_NUM5:
			notifySelection();
			break;

		default:
			return false;
		}
		return true;
	}

	protected final boolean onKeyReleased(int keyCode) {
		if(!active) return false;
		return false;
	}

	/** Handles pointer presses. */
	protected final void onPointerPressed(int x, int y) {
		// Release any modality held by a scroll bar.
		MainScreen.dragOwner = null;
		pressX = x;
		pressY = y;
		// Every press starts a scroll bar drag; a release without a drag selects instead.
		scrollBar.press(y);
	}

	/**
	 * Only start browsing the menu when the pointer clearly is intended for a scroll.
	 */
	protected final void onPointerDragged(int x, int y) {
		if ((MainScreen.dragOwner == this) || (x - pressX > MainScreen.dragThreshold) || 
				(x - pressX < -MainScreen.dragThreshold) || (y - pressY > MainScreen.dragThreshold) || (y - pressY < -MainScreen.dragThreshold))
		{
			// Hold the view level scrollbar if you think you want to use it.
			MainScreen.dragOwner = this;
			scrollBar.drag(y);
		}
	}

	/** Ends scrolling or selects the entry under the pointer. */
	protected void onPointerReleased(int x, int y) {
		if (MainScreen.dragOwner == this) {
			// We are handling scrollbar release no matter what it had ended up on.
			scrollBar.release();
			return;
		}
		if (entries.size() > 0) {
			// Find item at pointer coordinates.
			int clickIndex = ((y - (posY + scrollOffset + marginY) +
					itemHeight) / itemHeight) - 1;
			if ((clickIndex >= 0) && (clickIndex < entries.size())) {
				// Tapping the selected entry confirms it; tapping another only selects it.
				if (clickIndex == currentIndex) {
					notifySelection();
				} else {
					currentIndex = clickIndex;
					clampScroll();
					clampScroll();
					repaintIfAttached();
				}
			}
		}
	}

	/** Scrolls the list by the given amount while this list holds the pointer. */
	public final void scrollBy(int d) {
		// Only listen to wheel if we have modality.
		if (MainScreen.dragOwner != this) {
			return;
		}
		synchronized (lock) {
			scrollOffset += d;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			} else if (scrollOffset + contentHeight < height) {
				scrollOffset = height - contentHeight;
			}
			scrollBar.setOffset(scrollOffset);
		}
		repaintIfAttached();
	}
}
