/*
 * Shows a grouped list that scrolls vertically, with every row painted at a single rowHeight.
 * Focus has two coordinates: focusedIndex counts rows as shown, skipping hidden entries and closed
 * groups, and focusRow walks items to turn it into focusedItemIndex, the position in items. Keys,
 * taps and drags move that focus or scroll through a non-positive scrollY offset. Insert, remove,
 * hide and show update group counters, itemCount and focus under lock and then set
 * needScrollOnFirstFrame, so the next paint recomputes sizes and scrolls the focused row into
 * view. The ListListener hears each focus change and each activated entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A collapsible grouped list. items holds each group header (a StyledLabel) followed by its
 * entries, and the first item must be a header. On a header, headerIndex is its position in items,
 * groupSize counts header plus entries, visibleCount counts header plus visible entries, and open
 * tells whether the group is expanded. On an entry, groupIndex is its group's index.
 */
public class ItemList extends BaseScreen implements Scrollable {

	/**
	 * groups holds only the headers, in order; a header's groupIndex is its position here.
	 */
	protected Vector items = new Vector(), groups = new Vector();
	/**
	 * itemCount is the number of rows shown: one per header plus the visible entries of open
	 * groups. scrollY is zero or negative and moves every row up by that amount.
	 */
	private int scrollX = 0, focusedIndex = -1, focusedItemIndex = -1, pressY, pressX, scrollY = 0, viewBottom, contentHeight, rowHeight = 0, itemCount = 0, rowWidth;
	private boolean selectedIsHeader;
	private ListListener listener;
	/**
	 * Set by mutations so the next paint recomputes contentHeight and rowWidth and then calls
	 * scrollToFocus.
	 */
	private boolean needScrollOnFirstFrame;
	private ScrollBar scrollBar = new ScrollBar(this);

	/**
	 * currentGroup is the group most recently added by addGroup; focusedGroup is the group holding
	 * the focus.
	 */
	private StyledLabel currentGroup = null, focusedGroup = null;

	public ItemList(BaseScreen parent) {
		super(parent);
	}

	protected final void layout(int w, int h) {
		synchronized(lock) {
			if (items.size() > 0)
				rowHeight = ((ListEntry) items.elementAt(0)).getPreferredHeight();

			width = w;
			height = h;
			scrollY = 0;
			// Content is all shown rows plus the top and bottom margins, e.g. rowHeight 20,
			// itemCount 5 and marginY 2 give 104.
			contentHeight = rowHeight * itemCount + (marginY << 1);
			rowWidth = w;
			if (scrollBarShown) {
				// Four pixels are kept for the scroll bar, which paint places at posX + width - 4.
				rowWidth -= 4;
			}
			dirty = true;
		}
	}

	protected final void setPosition(int posX, int posY) {
		synchronized(lock) {
			super.setPosition(posX, posY);
			// viewBottom is the list's bottom edge, not a height. For example, posY 30 and
			// height 200 give 230.
			viewBottom = posY + height;
		}
	}

	protected final void paint(Graphics g, boolean highlights) {
		// Nothing is drawn unless dirty is set; paint itself never clears it.
		if (!dirty) return;

		if (needScrollOnFirstFrame) {
			contentHeight = rowHeight * itemCount + (marginY << 1);
			rowWidth = width;
			if (scrollBarShown) rowWidth -= 4;
			scrollToFocus();
			needScrollOnFirstFrame = false;
		}
		
		g.clipRect(posX, posY, width, height);

		paintBackground(g);
		if (scrollBarShown) {
			scrollBar.setGeometry(posX + width - 4, posY, height, height, contentHeight, scrollY);
			scrollBar.paint(g);
		}
		// Top of the first row; a negative scrollY moves it above posY, where the clip hides it.
		int yPos = posY + marginY + scrollY;
		StyledLabel currentGroup = null;

		g.clipRect(posX + marginX, posY, rowWidth - (marginX << 1), height);
		
		synchronized (lock) {
			for (int a = 0; a < items.size(); a++) {
				// The focus frame is drawn before the row content, so the row paints over it.
				if (a == focusedItemIndex)
					MainScreen.drawFrame(g, posX + marginX, yPos, rowWidth - (marginX << 1), rowHeight);

				int xPos;
				ListEntry e;
				if ((e = (ListEntry) items.elementAt(a)) instanceof StyledLabel) {
					currentGroup = (StyledLabel) e;
					xPos = 0;
				} else {
					// Entries are indented 8 pixels from their header.
					xPos = 8;
				}
				
				if (e.visible) {
					// Only rows overlapping the view are drawn, but every visible row advances
					// yPos so later rows keep their places.
					if (yPos + rowHeight > posY && yPos < viewBottom)
						e.paint(g, posX + marginX + xPos, yPos);

					yPos += rowHeight;
				}
				
				// On a closed header, adding groupSize - 1 lands on its last entry, and a++ then
				// reaches the next header.
				if (!currentGroup.open) //skip the items of a closed group
					a += currentGroup.groupSize - 1;
			}
		}
	}

