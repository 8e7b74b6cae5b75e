package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Additional info screen */
public class InfoBox extends BaseScreen
{
	/* OK command label */
	private static final String strOk = Labels.get("shGUICmdOK");

	/* Sound file that plays on start */
	protected String soundPath;
	
	/* Additional display information */
	protected RichTextView  editor;

	/* Info icon to use */
	protected Image    icon = ThemeLoader.infoIcon;
	
	/* Total height */
	protected int    bodyHeight;
	
	/* Constructor for the Info screen */
	public InfoBox()
	{
		super(Item.app);
		// Played by showText when sound is enabled.
		soundPath = "/shm/mobile/shgui/res/snd/sndInfo.wav";
	}

	/* Overrides Item.layout() to calculate the body height */
	protected final void layout(int width, int height)
	{
		synchronized (lock)
		{

			this.width  = width;
			this.height = height;
			// The editor starts 40 px into the box, an 8 px margin plus the 32 px icon. Its width
			// leaves 44 px.
			editor.layout(
				this.width - 44
			, this.height - 8);

			// The body is at least as tall as the 32 px icon, with 8 px above and below. An editor
			// 20 px tall gives 48, and one 50 px tall gives 66.
			bodyHeight = 8+(editor.height>32?editor.height:32)+8;
			this.dirty = true;
		}
	}

	protected final void setPosition(int x, int y)
	{
		synchronized (lock) {
		// The box is moved down so it sits at the bottom of its area.
		y += height - bodyHeight;
		super.setPosition(x, y);
		editor.setPosition(x+8+ 32, y+ 8);
		}
	}

	/* Overrides Item.paint() to just draw so much that there is the
	 * editor and OK menu button. */
	protected void paint(Graphics g, boolean invalidated)
	{
		synchronized (lock) {
		g.setClip(app.posX, app.posY, app.width, app.height);

		/* Draw info area */
		MainScreen.drawFrameImage(g, ThemeLoader.frameImage,
				posX, posY, width, bodyHeight);
		g.drawImage(icon, 
			posX+8, posY+8, Graphics.LEFT | Graphics.TOP);

		/* Draw editor contents */
		editor.paint(g, true);
		}

		/* Draw OK button */
		app.drawSoftKeys(g, "", strOk);
	}

	/**
	 * The editor is created only here, so call this before layout, setPosition or paint, which
	 * all use it.
	 */
	public int showText(String text)
	{
		/* Create text reader */
		
			editor = new RichTextView(this);

			editor.appendText(text);
			editor.disableSelection(true);
			editor.setActive(true);
		
		if (MainScreen.soundEnabled)
			MainScreen.playSound(soundPath);

		/* Show as overlay */
		app.pushOverlay(this);

		return 0;
	}

	/* Stop displaying the Info screen */
	public final void close()
	{
		app.popOverlay(this);
	}

	protected boolean onKeyPressed(int keyCode)
	{
		// Key code -7 closes the box and every other key goes to the editor. All keys are
		// consumed.
		if (keyCode == -7)
			app.popOverlay(this);
		else
			editor.onKeyPressed(keyCode);
		return true;
	}

	protected void onPointerReleased(int x, int y)
	{
		// A tap anywhere closes the box.
		app.popOverlay(this);
	}
}
