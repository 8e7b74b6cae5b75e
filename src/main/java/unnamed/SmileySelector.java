/*
 * Shows a shared smiley sheet as an overlay where keys or taps move a 20-pixel cursor over 60
 * cells, and Select inserts that index into the chat passed to open. Index / 8 is the column and
 * index % 8 the row; paint scrolls the sheet so the cursor stays visible.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmileySelector extends Item 
{
	private MainScreen display;
	private static Image smileyImage;
	private ChatForm targetChat;
	private int selected = 0;
	private int offsetX, offsetY;
	private int cellWidth, cellHeight;
	
	public SmileySelector(MainScreen d)
	{
		super(d);
		this.display = d;

		try {
			// The image is static and loaded once for all instances; a failed load is ignored and
			// leaves it null.
			if (smileyImage != null) return;
			smileyImage = Image.createImage(
				this.getClass().getResourceAsStream("/res/img/smileySelector.png"));
		} catch(Exception e) { }
	}

	protected final void layout(int width, int height)
	{
		this.width = width;
		this.height = height;

		cellWidth = smileyImage.getWidth() + 8;
		cellHeight = smileyImage.getHeight() + 8;

		dirty = true;
	}

	protected final void setPosition(int x, int y)
	{
		// Moves the sheet to the bottom of the area: height 200 with cellHeight 120 shifts y down
		// by 80.
		if (cellHeight < height)
			y += height - cellHeight;

		super.setPosition(x, y);
	}

	public final void paint(Graphics g, boolean dirty)
	{
		if (!this.dirty) return;
		g.clipRect(posX, posY, width, height);
		
		int cx = posX + offsetX + 4 + (selected/8)*20;
		int cy = posY + 4 + offsetY + (selected % 8)*20;

		/* Shift the box so the cursor stays visible */
		if (cx+24 > posX+width) offsetX -= (cx+24)-posX-width;
		// Example: posX 0, width 100, offsetX 0, selected 32 (column 4) gives cx 84; 84+24 exceeds
		// 100, so offsetX becomes -8 and cx 76.
		if (cx-4 < posX) offsetX += posX-cx+4;
		if (cy+24 > posY+height) offsetY -= (cy+24)-posY-height;  
		if (cy-4 < posY) offsetY += posY-cy+4;

		/* New center location */
		cx = posX + offsetX + 4 + (selected/8)*20;
		cy = posY + 4 + offsetY + (selected % 8)*20;

		/* Draw frame */
		MainScreen.drawFrameImage(g,
			ThemeLoader.frameImage,
			posX+offsetX, posY+offsetY, cellWidth, cellHeight);

		g.drawImage(smileyImage, 
			posX+4+offsetX, posY+4+offsetY, Graphics.LEFT | Graphics.TOP);
		
		/* Draw selection cursor */
		g.setColor(ThemeLoader.selectionColor);
		g.drawRect(cx, cy, 20, 20);
		
		/* Draw command labels */
		display.drawSoftKeys(g,
			Labels.get("shGUICmdSelect"), Labels.get("shGUICmdCancel"));
	}

	protected final boolean onKeyPressed(int key)
	{
		switch(key)
		{
			case -7:
				close();
				return true;
			/* Select */
			case -6:
			case -5:
			case 13:
			case Canvas.KEY_NUM5:
				// open() must have set targetChat before any key arrives.
				targetChat.insertSmiley(selected);
				close();
				return true;
			/* Right */
			case -4:
			case Canvas.KEY_NUM6:
				selected += 8;
				break;
			/* Left */
			case -3:
			case Canvas.KEY_NUM4:
				selected -= 8;
				break;
			/* Down */
			case -2:
			case Canvas.KEY_NUM8:
				selected++;
				break;
			/* Up */
			case -1:
			case Canvas.KEY_NUM2:
				selected--;
				break;
		}

		// Indices wrap within 0..59: Left from 3 gives -5 and becomes 59, Right from 58 gives 66
		// and becomes 0.
		if (selected < 0) selected = 59;
		if (selected >= 8*8-4) selected = 0;
		
		repaintIfAttached();
		return true;
	}

	protected final void onPointerReleased(int x, int y)
	{
		// Inverts the paint mapping: 45 pixels right and 25 down from the image origin give column
		// 2 and row 1, index 17. Tapping the already selected cell acts as Select.
		int i = ((x-posX-offsetX-4)/20)*8 + (y-posY-offsetY-4)/20;
		if (i == selected)
			onKeyPressed(-5);
		else if (i >= 0 && i < 8*8-4)
			selected = i;

		repaintIfAttached();
	}

	public final void open(ChatForm targetChat)
	{
		this.targetChat = targetChat;
		
		display.pushOverlay(this);
	}

	private void close()
	{
		dirty = false;
		display.popOverlay(this);
	}
}
