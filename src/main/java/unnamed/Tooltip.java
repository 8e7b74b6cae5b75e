package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Overlay behind MainScreen.showProgress and hideProgress. A new line replaces the text; the
 * overlay is pushed only while it is not showing, and hide does nothing while it is not showing.
 */
final class Tooltip extends BaseScreen
{
	/* Text of the current line */
	private RichTextView editor;

	/* Height of the box at the bottom of the area */
	private int bodyHeight;

	/* Top of the area given by setPosition, before the box is moved to its bottom */
	private int areaY;

	private boolean showing;

	Tooltip()
	{
		super(Item.app);
	}

	protected final void layout(int width, int height)
	{
		synchronized (lock)
		{
			this.width  = width;
			this.height = height;
			editor.layout(this.width - 16, this.height - 8);
			bodyHeight = 8 + editor.height + 8;
			this.dirty = true;
		}
	}

	protected final void setPosition(int x, int y)
	{
		synchronized (lock) {
		areaY = y;
		// The box sits at the bottom of its area.
		y += height - bodyHeight;
		super.setPosition(x, y);
		editor.setPosition(x + 8, y + 8);
		}
	}

	protected void paint(Graphics g, boolean invalidated)
	{
		synchronized (lock) {
		g.setClip(app.posX, app.posY, app.width, app.height);

		MainScreen.drawFrameImage(g, ThemeLoader.frameImage,
				posX, posY, width, bodyHeight);

		editor.paint(g, true);
		}
	}

	final void showText(String text)
	{
		synchronized (lock) {
			editor = new RichTextView(this);
			editor.appendText(text);
			// Already laid out: size and place the box again for the new text.
			if (dirty) {
				layout(width, height);
				setPosition(posX, areaY);
			}
		}

		if (showing) {
			// A full repaint, since a shorter box leaves the old one's area to be cleared.
			app.repaintIfAttached();
		} else {
			showing = true;
			app.pushOverlay(this);
		}
	}

	final void hide()
	{
		if (showing) {
			showing = false;
			app.popOverlay(this);
		}
	}
}
