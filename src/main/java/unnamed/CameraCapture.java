package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera preview screen. A capture runs on a SnapshotThread, and accepting hands photoData to the
 * callback.
 */
public final class CameraCapture extends Item implements CommandHandler
{
	
	/* Back GUI command */
	private static final String strBack = Labels.get("shGUICmdBack");
	
	/* GUI message Please Wait... */
	private static final String strWait = Labels.get("shGUIMsgWait");
	
	/* Capture GUI command */
	private static final String strCapture = Labels.get("shGUICmdCapture");
	
	/* Swap cameras GUI command */
	private static final String strSwapCameras = Labels.get("shGUICmdSwapCameras");
	
	/* Cancel camera GUI command */
	private static final String strCancel = Labels.get("shGUICmdCancel");
	
	/* Accept GUI command */
	private static final String strAccept = Labels.get("shGUICmdAccept");
	
	/* Reference to this screen */
	private CameraCapture    self;

	/* Commands */
	/* @{ */
	private MenuItem   captureCmd = new MenuItem(this, strCapture);
	private MenuItem   swapCmd = new MenuItem(this, strSwapCameras);
	private MenuItem   cancelCmd = new MenuItem(this, strCancel);
	private MenuItem   backCmd = new MenuItem(this, strBack);
	private MenuItem   acceptCmd = new MenuItem(this, strAccept);
	/* @} */

	/* The viewfinder video */
	private VideoControl  videoControl;

	/* The video player */
	private Player   player;
    
	/* The caller that is given back the capture data */
	private SnapshotListener callback;

	private ImageItem   overlay;

	/* The captured image data */
	private byte[]   photoData;

	/* The captured image */
	private Image    photo;

	/* Index of the camera in use */
	private int      cameraIndex;

	/* Currently capturing? */
	private boolean    capturing = false;

	/* The screen that was active when switching to the camera */
	private Item    previousScreen;
	
	int displayWidth;
	int displayHeight;
	private long          lastSwitchTime;
 
	/* Default constructor */
	public CameraCapture(String title)
	{
		super(Item.app);
		self = this;
		this.label = title;

		overlay = new ImageItem(this);
		
		// Only cancel and capture are added here. The swap, back and accept commands are not added
		// in this class.
		setDefaultCommand(cancelCmd);
		addCommand(captureCmd);

		commandHandler = self;
	}

	/* Overrides Item.layout() to use the full screen. */
	protected final void layout(int width, int height)
	{
		this.width  = width;
		this.height = height;
		this.dirty = true;
	}

	/* Overrides Item.paint() to clear the pane and draw the buttons. */
	public final void paint(Graphics g, boolean invalidated)
	{
		/* Clear screen */
		g.setColor(ThemeLoader.backgroundColor);
		g.fillRect(posX, posY, width, height);

		/* Draw buttons */
		Item.app.drawBottomArea(g, invalidated);
	}

	/* Initialize the camera preview */
	private boolean startCamera(int i)
	{
		try {
			/* Try a lot of ways to getting a player */
			try {
				// Three sources are tried in turn: devcam with the index, then image, then video.
				// Only a failure of the last one reaches the outer catch.
				player = Manager.createPlayer("capture://devcam"+i);
			} catch(Exception ignored) { }
			if (player == null)
			try {
				player = Manager.createPlayer("capture://image");
			} catch(Exception ignored) { }
			if (player == null)
			player = Manager.createPlayer("capture://video");

			player.realize();

			/* Add video preview control */
			videoControl = (VideoControl) player.getControl("VideoControl");
			// The preview is drawn straight onto the MainScreen canvas.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainScreen.getCanvas());
			
			videoControl.setDisplayFullScreen(false);
			videoControl.setVisible(true);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			// stop() brings back the screen that was current before the camera.
			stop();

			MainScreen.showAlert("initCamera: "+e.toString());

			return false;
		}
	}

	/* Starts the screen */
	public final synchronized void start(SnapshotListener callback)
	{
	   
		// This is recorded before this screen is made current, so stop() can return to it.
		previousScreen = Item.app.getCurrentScreen();
		this.callback = callback; 
		capturing = true;

		try {
			this.callback = callback;

			startCamera(0);
			/* Display the Capture screen */
			Item.app.setCurrentScreen(this);
			player.start();
			
			int sourceWidth = videoControl.getSourceWidth();
			int sourceHeight = videoControl.getSourceHeight();
            displayHeight = getHeight();
            // The preview fills the height and keeps the source's aspect ratio. With a 320x240
            // source and height 300 the width is 400. If that is wider than getWidth(), for
            // example 240, it becomes 240x180.
            displayWidth = getHeight()*sourceWidth/sourceHeight;
			if (displayWidth > getWidth() || displayHeight > getHeight())
			{
				displayWidth = getWidth();
				displayHeight = getWidth()*sourceHeight/sourceWidth ;
			}
            videoControl.setDisplaySize(displayWidth, displayHeight);
            // This centres the preview inside the screen area.
            videoControl.setDisplayLocation(
                    posX+(width-videoControl.getDisplayWidth())/2,
                    posY+(height-videoControl.getDisplayHeight())/2);
			videoControl.setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
			stop();
			capturing = false;
		}
	}

