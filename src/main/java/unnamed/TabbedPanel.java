/*
 * Hosts several BaseScreens as tabs under a horizontal tab bar, with only the active tab attached,
 * active, given input and painted as the body. The bar can slide sideways: tabX gives a tab's left
 * edge from the widths of the tabs before it, and tabOffset shifts all of them, which paint, the
 * pointer hit test and setActiveTab share. Changes to the tab list and to the active tab run under
 * lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TabbedPanel extends BaseScreen
{
	/**
	 * Sideways shift of the tab bar in pixels, added to every tabX result; setActiveTab adjusts
	 * it.
	 */
	private int tabOffset = 20;
	private Vector tabs = new Vector();
	/**
	 * Index of activeTab in tabs, or -1 after the last tab is removed.
	 */
	private int selectedIndex;
	private BaseScreen activeTab;
	private int tabHeight;
	private Image tabImage = null;

	public TabbedPanel(BaseScreen parent)
	{
		super(parent);
	}

	protected final void layout(int panelWidth, int panelHeight) {
		this.width = panelWidth;
		this.height = panelHeight;
		// At least 16 pixels: a bold font of height 12 gives 16, one of height 18 gives 20.
		tabHeight = MainScreen.boldFont.getHeight() + 2 < 16 ? 16 : MainScreen.boldFont.getHeight() + 2;
		int tabBodyWidth = panelWidth - 2 * marginX;
		int tabBodyHeight = panelHeight - tabHeight - 2 * marginY;

		// Every tab gets the full body size, since only one is shown at a time.
		for (int i = 0; i < tabs.size(); i++) {
			Item w;

			(w = (Item)tabs.elementAt(i)).layout(tabBodyWidth, tabBodyHeight);
		}

		dirty = true;
	}

	protected final void setPosition(int x, int y) {
		super.setPosition(x, y);
		int x2 = x + marginX;
		int y2 = y + tabHeight + marginY;

		for (int i = 0; i < tabs.size(); i++)
			(((Item)tabs.elementAt(i))).setPosition(x2, y2);
	}

	protected final void paintChild(Graphics g, Item child) {
		if (child == activeTab) {
			activeTab.paint(g, false);
		} else {
			activeTab.paintChild(g, child);
		}
	}

	protected final void setActive(boolean active) {
		super.setActive(active);
		if (activeTab != null) {
			activeTab.setActive(active);
		}
	}

	protected final void setAttached(boolean attached)
	{
		super.setAttached(attached);
		if (activeTab != null) {
			activeTab.setAttached(attached);
		}
	}

	protected final void paint(Graphics g, boolean force)
	{
		if (!dirty) {
			return;
		}

		g.clipRect(this.posX, this.posY, this.width, this.height);
		
		g.setColor(ThemeLoader.tabBarColor);
		g.fillRect(this.posX, this.posY, this.width, this.height);
		g.setColor(ThemeLoader.tabBarLineColor);
		g.drawLine(this.posX, this.posY + this.tabHeight - 1, this.posX + this.width, this.posY + this.tabHeight - 1);
		int x = this.posX + this.tabOffset;

		for (int i = 0; i < this.tabs.size(); i++) {
			BaseScreen tab = (BaseScreen)this.tabs.elementAt(i);
			int x2 = x;
			int textWidth;
			Image image;
			// The active tab uses the bold font. An inactive tab whose tabChanged flag was set by
			// markTabChanged gets its own colour.
			if (tab == this.activeTab) {
				g.setColor(ThemeLoader.activeTabTextColor);
				g.setFont(MainScreen.boldFont);

				if (tab.getLabel() != null) {
					textWidth = MainScreen.boldFont.stringWidth(tab.getLabel());
				} else {
					textWidth = 0;
				}

				image = ThemeLoader.activeTabImage;
			} else {
				if (tab.tabChanged) {
					g.setColor(ThemeLoader.changedTabTextColor);
				} else {
					g.setColor(ThemeLoader.tabTextColor);
				}

				g.setFont(MainScreen.plainFont);
				if (tab.getLabel() != null)
					textWidth = MainScreen.plainFont.stringWidth(tab.getLabel());
				else {
					textWidth = 0;
				}
				image = ThemeLoader.inactiveTabImage;
			}

			// A 16-pixel-high image is used as a strip: an 8-pixel left cap, a middle slice tiled
			// in pieces up to 48 wide, and a right cap taken from x 56. Text 100 wide draws 48, 48
			// and 4; x2 then returns to the tab's left edge.
			if (image.getHeight() == 16) {
				int height = image.getHeight();
				g.drawRegion(image, 0, 0, 8, height, Sprite.TRANS_NONE, x2, this.posY, Graphics.LEFT | Graphics.TOP);
				x2 += 8;

				int w;
				for (int width = textWidth; width > 0; width -= w) {
					w = width > 48 ? 48 : width;
					g.drawRegion(image, 8, 0, w, height, Sprite.TRANS_NONE, x2, this.posY, Graphics.LEFT | Graphics.TOP);
					x2 += w;
				}

				g.drawRegion(image, 56, 0, 8, height, Sprite.TRANS_NONE, x2, this.posY, Graphics.LEFT | Graphics.TOP);
				x2 -= textWidth + 8;
			} else {
				MainScreen.drawFrameImage(g, image, x2, this.posY, textWidth + 16, this.tabHeight);
			}

			if (tab.getLabel() != null)
				g.drawString(tab.getLabel(), x2 + 8, this.posY + this.tabHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

			// Each tab takes its text width plus 8 pixels of padding per side, matching tabX.
			x += textWidth + 16;
		}

		if(activeTab != null){
			activeTab.paint(g, true);
		}

		Item.app.drawBottomArea(g, false);
	}

	protected final boolean onKeyPressed(int key)
	{
		if (!active)
			return false;

		if ((activeTab != null) && (activeTab.onKeyPressed(key)))
			return true;

		if (keyHandler != null && keyHandler.handleKey(key)) {
			return true;
		}

		// -4 selects the next tab and -3 the previous one; at either end the key is reported
		// unhandled.
		switch (key)
		{
		case -4:
			if (this.selectedIndex < this.tabs.size() - 1) {
				selectTab(++this.selectedIndex);
				return true;
			}
			return false;
		case -3:
			if (this.selectedIndex > 0) {
				selectTab(--this.selectedIndex);
				return true;
			}
			return false;
		}
		return false;
	}

	protected final boolean onKeyReleased(int key) {
		if (!this.active) {
			return false;
		}

		if ((this.activeTab != null) && (this.activeTab.onKeyReleased(key))) {
			return true;
		}

		return false;
	}

	protected final void onPointerReleased(int x, int y)
	{
		// A release in the bar, within 2 pixels of the panel's sides or bottom, or with no active
		// tab is hit-tested against the tabs.
		if ((this.activeTab == null) ||
				(x < this.posX + 2) || (y < this.posY + this.tabHeight) || 
				(x > this.posX + this.width - 2) || (y > this.posY + this.height - 2)
		){
			// find the last tab whose left edge lies left of the pointer
			int i = this.tabs.size() - 1;
			// Compares with each tab's left edge including tabOffset; a release right of the last
			// tab's edge selects that last tab, one at or left of the first tab's edge selects
			// nothing.
			while ((i >= 0) && (x <= tabX((Item)this.tabs.elementAt(i)) + this.tabOffset)) {
				i--;
			}
			if (i != -1)
				selectTab(i);
			return;
		}

		this.activeTab.onPointerReleased(x, y);
	}

	protected final void onPointerPressed(int x, int y) {
		if (this.activeTab != null)
			this.activeTab.onPointerPressed(x, y);
	}

	protected final void onPointerDragged(int x, int y) {
		if (this.activeTab != null)
			this.activeTab.onPointerDragged(x, y);
	}

	/**
	 * Measures the active tab in bold and others in plain, as paint does, and returns the left
	 * edge without tabOffset.
	 */
	private int tabX(Item tab) {
		int x = this.posX;
		for (int i = 0; i < this.tabs.size(); i++) {
			Item t = (Item)this.tabs.elementAt(i);
			if (this.tabs.elementAt(i) == tab) break;
			Font font;
			if (t == this.activeTab) {
				font = MainScreen.boldFont;
			}else
				font = MainScreen.plainFont;

			String label;
			int w = (label = ((Item)this.tabs.elementAt(i)).getLabel()) == null ? 0 : font.stringWidth(label);
			x += w + 16;
		}
		return x;
	}

	public final void addTab(BaseScreen tab)
	{
		synchronized (lock) {
			// A tab added after layout has set dirty is sized and placed at once; the first tab
			// added becomes active.
			if (dirty) {
				tab.layout(width - 2 * marginX, height - tabHeight - 2 * marginY);
				tab.setPosition(posX + marginX, posY + tabHeight + marginY);
			}
			tabs.addElement(tab);
			if (tabs.size() == 1) {
				setActiveTab(tab);
			}
		}
		repaintIfAttached();
	}

	public final void removeTab(BaseScreen tab) {
		synchronized (lock) {
			// E.g. tabs A, B, C with C selected: removing A gives index 1, still C; removing C
			// gives index 1, so B becomes active.
			int i = tabs.indexOf(tab);
			tabs.removeElement(tab);
			// If a tab before it was removed or the index falls past the end, it steps back one.
			// It becomes -1 once the list is empty, and then the active tab is cleared.
			if ((i >= 0 && i < selectedIndex) || selectedIndex >= tabs.size()) {
				selectedIndex -= 1;
			}
			if (selectedIndex == -1) {
				activeTab = null;
				repaintIfAttached();
			} else {
				// selectTab re-enters lock through setActiveTab, which Java monitors allow.
				selectTab(selectedIndex);
			}
		}
	}

	public final void markTabChanged(BaseScreen tab) {
		// Only the first change repaints; setActiveTab clears the flag.
		if (tab != activeTab && !tab.tabChanged) {
			tab.tabChanged = true;
			repaintIfAttached();
		}
	}

	public final BaseScreen getTab(int i) {
		return (BaseScreen)tabs.elementAt(i);
	}

	private void selectTab(int i) {
		setActiveTab((BaseScreen)tabs.elementAt(i));
	}

	public final void setActiveTab(BaseScreen tab) {
		synchronized (lock)
		{
			// tab must not be null. The old tab is detached before the new one takes over the
			// panel's attached and active state.
			tab.tabChanged = false;
			selectedIndex = tabs.indexOf(tab);

			if (activeTab != null) {
				activeTab.setActive(false);
				activeTab.setAttached(false);
			}

			activeTab = tab;
			if (attached)
				activeTab.setAttached(true);

			if (active) {
				activeTab.setActive(true);
			}
			int tabPos = tabX(activeTab);
			int labelWidth = 16;
			if (activeTab.getLabel() != null) {
				labelWidth += MainScreen.boldFont.stringWidth(activeTab.getLabel());
			}
			// Keeps the tab's right edge left of width - 20 and its left edge at or right of posX
			// + 20; e.g. width 240, posX 0, tabPos 250, label 40 wide (56 with padding) and offset
			// 20 give 326 > 220, so offset becomes -87 and the tab spans 163 to 219.
			if (tabOffset + tabPos + labelWidth > width - 20) {
				tabOffset = width - 20 - labelWidth - tabPos - 1;
			}
			if (tabOffset + tabPos < posX + 20)
				tabOffset = (posX + 20 - tabPos);
		}

		repaintIfAttached();
	}

	public final int getTabCount() {
		return this.tabs.size();
	}

	public final boolean containsTab(Item tab) {
		return this.tabs.contains(tab);
	}

	protected final void flushCommands() {
		if (this.activeTab != null) {
			this.activeTab.flushCommands();
		}
		super.flushCommands();
	}
}