	/**
	 * Adjusts scrollY so the focused row fits in the view and clamps the result, then passes it to
	 * the scroll bar.
	 */
	private void scrollToFocus() {
		if (focusedIndex == -1) {
			return;
		}

		// Screen y of the focused row's top, e.g. posY 30, marginY 2, rowHeight 20, focusedIndex 4
		// and scrollY -40 give 72.
		int focusPos = posY + marginY + rowHeight * focusedIndex + scrollY;
		
		if (focusedIndex == 0 || contentHeight <= height) {
			scrollY = 0;
		} else if (focusedIndex == itemCount - 1 && focusPos + rowHeight > viewBottom) {
			// The last row aligns the content bottom with the view, e.g. height 200 and
			// contentHeight 304 give scrollY -104.
			scrollY = height - contentHeight;
		} else if (focusPos + rowHeight > viewBottom) {
			// Scrolls up only by the overhang, so the row's bottom edge lands on viewBottom.
			scrollY -= (focusPos + rowHeight - viewBottom);
		} else if (focusPos < posY) {
			scrollY += (posY - focusPos);
		}
		
		// Keeps the content bottom from rising above viewBottom; the next clamp to zero wins when
		// content is shorter than the view, e.g. content 104 in height 200 gives 96 and then 0.
		if (scrollY + posY + contentHeight < viewBottom) {
			scrollY = viewBottom - contentHeight - posY;
		}
		if (scrollY > 0) scrollY = 0;
		scrollBar.setOffset(scrollY);
	}

	/**
	 * Out-of-range rows leave focus unchanged. The walk needs items to start with a header. For
	 * example, with A open over hidden a1 and visible a2, then header B, row 2 sets
	 * focusedItemIndex to 3, which is B.
	 */
	private void focusRow(int index) {
		if (index < 0 || index >= itemCount) return;
		StyledLabel currentGroup = null;
	
		focusedIndex = index; //guarda indice simples
		int gindex = 0;
		
		ListEntry e;
		currentGroup = (StyledLabel) items.elementAt(gindex);
		while (index >= 0) { //procura indice real
			focusedItemIndex = gindex;
			if ((e = (ListEntry) items.elementAt(gindex)) instanceof StyledLabel) {
				if (!(currentGroup = (StyledLabel) e).open) {
					// Jumping to the group's last item lets gindex++ land on the next header.
					gindex += currentGroup.groupSize - 1; //if group is not open, ignore its items
				}
				index--;
			} else if (e.visible) index--;
			gindex++;
		}
		focusedGroup = currentGroup;
		// The focus is on a header exactly when its item position equals the group's headerIndex.
		selectedIsHeader = focusedItemIndex == focusedGroup.headerIndex;

		if (listener != null) {
			listener.onUpdate();
		}
	}

	private void incrementHeaderIndices(int groupIndex, int amount) {
		// Adds one to headerIndex of every group after groupIndex.
		for (int i = groupIndex + 1; i < groups.size(); i++) {
			StyledLabel current = (StyledLabel) groups.elementAt(i);
			current.headerIndex++;
		}
	}

	private void decrementHeaderIndices(int groupIndex, int amount) {
		// Subtracts amount from headerIndex of every group after groupIndex.
		for (int i = groupIndex + 1; i < groups.size(); i++) {
			StyledLabel current = (StyledLabel) groups.elementAt(i);
			current.headerIndex -= amount;
		}
	}

	/**
	 * A focused header toggles its group; a focused entry goes to the listener. Nothing happens
	 * while focusedItemIndex is -1.
	 */
	private void activateFocused() {
		if (focusedItemIndex != -1) {
			if (selectedIsHeader) { //toggle group
				if (focusedGroup.open) { //close group
					final StyledLabel g = focusedGroup;
					synchronized(lock) {
						g.open = false;
						// The header stays shown and its visible entries leave, e.g. visibleCount
						// 4 lowers itemCount by 3.
						itemCount -= g.visibleCount - 1;
						needScrollOnFirstFrame = true;
					}
					repaintIfAttached();
				} else {
					// A group with no visible entries stays closed, so opening it would add no
					// rows.
					if (focusedGroup.visibleCount > 1) {
						final StyledLabel g = focusedGroup;
						synchronized(lock) {
							g.open = true;
							itemCount += g.visibleCount - 1; 
							needScrollOnFirstFrame = true;
						}
						repaintIfAttached();
					}
				}
			} else {
				if (listener != null)
					listener.onItemSelected((ListEntry) items.elementAt(focusedItemIndex));
			}
		}
	}

