/*
 * A toggleable row with a check box image, an optional icon and bold text. The state flips on the
 * select keys or on a pointer release, unless a ComponentFilter set with setListener rejects the
 * toggle. Changes to the state or the text repaint the parent only while the item is attached.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends Item {
	private String text = "";
	private boolean checked = false;
	private ComponentFilter listener;
	private Image icon;

	public CheckBoxItem(BaseScreen container, String text) {
		super(container);
		this.text = text.toString();
	}

	protected final void layout(int width, int maxHeight) {
		synchronized (lock) {
			this.width = width;
			// The height is the bold font height plus 4, but never less than 20. A font 18 pixels
			// high gives 22, and one 14 pixels high gives 20.
			height = (MainScreen.boldFont.getHeight() > 16)
					? MainScreen.boldFont.getHeight() + 4
					: 20;
			dirty = true;
		}
	}

	protected final void paint(Graphics graphics, boolean clear) {
		synchronized (lock) {
			// Nothing is drawn unless layout has marked the item dirty.
			if (!dirty) {
				return;
			}

			// The text starts 23 pixels in, leaving room for the check box. With an icon it moves
			// right by a further 5 pixels plus the icon width.
			int x = posX + 23;

			if (icon != null) {
				x += 5 + icon.getWidth();
			}

			// Clipping keeps long text inside the horizontal margins.
			graphics.clipRect(posX + marginX, posY, width - 2 * marginX,
					height);
			graphics.setColor(ThemeLoader.checkBoxTextColor);
			graphics.setFont(MainScreen.boldFont);
			graphics.drawString(text, x, posY + height - 3,
					Graphics.BOTTOM | Graphics.LEFT);

			if (checked) {
				graphics.drawImage(ThemeLoader.checkedBoxImage, posX + 5,
						posY + height - 3, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				graphics.drawImage(ThemeLoader.uncheckedBoxImage, posX + 5,
						posY + height - 3, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (icon != null) {
				// The icon sits 3 pixels right of the check box image, which is drawn at posX + 5.
				graphics.drawImage(icon, posX + 8
						+ ThemeLoader.checkedBoxImage.getWidth(), posY + height - 3,
						Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	protected final void onPointerReleased(int x, int y) {
		if (listener == null || listener.accepts(this)) {
			setChecked(!checked);
		}
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;

		if (attached) {
			parent.repaintIfAttached();
		}
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text.toString();

		if (attached) {
			parent.repaintIfAttached();
		}
	}

	protected final boolean onKeyPressed(int keyCode) {
		// An installed key handler gets the first chance at every key, and the toggle only runs
		// when it declines.
		if (keyHandler != null && keyHandler.handleKey(keyCode)) {
			return true;
		}

		// Only codes -5, -42, 13, 10 and the 5 key toggle. Every other key is returned unhandled
		// so the container can use it.
		if ((keyCode != -5) && (keyCode != -42) && (keyCode != 13)
				&& (keyCode != 10) && (keyCode != Canvas.KEY_NUM5)) {
			return false;
		}

		if (listener == null || listener.accepts(this)) {
			setChecked(!checked);
		}

		return true;
	}

	protected final boolean onKeyReleased(int keyCode) {
		return false;
	}

	public final void setListener(ComponentFilter listener) {
		this.listener = listener;
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
	}
}
