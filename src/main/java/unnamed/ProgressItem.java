/*
 * A captioned horizontal progress bar. The filled length is value scaled against max over the
 * inner bar width, and it is drawn from a theme fill image in slices. setValue and setMax repaint
 * right away. Key handling goes only to an installed key handler.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressItem extends Item {
	private String caption = "";
	protected long max;
	protected long value;

	public ProgressItem(BaseScreen container, String label) {
		super(container);
		max = 100;
		value = 0;
		caption = label.toString();
	}

	public ProgressItem(BaseScreen container) {
		super(container);
		max = 100;
		value = 0;
	}

	protected final void layout(int width, int maxHeight) {
		this.width = width;
		// Room for the bold caption with 4 pixels of spacing, plus the bar area.
		height = MainScreen.boldFont.getHeight() + 4 + 20;
		dirty = true;
	}

	protected final void paint(Graphics graphics, boolean clear) {
		int x;

		if (!dirty) {
			return;
		}

		graphics.setColor(ThemeLoader.progressLabelColor);

		// The caption is drawn only on a clearing paint. Plain progress updates redraw just the
		// bar.
		if (clear) {
			graphics.setFont(MainScreen.boldFont);
			graphics.drawString(caption, posX + 4, posY + 2, Graphics.TOP
					| Graphics.LEFT);
		}

		MainScreen.drawFrameImage(graphics,
				ThemeLoader.progressBarFrame, posX + 2, posY
				+ MainScreen.boldFont.getHeight() + 4, width - 4, 16);
		// The fill spans the width less 6 pixels of frame. Width 106, value 50 and max 100 gives
		// 50 * 100 / 100 = 50 pixels.
		long num = value * (width - 3 * 2 + 0) / max;
		x = posX + 2 + 1;

		while (num > 0) {
			// The fill image is used at most 96 pixels at a time, so longer bars are tiled. 150
			// pixels becomes 96 then 54.
			int i = (int) ((num > 96) ? 96 : num);
			graphics.drawRegion(ThemeLoader.progressBarFill, 0, 0, i,
					8, 0, x, posY + MainScreen.boldFont.getHeight()
					+ 4, Graphics.TOP | Graphics.LEFT);
			// The bar is built from two 8-pixel strips of the fill image, rows 0 and 16, stacked
			// at offsets 4 and 12 below the caption.
			graphics.drawRegion(ThemeLoader.progressBarFill, 0, 16, i,
					8, 0, x, posY + MainScreen.boldFont.getHeight()
					+ 10 + 2, Graphics.TOP | Graphics.LEFT);
			num -= i;
			x += i;
		}
	}

	protected boolean onKeyPressed(int keyCode) {
		if ((keyHandler == null) || !keyHandler.handleKey(keyCode)) {
			return false;
		}

		return true;
	}

	protected final boolean onKeyReleased(int keyCode) {
		return false;
	}

	public final void setMax(long max) {
		this.max = max;
		repaintIfAttached();
	}

	public final void setValue(long value) {
		this.value = value;
		repaintIfAttached();
	}

	public final long getValue() {
		return value;
	}
}