	/* Toggle camera */
	private synchronized void toggleCamera()
	{  
		// Switching is refused unless capturing, and for 3000 ms after the previous switch. The
		// first switch is always allowed because lastSwitchTime starts at 0.
		if (!capturing || lastSwitchTime+3000 > System.currentTimeMillis())
		return;    
		try {
			try {
				/* Close the current player */
				player.close();
			} catch(Exception ignored) { }

			// The loop polls every 100 ms until the old player is fully closed, and only then is
			// the next one created.
			while (player.getState() != Player.CLOSED)
			Thread.sleep(100);

			player = null;
			videoControl = null;
			System.gc();

			lastSwitchTime = System.currentTimeMillis();

			// The index alternates between 0 and 1. Any other value goes to 1.
			cameraIndex = cameraIndex == 1?0:1;

			startCamera(cameraIndex);
			player.start();

			// The size computed in start is reused for the new camera.
			videoControl.setDisplaySize(displayWidth, displayHeight);
            videoControl.setDisplayLocation(
                    posX+(width-videoControl.getDisplayWidth())/2,
                    posY+(height-videoControl.getDisplayHeight())/2);
			videoControl.setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized byte[] takeSnapshot() throws MediaException
	{
		String encodings;

		byte[] snap = null;
		// This returns null when the platform reports no snapshot encodings.
		if ((encodings = System.getProperty("video.snapshot.encodings")) == null)
		return null;  /* No snapshot support */

		try {
			// A sized JPEG is tried first. If that throws or returns null, a plain JPEG is taken
			// and its MediaException reaches the caller.
			snap = videoControl.getSnapshot("encoding=jpeg&width=320&height=240");
		} catch(Exception ignored) { }
		
		if (snap == null)
			snap = videoControl.getSnapshot("encoding=jpeg");

		return snap;
	}

	/* Stops the capture */
	public final void stop()
	{
		// The flag is cleared first so toggleCamera refuses to run. The player is closed but the
		// field is not cleared.
		capturing = false;
		if (player != null)
		{
			try {
				player.close();
			} catch(Exception ignored) { }
			System.gc();
		}

		if (previousScreen != null)
		Item.app.setCurrentScreen(previousScreen);
	}

	/* Attempts to capture an image from the device camera. */
	private void capture()
	{
		// The capture runs on its own thread, so the key or command handler returns at once.
		new SnapshotThread(this).start();
	}

	/* Key press event handler. */
	public final boolean onKeyPressed(int keyCode)
	{
		switch (keyCode)
		{
			case -5:
			case 13:
					// Key codes -5 and 13 capture and 42 swaps cameras. Every other key is left
					// unhandled.
					capture();
				return true;
			case Canvas.KEY_STAR:
				toggleCamera();
				return true;
		}

		return false;
	}
	
	/* Handle GUI commands */
	public final void onCommand(MenuItem command)
	{
		if (command.equals(cancelCmd))
		{
			/* Cancels the camera view */
			photoData = null;
			photo = null;
			stop();
		} else if (command.equals(captureCmd))
		{
			capture();			
		} else if (command.equals(swapCmd))
		{
			toggleCamera();
		} else if (command.equals(backCmd))
		{
			/* Back to the preview from regret taking a photo */
			Item.app.setCurrentScreen(self);
			
			photoData = null;
			photo = null;
			System.gc();

			try {
				// If restarting the preview fails, the screen is left and the error is shown.
				player.start();
			} catch(Exception e)
			{
				e.printStackTrace();
				stop();
				MainScreen.showAlert(e.toString());
			}
		} else if (command.equals(acceptCmd))
		{
			photo = null;
			
			// The camera is stopped before the callback runs. The callback gets null if no photo
			// data was set.
			stop();
			System.gc();		
			
			/* Give the caller the image */
			callback.onSnapshot(photoData);

			/* Give the GC alot of help sifting through memory */
			photoData = null;
		}
	}

	/* Accessors for the capture thread */
	static MenuItem getAcceptCmd(CameraCapture capture)
	{
		return capture.acceptCmd;
	}

	static MenuItem getBackCmd(CameraCapture capture)
	{
		return capture.backCmd;
	}

	static CameraCapture getSelf(CameraCapture capture)
	{
		return capture.self;
	}

	static void setPhoto(CameraCapture capture, Image image)
	{
		capture.photo = image;
	}

	static byte[] getPhotoData(CameraCapture capture)
	{
		return capture.photoData;
	}

	static Image getPhoto(CameraCapture capture)
	{
		return capture.photo;
	}

	static String getWaitText()
	{
		return strWait;
	}

	static byte[] snapshotOf(CameraCapture capture) throws MediaException
	{
		return capture.takeSnapshot();
	}

	static void setPhotoData(CameraCapture capture, byte[] data)
	{
		capture.photoData = data;
	}

	static Player getPlayer(CameraCapture capture)
	{
		return capture.player;
	}

	static ImageItem getOverlay(CameraCapture capture)
	{
		return capture.overlay;
	}
}
