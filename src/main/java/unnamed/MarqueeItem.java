package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarqueeItem extends Item {
	/**
	 * The thread starts once in the static block, the first time the class is used.
	 */
	private static ScrollThread scrollThread;
	private Image icon;
	private int scrollOffset;
	private int textWidth;
	private String text;
	private String link;
	/** 1 == scrolling back, -1 == scrolling forward, 0 == not scrolling */
	int scrollState = 0;

	static {
		scrollThread = new ScrollThread();
		scrollThread.start();
	}

	public MarqueeItem(BaseScreen container) {
		super(container);
		marginX = 2;
		marginY = 4;
	}

	protected final void layout(int width, int maxHeight) {
		this.width = width;
		// The height is the plain font height but at least 14, plus both vertical margins. A
		// 12-pixel font gives 14 + 2 * 4 = 22.
		height = (MainScreen.plainFont.getHeight() > 14)
				? MainScreen.plainFont.getHeight()
				: 14;
		height += (marginY * 2);
		dirty = true;
	}

	protected final void setAttached(boolean attached) {
		super.setAttached(attached);

		if (attached) {
			scrollOffset = 0;
			// State 1 starts with scrollBack. At offset 0 that returns false, so the thread flips
			// the item to scrolling forward on the next tick.
			scrollState = 1;
			scrollThread.addItem(this);
		} else {
			scrollThread.removeItem(this);
		}
	}

	protected final void setActive(boolean active) {
		super.setActive(active);

		if (active) {
			scrollThread.removeItem(this);
		} else {
			scrollThread.addItem(this);
		}
	}

	protected final void paint(Graphics graphics, boolean clear) {
		graphics.clipRect(posX, posY, width, height);
		MainScreen.drawFrameImage(graphics,
				ThemeLoader.marqueeFrame, posX + marginX, posY + marginY
				- 2, width - 2 * marginX, height - 2 * marginY + 4);

		if (icon != null) {
			graphics.drawImage(icon, posX + 5, posY + height / 2,
					Graphics.VCENTER | Graphics.LEFT);
		}

		if (text != null) {
			int iconWidth = (icon != null) ? icon.getWidth() : 0;
			// The text clip starts 10 pixels past the left margin and the icon, and ends 12 pixels
			// short of the right edge. That 12 is the same margin used in the width checks for
			// scrolling.
			graphics.clipRect(posX + marginX + iconWidth
					+ 5 + 5, posY + marginY, width - (5 + 5 + 2) - 2
					* marginX - iconWidth, posY + height);
			graphics.setFont((link == null) ? MainScreen.plainFont
					: MainScreen.underlinedFont);
			graphics.setColor((link == null) ? ThemeLoader.marqueeTextColor
					: ThemeLoader.marqueeLinkColor);
			graphics.drawString(text, posX + marginX + scrollOffset + 5
					+ 5 + ((icon != null) ? icon.getWidth() : 0), posY
					+ height - marginY, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	final boolean scrollBack() {
		if (scrollOffset < 0) {
			// The offset moves back toward 0 by a quarter of the width and is clamped at 0. With
			// width 160: -100 becomes -60, then -20, then 0.
			scrollOffset += width / 4;

			if (scrollOffset > 0) {
				scrollOffset = 0;
			}

			repaintIfAttached();
			return true;
		}

		return false;
	}

	final boolean scrollForward() {
		// Scrolling continues while the text's right end lies beyond the visible area, which is
		// the width less the icon, 12 pixels and both margins. The last step may overshoot by up
		// to a quarter of the width.
		if (scrollOffset
				+ textWidth > width
				- ((icon != null) ? icon.getWidth() : 0) - 12
				- 2 * marginX) {
			scrollOffset -= width / 4;
			repaintIfAttached();
			return true;
		}

		return false;
	}

	protected final boolean onKeyPressed(int keyCode) {
		// When a link is present, keys -5 and -42 open it, whether or not the text fits.
		if ((keyCode == -5 || keyCode == -42) && link != null) {
			app.openUrl(link);
			return true;
		} else if (textWidth <= width - ((icon != null)
				? icon.getWidth()
				: 0) - 12 - 2 * marginX) {
			return false;
		}

		if (keyCode == -3) {
			scrollBack();
			return true;
		} else if (keyCode == -4) {
			scrollForward();
			return true;
		}

		return false;
	}

	protected final void onPointerReleased(int x, int y) {
		if (link != null) {
			app.openUrl(link);
		}
	}

	public final void setText(String text) {
		link = null;
		// Line breaks are turned into spaces before the link search, so a link can end at a former
		// newline.
		text = text.replace('\n', ' ');
		text = text.replace('\r', ' ');
		int urlPos;

		if ((urlPos = text.indexOf("http://")) == -1) {
			urlPos = text.indexOf("www.");
		}

		if (urlPos != -1) {
			int urlEnd;

			if ((urlEnd = text.indexOf(' ', urlPos)) == -1) {
				link = text.substring(urlPos);
			} else {
				link = text.substring(urlPos, urlEnd);
			}
		}

		this.text = text;
		textWidth = MainScreen.plainFont.stringWidth(text);
		scrollOffset = 0;
		scrollState = 1;
		repaintIfAttached();
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
		repaintIfAttached();
	}
}