	protected final boolean onKeyPressed(int keyCode) {
		// An inactive list passes every key on.
		if (!active) return false;

		// The installed KeyHandler gets the first chance at every key.
		if (keyHandler != null) {
			if (keyHandler.handleKey(keyCode)) {
				return true;
			}
		}
		
		if (items.size() == 0) return false;

		// Each case below returns true; unlisted codes fall through to false.
		switch (keyCode) {
			// These device codes and the 5 key activate the focused row.
			case -42:
			case -5:
			case 10:
			case 13:
			case Canvas.KEY_NUM5:
				activateFocused();
				return true;
			case -39:
			case -2:
			case Canvas.KEY_NUM8:
				// Moving down past the last row wraps to row 0.
				if (itemCount != 0) {
					focusedIndex++;
					if (focusedIndex >= itemCount) {
						focusedIndex = 0;
					}
					focusRow(focusedIndex);
				}
				scrollToFocus();
				repaintIfAttached();
				return true;
			case -38:
			case -1:
			case Canvas.KEY_NUM2:
				// Moving up from row 0 wraps to the last row.
				if (itemCount != 0) {
					focusedIndex--;
					if (focusedIndex < 0) {
						focusedIndex = itemCount - 1;
					}
					focusRow(focusedIndex);
				}
				scrollToFocus();
				repaintIfAttached();
				return true;
			case Canvas.KEY_NUM9:
				// Jumps five rows down and stops at the last, e.g. row 7 of 10 goes to row 9.
				focusedIndex += 5;
				if (focusedIndex >= itemCount) {
					focusedIndex = itemCount - 1;
				}
				focusRow(focusedIndex);
				scrollToFocus();
				repaintIfAttached();
				return true;
			case Canvas.KEY_NUM3:
				// Jumps five rows up and stops at row 0.
				focusedIndex -= 5;
				if (focusedIndex < 0) {
					focusedIndex = 0;
				}
				focusRow(focusedIndex);
				scrollToFocus();
				repaintIfAttached();
				return true;
		}

		return false;
	}

	protected final boolean onKeyReleased(int keyCode) {
		if (!active) return false;

		return false;
	}

	protected final void onPointerPressed(int x, int y) {
		if (items.size() == 0) {
			return;
		}

		// Clearing the drag owner starts each gesture undecided between a tap and a drag.
		MainScreen.dragOwner = null;

		pressX = x;
		pressY = y;
		scrollBar.press(y);
	}

	protected final void onPointerReleased(int x, int y) {
		if (items.size() == 0) {
			return;
		}

		// A gesture that became a drag only ends scrolling and selects nothing.
		if (MainScreen.dragOwner == this) {
			scrollBar.release();
			return;
		}

		int index;
		// Adding then subtracting rowHeight keeps taps above the first row negative, since integer
		// division truncates toward zero, e.g. an offset of -5 with rowHeight 20 gives -1, while
		// 45 gives row 2.
		if ((index = (y - (posY + scrollY + marginY) + rowHeight) / rowHeight - 1) >= 0 && index < items.size()) {
			// Tapping the focused row activates it; tapping any other row only moves focus there.
			if (index == focusedIndex) {
				activateFocused();
			} else {
				focusRow(index);
				scrollToFocus();
				repaintIfAttached();
			}
		}

	}

	protected final void onPointerDragged(int x, int y) {
		if (items.size() == 0) {
			return;
		}

		// Movement past dragThreshold on either axis makes this list the drag owner, and from
		// then on every drag scrolls.
		if (MainScreen.dragOwner == this || ((x - pressX) > MainScreen.dragThreshold || (x - pressX) < -MainScreen.dragThreshold || (y - pressY) > MainScreen.dragThreshold || (y - pressY) < -MainScreen.dragThreshold)) {
			MainScreen.dragOwner = this;
			scrollBar.drag(y);
		}
	}

	public final void clear() {
		synchronized(lock) {
			items.removeAllElements();
			groups.removeAllElements();
			focusedItemIndex = -1;
			itemCount = 0;
			focusedIndex = -1;
			currentGroup = null;
			scrollY = 0;
			needScrollOnFirstFrame = true;
		}
		repaintIfAttached();
	}

	public final void removeGroup(StyledLabel g) {
		try {
			synchronized(lock) {
				// Removing the last group is the same as clearing the list; Java monitors are
				// reentrant, so clear can take lock again here.
				if (groups.size() == 1) {
					clear();
	
					return;
				}
	
				// Later headers move back by the whole group, header included.
				decrementHeaderIndices(g.groupIndex, g.groupSize);
	
				// Every item after the group, headers and entries alike, moves down one group
				// index.
				for (int a = g.headerIndex + g.groupSize; a < items.size(); a++) {
					ListEntry e = ((ListEntry) items.elementAt(a));
					
					e.groupIndex--; //update the group index of the following entries
				}
				// Removing from the end backwards keeps the positions still to be visited valid.
				// Only visible entries of an open group were counted in itemCount.
				for (int a = g.headerIndex + g.groupSize - 1; a > g.headerIndex; a--) {
					ListEntry e; //remove from the list of items
					if (g.open) if ((e = ((ListEntry) items.elementAt(a))).visible) itemCount--;
						items.removeElementAt(a);
				}
	
				items.removeElementAt(g.headerIndex);
	
				groups.removeElementAt(g.groupIndex);
	
				itemCount--;
	
				// Focus returns to the first row. Exceptions from this block are printed and
				// swallowed, and the repaint below still runs.
				focusRow(0);
				needScrollOnFirstFrame = true;
			}
		} catch (Exception e) { e.printStackTrace(); }
		repaintIfAttached();
	}

	public final void removeItem(ListEntry e, boolean updateScreen) {
		synchronized(lock) {
			// e.groupIndex must name an existing group, or elementAt throws.
			StyledLabel g = (StyledLabel) groups.elementAt(e.groupIndex);
	
			int entryIndex;
			// The position within the group must be from 0 to groupSize - 2.
			if ((entryIndex = items.indexOf(e) - g.headerIndex - 1) < 0 || entryIndex >= g.groupSize - 1) {
				throw new RuntimeException("Index out of bounds.");
			}
	
			items.removeElement(e);
	
			g.groupSize--;
	
			if (e.visible) {
				g.visibleCount--;
	
				if (g.open) itemCount--;
			}
	
			decrementHeaderIndices(e.groupIndex, 1);
	
			// Focus moves up one row when the removed row was before the focused item or focus now
			// lies past the end. Only a visible entry of an open group had a row.
			if (g.headerIndex + entryIndex + 1 < focusedItemIndex || focusedIndex >= itemCount) {
				if (g.open && e.visible)
					focusedIndex--;
			}

			// Recomputes focusedItemIndex and focusedGroup from the adjusted row index.
			focusRow(focusedIndex);
	
			needScrollOnFirstFrame = true;
		}
		if (updateScreen) repaintIfAttached();
	}

	/**
	 * The entry stays in items and keeps its position; it only stops counting as a row.
	 */
	public final void hideItem(ListEntry e) {
		if (!e.visible) { //already hidden
			return;
		}

		synchronized(lock) {
			int groupIndex = e.groupIndex;
			StyledLabel g = (StyledLabel) groups.elementAt(groupIndex);
			int entryIndex;
			// The entry must sit inside its group's range in items.
			if ((entryIndex = items.indexOf(e) - g.headerIndex - 1) < 0 || entryIndex >= g.groupSize - 1) {
				throw new RuntimeException("Item not found.");
			}
	
			g.visibleCount--;
	
			if (g.open) itemCount--;
	
			e.visible = false;
			
			// Same focus rule as removeItem, but the entry is known to have been visible.
			if (g.headerIndex + entryIndex + 1 < focusedItemIndex || focusedIndex >= itemCount) {
				if (g.open)
					focusedIndex--;
			}
	
			focusRow(focusedIndex);
		}
		needScrollOnFirstFrame = true;
	}

	/**
	 * Makes an entry count as a row again and shifts focus down one row if the entry lies before
	 * the focused item in an open group.
	 */
	public final void showItem(ListEntry e) {
		synchronized(lock) {
			if (e.visible) { //already visible
				return;
			}
			int groupIndex = e.groupIndex;
			int indexInList = items.indexOf(e);
	
			StyledLabel g = (StyledLabel) groups.elementAt(groupIndex);
			g.visibleCount++;
	
			if (g.open) itemCount++;
	
			e.visible = true;
	
			if (indexInList < focusedItemIndex) {
			    if (g.open)
				    focusedIndex++;
			}

			focusRow(focusedIndex);
		}
		needScrollOnFirstFrame = true;
	}

	/**
	 * entryIndex may be from 0 to groupSize - 1, where groupSize - 1 appends to the group. Later
	 * headers shift by one, and focus follows its item.
	 */
	public final void insertItem(int groupIndex, int entryIndex, ListEntry e) {
		StyledLabel g;
		synchronized(lock) {
			e.groupIndex = groupIndex;
			g = (StyledLabel) groups.elementAt(groupIndex);
			if (entryIndex < 0 || entryIndex > g.groupSize - 1) {
				throw new RuntimeException("Invalid insertion index.");
			}
	
			g.groupSize++;
	
			if (e.visible) g.visibleCount++;
	
			// Entries follow their header, e.g. headerIndex 3 and entryIndex 0 insert at position
			// 4.
			items.insertElementAt(e, g.headerIndex + entryIndex + 1);
	
			incrementHeaderIndices(groupIndex, 1);
	
			if (g.open && e.visible) itemCount++;
	
			// Inserting at or before the focused item pushes it down, so focusedItemIndex follows;
			// focusedIndex changes only when the new entry adds a row.
			if (g.headerIndex + entryIndex + 1 <= focusedItemIndex) {
				focusedItemIndex++;
	
				if (g.open && e.visible) {
					focusedIndex++;
					scrollToFocus();
				}
			}
			contentHeight = rowHeight * itemCount + (marginY << 1);
			rowWidth = width;
			if (scrollBarShown) rowWidth -= 4;
		}
		// Inserting into a closed group changes nothing on screen, so no repaint is asked for.
		if (g.open) repaintIfAttached();
	}

	/**
	 * Appends a header as a new group at the end of items. Entries are added afterwards through
	 * insertItem.
	 */
	public final void addGroup(StyledLabel g) {
		synchronized (lock) {
			currentGroup = g;
			// The header goes at the end of items, so its position is the current size.
			currentGroup.headerIndex = items.size();
			// The first group added takes the focus on its header.
			if (focusedIndex == -1) {
				focusedItemIndex = focusedIndex = 0;
				selectedIsHeader = true;
				focusedGroup = currentGroup;
			}
			groups.addElement(currentGroup);
			ListEntry e = g;
			synchronized(lock) {
				if (currentGroup == null) {
					throw new RuntimeException("No groups created.");
				}
				if (currentGroup.groupSize == 0) {
					// Each header that starts an empty group resets rowHeight to its preferred
					// height.
					rowHeight = e.getPreferredHeight();
				}
		
				items.addElement(e);
		
				if (e.visible) currentGroup.visibleCount++;
		
				currentGroup.groupSize++;
		
				// The group's index is its position in groups.
				e.groupIndex = groups.size() - 1;
		
				contentHeight = rowHeight * itemCount + (marginY << 1);
				rowWidth = width;
				if (scrollBarShown) rowWidth -= 4;
			}
			if (currentGroup.open) repaintIfAttached();
			// The header always adds one row, even when its group is closed.
			itemCount++;
		}
		repaintIfAttached();
	}

	public final boolean isHeaderSelected() {
		return selectedIsHeader;
	}
	
	public final StyledLabel getSelectedGroup() {
		return focusedGroup;
	}
	
	/**
	 * Throws when focusedItemIndex is -1, as on an empty list, because Vector.elementAt rejects
	 * negative indexes.
	 */
	public final ListEntry getSelectedItem() {
		return (ListEntry) items.elementAt(focusedItemIndex);
	}

	public final ListEntry getItem(int groupIndex, int itemIndex) {
		StyledLabel g = (StyledLabel) groups.elementAt(groupIndex);

		// itemIndex counts from 0 for the first entry after the header.
		return (ListEntry) items.elementAt(g.headerIndex + itemIndex + 1);
	}

	public final int getGroupItemCount(int groupIndex) {
		// groupSize includes the header, so subtracting one gives the entry count.
		return ((StyledLabel) groups.elementAt(groupIndex)).groupSize - 1;
	}

	public final void setListener(ListListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Scrolls only while this list owns the drag. It clamps like scrollToFocus, e.g. posY 30,
	 * viewBottom 230 and contentHeight 304 limit scrollY to -104.
	 */
	public final void scrollBy(int dragIncrement) {
		if (MainScreen.dragOwner != this) {
			return;
		}
		synchronized (lock) {
			scrollY += dragIncrement;
			
			if (scrollY + posY + contentHeight < viewBottom) {
				scrollY = viewBottom - contentHeight - posY;
			}
			if (scrollY > 0) scrollY = 0;
			scrollBar.setOffset(scrollY);
		}
		repaintIfAttached();
	}
}
