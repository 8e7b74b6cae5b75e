package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MainScreen extends BaseScreen implements PlayerListener {
	private static final String optionsLabel = Labels.get("shGUICmdOptions");
    public static final String yesLabel = Labels.get("shGUICmdYes");
    public static final String noLabel = Labels.get("shGUICmdNo");

    public static int dragThreshold = 20;
    public static int volume = 100;

    public static Font plainFont;
    public static Font boldFont;
    public static Font underlinedFont;
    public static Font titleFont;

    public static boolean paintEnabled = false; // repaints are only requested while this is set
    public static boolean soundEnabled = true;
    public static boolean showDebugLines = false;
    
    private static int barHeight;
    private static int softKeyWidth;
    private static int titleHeight;
    
    static Item dragOwner;
    private static PopupMenu menuHandler;
    private static Tooltip progressBox;
    static Display display;

    private static Player player;
    private static boolean playing;
    private static String currentSoundName = "";
    private static Object soundLock = new Object();
    /**
     * The updated time is used to measure how long the user has been idle.
     */
    public long lastInputTime = System.currentTimeMillis(); // time of the last key or pointer input
    
    Vector pendingCommands = new Vector(); // contains the MenuItem objects that are currently shown
    MenuItem backCommand;
    RepeatThread keyRepeatThread;
    /**
     * this means a full repaint is waiting; a child means only that child is repainted; null means
     * nothing is waiting.
     */
    Item repaintTarget = this;
    protected static SplashCanvas canvas = null; // non-null once an instance has been created
    private boolean messageVisible = false;
    private String messageText = "";
    private String titleText = "";
    
    private Item currentScreen;
    private Item overlayScreen;
    private Stack overlayStack = new Stack();
    
    private int rightEdge;
    private int bottomEdge;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    
    private MessageTimer messageTimer;
    private Calendar calendar = Calendar.getInstance();
	private MIDlet midlet;
	private int sizeClass;

    public MainScreen(MIDlet midlet) {
    	super();
        display = Display.getDisplay(midlet);
        this.midlet = midlet;
        
        // Only one instance may exist; a second call fails here, after the shared display field
        // has already been set again.
        if (canvas != null) {
            throw new RuntimeException("Can't create more instances of class Screen.");
        }

        // From here on getInstance() returns this instance.
        Item.app = this;

        canvas = new SplashCanvas(this, display, this);
        menuHandler = new PopupMenu(this);
        MultiTapInput.init();

        new TextBoxScreen(); // pre-create a TextBoxScreen

        messageTimer = new MessageTimer(this);
        messageTimer.start();
        
        keyRepeatThread = new RepeatThread(this);
        keyRepeatThread.start();
        
        progressBox = new Tooltip();

        // start the background updater thread
        new ClockThread(this).start();
    }
    
    public final void setFontSize(int fontSize) {
		this.sizeClass = fontSize;

        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

	    // fontSize 0 picks the size automatically; 2 or more forces at least medium. Example:
	    // height 320 with a 14 pixel small font gives 22 rows, which is more than 20, so medium is
	    // used.
	    if (fontSize > 1 || (fontSize == 0 && this.height / plainFont.getHeight() > 20)) {
	        // use medium fonts for larger size classes or when more than 20 rows fit on the screen
	        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	        underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
	        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	    }

	    // This test uses plainFont as chosen above, so in automatic mode large is only picked when
	    // more than 20 medium rows still fit. Example: a 16 pixel medium font on a 320 pixel
	    // screen gives exactly 20 rows, so medium stays. With 3 or more the title font stays at
	    // the large size set in the block above.
	    if (fontSize > 2 || (fontSize == 0 && this.height / plainFont.getHeight() > 20)) {
	        // use large fonts for the largest size class or when still more than 20 rows fit on the screen
	        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	        underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
	    }

	    // update component size if already laid out
		if(dirty) {
			layout(this.width, this.height);
		}
	}

    private void computeBounds(Item child) {
        // set clipping rectangle for child
        clipX = posX;
        clipY = posY;
        clipWidth = this.width;
        clipHeight = this.height - barHeight;

        if(child.label != null) {
            // child has a title
            clipY += titleHeight;
            clipHeight -= titleHeight;
        }
    }

    /**
     * Lays out this screen and its child screens for the given size.
     */
    protected final synchronized void layout(int width, int height) {
    	posX = 0;
    	posY = 0;
    	this.width = width;
    	this.height = height;

        // convenience member variables
        bottomEdge = posY + this.height; // bottom of the screen
        rightEdge = posX + width; // right border of the screen

        // setFontSize must run before the bar and title heights below, because they are measured
        // from the fonts it sets.
        if(!dirty) { // fonts are set up on the first layout only
        	setFontSize(sizeClass);
        }

        // Example: a 13 pixel bold font gives 15, which is raised to 16; a 20 pixel font gives 22.
        barHeight = boldFont.getHeight() + 2 > 16 ? boldFont.getHeight() + 2 : 16; // must be at least 16 pixels high
        // The soft key width is the width of eight bold "O" characters. It sets both the soft key
        // frame width and the tap area in onPointerReleased.
        softKeyWidth = boldFont.stringWidth("OOOOOOOO");
        titleHeight = titleFont.getHeight() + 2;

        if (currentScreen != null) {
        	positionScreen(currentScreen);
        }
        
        // Every overlay on the stack is laid out, not only the topmost one, because the lower ones
        // are painted as well.
        for(int i = 0; i < overlayStack.size(); i++){
        	positionOverlay((Item)overlayStack.elementAt(i));
        }

        // Setting dirty marks the screen as laid out; children pushed or set later are positioned
        // at once only after this.
        this.dirty = true;
    }
    
    private void positionOverlay(Item overlay){
		computeBounds(overlay);
		overlay.layout(clipWidth, clipHeight);
		overlay.setPosition(clipX, clipY);
	}
    
    private void positionScreen(Item screen){
		computeBounds(screen);
		screen.layout(clipWidth, clipHeight);
		screen.setPosition(clipX, clipY);
	}
    
    /**
     * Sets the active state of this component and of the topmost child screen.
     */
    protected final synchronized void setActive(boolean active) {
    	super.setActive(active);
    	
    	// Only the topmost screen is active: the top overlay if there is one, otherwise the
    	// current screen.
    	if (overlayScreen != null) {
    		overlayScreen.setActive(active);
    	} else if (currentScreen != null) {
            currentScreen.setActive(active);
        }
    }
    
    /**
     * Sets the attached state of this component and of all child screens.
     */
    protected final synchronized void setAttached(boolean attached) {
    	super.setAttached(attached);
    	for (int i = 0; i < overlayStack.size(); i++) {
    		Item screen = (Item)overlayStack.elementAt(i);
            screen.setAttached(attached);
    	}
    	if (overlayScreen != null) {
    		overlayScreen.setAttached(attached);
        }
        if (currentScreen != null) {
            currentScreen.setAttached(attached);
        }
    }
    
    /**
     * Used to switch to a new screen 
     */
    public final synchronized void setCurrentScreen(Item screen) {
        // Deactivate and detach the old screen before the field is replaced; after that it can no
        // longer be reached.
        if (this.currentScreen != null) {
            // first un-attach old screen
        	this.currentScreen.setActive(false);
        	this.currentScreen.setAttached(false);
        }
        
        // A popup menu that is still open would show the commands of the old screen.
        if (menuHandler.isAttached()) {
            // remove the old menu, since it is no longer needed
        	menuHandler.dismiss();
        }

        this.currentScreen = screen;
        if (this.currentScreen != null) {
            if (this.dirty) {
            	positionScreen(this.currentScreen);
            }

            // Commands are collected after the new screen is assigned, so the soft keys show the
            // new screen's commands.
            flushCommands();

            if (this.attached) {
            	this.currentScreen.setAttached(true);
            }
            
            // A screen set while an overlay is showing stays inactive until the last overlay is
            // popped.
            if (overlayScreen == null) {
            	this.currentScreen.setActive(true);
            }
        }
    	repaintIfAttached();
    }
    
    /**
     * Puts a screen on top of the overlay stack.
     * @param screen the screen to set as overlay
     */
    public final void pushOverlay(Item screen) {
        // The whole update runs under this screen's lock, so the stack and overlayScreen change
        // together and never while paint walks them.
        synchronized(this) {
            // A null screen is rejected before any state is changed.
            if (screen == null) { 
                throw new NullPointerException();
            }
            
            // overlay the old screen with the new one
            if(currentScreen != null && currentScreen.active) {
            	currentScreen.setActive(false);
            }

            if (overlayScreen != null) {
                // deactivate current overlay
            	overlayScreen.setActive(false);
            }

            // set the new overlay
            overlayScreen = screen;
            overlayStack.push(overlayScreen);
            
            if (dirty) {
                positionOverlay(overlayScreen);
            }

            if (attached) {
            	overlayScreen.setAttached(true);
            }
            
            if(active){
            	overlayScreen.setActive(true);
            }
        }
        
        repaintIfAttached();
    }
    
    public final void popOverlay(Item overlay) {
        synchronized(this) {
        	// remove overlay from list of overlays
            overlayStack.removeElement(overlay);
            overlay.setActive(false);
            overlay.setAttached(false);
            
            if (overlayStack.size() > 0) {
                // use previous element of the stack as current overlay
            	overlayScreen = (Item)overlayStack.peek();
                computeBounds(overlayScreen);
                if(active){
                	overlayScreen.setActive(true);
                }
            } else {
                // no overlay left on stack, show current screen instead
            	overlayScreen = null;
                
                if (currentScreen != null) {
                    // restore visibility of current component, if any
                	computeBounds(currentScreen);
                	if(active){
                		currentScreen.setActive(true);
                	}
                }
            }
        }
        
        this.repaintIfAttached();
    }

    public final void repaintIfAttached() {
        synchronized(lock) {
            if (attached && dirty && paintEnabled) {
                // A full repaint replaces any single child that was waiting to be painted.
                repaintTarget = this;
                canvas.repaint();
            }
        }
    }

    protected final void repaintFor(Item child) {
    	synchronized(lock) {
	        // An inactive child below an overlay cannot be painted by itself, because it would be
	        // drawn over the overlay.
	        if(!child.active && overlayScreen != null && child != overlayScreen) {
	            // child is hidden below an overlay. Repaint the whole screen.
	            repaintIfAttached();
	            return;
	        }
	        
	        if (repaintTarget != null) {
	            // Only one child can be painted on its own; a second request, or a full repaint
	            // already waiting, leads to a full repaint.
	            if (repaintTarget == child) {
	                canvas.repaint();
	            } else {
	                // more than one component wants to paint. Paint whole screen.
	                repaintIfAttached();
	            }
	        } else if (attached && dirty && paintEnabled) {
	            repaintTarget = child;
	            canvas.repaint();
	        }
    	}
    }

    protected final void paintBackground(Graphics graphics) {
        if (ThemeLoader.backgroundImage != null) {
            graphics.drawImage(ThemeLoader.backgroundImage, this.posX + this.width / 2, this.posY + this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        graphics.setColor(ThemeLoader.backgroundColor);
        graphics.fillRect(posX, posY, this.width, this.height);
    }

    private void drawTitleBar(Graphics graphics, String titleText) {
        graphics.setClip(posX, posY, this.width, this.height);

        graphics.setFont(titleFont); // draw title
        graphics.setColor(ThemeLoader.titleBarColor);
        graphics.fillRect(posX, posY, this.width, titleHeight);

        graphics.setColor(ThemeLoader.titleColor);
        // The title sits on the bottom of the title bar, one pixel above the divider.
        graphics.drawString(titleText, posX + this.width / 2, posY + titleHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);

        // draw divider between title and content
        graphics.setColor(ThemeLoader.titleDividerColor);
        // The divider is on the last row of the title bar, since titleHeight is the font height
        // plus 2.
        graphics.drawLine(posX, posY + titleFont.getHeight() + 1, posX + this.width, posY + titleFont.getHeight() + 1);
    }

    private void drawMessage(Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);

        int height = plainFont.getHeight() + 4;
        // The box is 16 pixels wider than the text, with 8 pixels of padding on each side, and
        // lies against the right edge. Example: text 60 pixels wide gives a 76 pixel box starting
        // at width - 76.
        int width = plainFont.stringWidth(messageText) + 16;

        drawFrameImage(graphics, ThemeLoader.messageFrame, this.width - width, 0, width, height);

        // now draw the text itself
        graphics.setColor(ThemeLoader.messageColor);
        graphics.setFont(plainFont);
        graphics.drawString(messageText, this.width - width + 8, 2, 0);
    }
 
    /**
     * Draws the command bar and title at the bottom of the screen.
     */
    public final void drawBottomArea(Graphics graphics, boolean onlyBar) {
        graphics.setClip(posX, posY, this.width, this.height);

        String leftLabel = null;
        String rightLabel = null;

        // With one command its own label is shown; with several, the generic options label is
        // shown and the left soft key opens the menu.
        if (pendingCommands.size() > 0) { // draw left menu command
            if (pendingCommands.size() == 1) {
                MenuItem menuItem = (MenuItem)pendingCommands.elementAt(0);
                leftLabel = menuItem.text;
            } else {
                leftLabel = optionsLabel;
            }
        }

        if (backCommand != null) { // draw right menu command
            rightLabel = backCommand.text;
        }
        
        drawSoftKeys(graphics, leftLabel, rightLabel);
	}

    /**
     * Draws the softkeys at the bottom of the screen.
     * @param graphics the graphics context
     * @param labelLeft the label on the left softkey
     * @param labelRight the label on the right softkey
     */
    public final void drawSoftKeys(Graphics graphics, String labelLeft, String labelRight) {
    	int bottomLabelY = bottomEdge - barHeight;
    	graphics.setClip(posX, bottomLabelY, this.width, barHeight);

    	// draw bottom label background
        graphics.setColor(ThemeLoader.backgroundColor);
        graphics.fillRect(posX, bottomEdge - barHeight, this.width, barHeight);
        if(ThemeLoader.softKeyBarImage != null) {
            // tile the soft key bar image
            int imageWidth = ThemeLoader.softKeyBarImage.getWidth();
            // The tile is cut to the bar height. The tile count rounds up by one so the last tile
            // reaches the right edge. Example: width 240 with a 50 pixel tile draws 5 tiles
            // covering 250 pixels.
            int imageHeight = ThemeLoader.softKeyBarImage.getHeight() > barHeight ? barHeight : ThemeLoader.softKeyBarImage.getHeight();
            for(int i = 0; i < this.width / ThemeLoader.softKeyBarImage.getWidth() + 1; i++) {
                graphics.drawRegion(ThemeLoader.softKeyBarImage, 0, 0, imageWidth, imageHeight, Sprite.TRANS_NONE, imageWidth * i, bottomEdge - barHeight, Graphics.LEFT | Graphics.TOP);
            }
        }

        // draw rounded left menu command, if any
        if (ThemeLoader.leftSoftKeyFrame != null) {
            drawFrameImage(graphics, ThemeLoader.leftSoftKeyFrame, posX, bottomEdge - barHeight, softKeyWidth, barHeight);
        }

        // draw rounded right menu command, if any
        if (ThemeLoader.rightSoftKeyFrame != null) {
            drawFrameImage(graphics, ThemeLoader.rightSoftKeyFrame, rightEdge - softKeyWidth, bottomEdge - barHeight, softKeyWidth, barHeight);
        }
        
        // draw text for menu line if any
        graphics.setColor(ThemeLoader.softKeyColor);
        graphics.setFont(boldFont);
        if (labelLeft != null) {
            graphics.drawString(labelLeft, posX + 2, bottomEdge - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (labelRight != null) {
            graphics.drawString(labelRight, rightEdge - 2, bottomEdge - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // draw text for bottom label
        graphics.setColor(ThemeLoader.bottomTitleColor);
        graphics.setFont(boldFont);
        graphics.drawString(titleText, posX + this.width / 2, bottomEdge, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void drawDebugLines(Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        // Three lines at a quarter, half and three quarters of the height. Example: bottomEdge 320
        // gives lines at 80, 160 and 240 in green, blue and red.
        int delta = bottomEdge / 4;

        for (int i = 1; i < 4; i++) {
            switch (i % 3) {
                case 1:
                    graphics.setColor(0x00ff00);
                    break;
                case 2:
                    graphics.setColor(0x0000ff);
                    break;
                default:
                    graphics.setColor(0xff0000);
                    break;
            }

            graphics.drawLine(0, i * delta, rightEdge, i * delta);
        }
    }

    protected final synchronized void paintChild(Graphics graphics, Item child) {
    	if(overlayScreen != null) {
    		// there is an overlay screen
            if(child == overlayScreen) {
                // child is an overlay screen
                graphics.setClip(posX, posY, this.width, this.height);
                child.paint(graphics, false);
            } else if (overlayScreen instanceof BaseScreen) {
            	// let the overlay screen paint its own child
            	((BaseScreen)overlayScreen).paintChild(graphics, child);
            }
        } else {
            // there is no overlay screen
        	graphics.setClip(clipX, clipY, clipWidth, clipHeight);

            if (child == currentScreen) {
                // paint the content of the screen 
            	currentScreen.paint(graphics, false);
            } else if (currentScreen instanceof BaseScreen) {
            	// the child is not the screen itself. Try to paint child through screen
            	((BaseScreen)currentScreen).paintChild(graphics, child);
            }
        }
        
        if(showDebugLines) {
            drawDebugLines(graphics);
        }
    }
    
    public final void paint(Graphics graphics, boolean onlyBar) {
    	// Fast path: only the one child that asked for a repaint is painted. The message is drawn
    	// again because the child may have painted over it.
    	if(repaintTarget != null && repaintTarget != this) {
    		// quickly paint a specific child
    		this.paintChild(graphics, repaintTarget);
            
            if (messageVisible && messageText != null) {
                drawMessage(graphics);
            }
    		
    		repaintTarget = null;
    		return;
    	}
    	
    	// do a full paint
        this.paintBackground(graphics);
        
        // draw title at top, if any
        if(currentScreen != null) {
            if (currentScreen.label != null) {
            	drawTitleBar(graphics, currentScreen.label);
            }
            currentScreen.paint(graphics, true);
        }
        // draw temporary message in top right corner, if any
        if (messageVisible && messageText != null) {
            drawMessage(graphics);
        }
        
        // The overlay path returns early, so the bottom area is drawn here instead of at the end.
        synchronized(this){
        	if(overlayScreen != null) {
        		// The bar is drawn before the shade so it is shaded together with the screen
        		// below.
        		drawBottomArea(graphics,onlyBar);
        		// paint the overlays below the topmost one
        		int tmpPosX = posX;
                int tmpPosY = posY;
                int tmpWidth = this.width;
                int tmpHeight = this.height;
                int stackCount = overlayStack.size();
        		
                graphics.setClip(tmpPosX, tmpPosY, tmpWidth, tmpHeight);
                if (stackCount > 0) {
                    // All overlays except the top one are painted here; the top one is painted
                    // after the shade so it stays unshaded.
                    for (int i = 0; i < overlayStack.size() - 1; i++) {
                    	Item screen = (Item)overlayStack.elementAt(i);
                    	screen.paint(graphics, true);
                    }
                }
                
                // shade the background
                graphics.setClip(posX, posY, this.width, this.height);
                drawFrameImage(graphics, ThemeLoader.overlayShade, posX, posY, this.width, this.height);
            	
            	if (overlayScreen != null) {
                	// paint overlay title (if any)
                	if (overlayScreen.label != null) {
                		drawTitleBar(graphics, overlayScreen.label);
                	}
                	
                	// paint overlay
                	overlayScreen.paint(graphics, true);
    			}
                
            	// repaintTarget is cleared after every paint so the next request can target a
            	// single child again.
            	repaintTarget = null;
            	if(showDebugLines) {
                    drawDebugLines(graphics);
                }
                return;
    		}
        }
        
    	drawBottomArea(graphics,onlyBar);
    	if(showDebugLines) {
            drawDebugLines(graphics);
        }
    	repaintTarget = null;
    }
    
    /**
     * Releasing a key stops the repeats started through onKeyRepeated.
     */
    protected final boolean onKeyReleased(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        keyRepeatThread.stopRepeating();
        return false;
    }

    /**
     * Keys go first to the overlay, then to the key handler, then to the current screen; soft keys
     * are handled here only if none of them used the key.
     */
    protected final boolean onKeyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();

        // key codes of letters
        if (keyCode >= 65 && keyCode <= 122) {
            MultiTapInput.fullKeyboard = true;
        }

        // handle key pressed in overlay and all its children
        if (overlayScreen != null) {
            if(overlayScreen.onKeyPressed(keyCode)) {
                return true;
            }
        }

        // handle pressed key in registered KeyHandler
        if (keyHandler != null && keyHandler.handleKey(keyCode)) {
            // handler consumed the given key as input for its processing. Do nothing.
            return true;
        }

        // handle pressed key in main screen and underlying widget tree
        if (currentScreen != null) {
            if(currentScreen.onKeyPressed(keyCode)) {
                return true;
            }
        }

        switch (keyCode) {
            case -6: // left soft key
                // Several commands open the popup menu; a single command is passed on at once
                // without a menu.
                if (pendingCommands.size() > 1) {
                    // show all commands
                    menuHandler.show(pendingCommands, 0, -1);
                } else if (pendingCommands.size() == 1) {
                    // pass the single command directly to registered menu listener
                    PopupMenu.submitCommand((MenuItem)pendingCommands.elementAt(0));
                }
                break;
            case -7: // right soft key
                if (backCommand != null) {
                    PopupMenu.submitCommand(backCommand);
                }
                break;
        }
        // Soft key presses also return false, even when a command was passed on.
        return false;
    }

    protected final void onKeyRepeated(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        keyRepeatThread.trigger(keyCode);
    }

    protected final void onPointerPressed(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        // The drag owner receives all pointer input, even input over the soft key bar or an
        // overlay.
        if (dragOwner != null) { // an item owns the drag
            dragOwner.onPointerPressed(x, y);
            return;
        }
        
        if (overlayScreen != null) {
            overlayScreen.onPointerPressed(x, y);
        } else if (currentScreen != null){
        	currentScreen.onPointerPressed(x, y);
        }
    }

    protected final void onPointerReleased(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        if (dragOwner != null) { // an item owns the drag
            dragOwner.onPointerReleased(x, y);
            return;
        }

        // Taps in the soft key bar act as soft key presses. A tap in the middle of the bar,
        // between the two soft key areas, does nothing.
        if (y > bottomEdge - barHeight) {
            // process softkey command
            if (x < posX + softKeyWidth) {
                onKeyPressed(-6);
            } else if (x > rightEdge - softKeyWidth) {
                onKeyPressed(-7);
            }
        } else {
            if (overlayScreen != null) {
                overlayScreen.onPointerReleased(x, y);
            } else if (currentScreen != null) {
            	currentScreen.onPointerReleased(x, y);
            }
        }
    }

    protected final void onPointerDragged(int x, int y) {
        lastInputTime = System.currentTimeMillis();
        if (dragOwner != null) { // an item owns the drag
            dragOwner.onPointerDragged(x, y);
            return;
        }

        if(overlayScreen != null) {
        	overlayScreen.onPointerDragged(x, y);
        } else if (currentScreen != null) {
        	currentScreen.onPointerDragged(x, y);
        }
    }

    protected final void flushCommands() {
    	// When the popup menu is the overlay, the commands of the screen below are kept, because
    	// the menu is showing them.
    	if (overlayScreen == null || !(overlayScreen instanceof PopupMenu)) {
            // clear the commands of the previous screen
            pendingCommands.removeAllElements();
            backCommand = null;
        }
    	
        if (overlayScreen != null) {
        	if(!(overlayScreen instanceof PopupMenu)) {
        		// the popup menu shows the commands of the underlying screen, so they are kept
                overlayScreen.flushCommands();
            }
        } else {
            if (currentScreen != null) {
            	currentScreen.flushCommands();
            }
        }
        
        super.flushCommands();
    }
    
    static void closeMenu() {
        menuHandler.dismiss();
    }

    public static MainScreen getInstance() {
        return Item.app;
    }

    public final void setKeyHandler(KeyHandler s) {
        keyHandler = s;
    }
    
    public final int getScreenHeight() {
    	return this.height;
    }

    public static void showCanvas() {
        canvas.display.setCurrent(canvas);
    }

    /**
     * Display temporary message in top right corner
     * @param msg the message text
     * @param delay the time in millis to show the message on the screen for
     */
    public static synchronized void showMessage(String msg, int delay) {
        // msg must not be null, since toString() is called on it.
        MainScreen.getInstance().messageText = msg.toString();

        MainScreen.getInstance().messageTimer.timeoutMs = delay;

        // If the message is already showing, only its timeout is restarted and no second wake-up
        // is sent.
        if (MainScreen.getInstance().messageVisible) {
            // message already shown, restart its timeout
            MainScreen.getInstance().messageTimer.requestReset();
        } else {
            // wake up the message timer
            MainScreen.getInstance().messageVisible = true;
            try {
                // notify needs the monitor of the timer thread object, so it is taken here.
                synchronized(MainScreen.getInstance().messageTimer) {
                    MainScreen.getInstance().messageTimer.notify();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        MainScreen.getInstance().repaintIfAttached();
    }

    public static synchronized void showProgress(String text) {
        progressBox.showText(text);
    }

    public static synchronized void hideProgress() { // remove the progress message
        progressBox.hide();
    }

    public static synchronized void showAlert(String msg) {
    	new ErrorBox().showText(msg);
    }

    public static synchronized void showInfo(String msg) {
    	new InfoBox().showText(msg);
    }

    public static int askQuestion(String text) {
        return new QuestionDialog().showText(text);
    }

    /**
     * Plays a sound file unless a sound is playing.
     */
    public static void playSound(String fileName) {
        // The check and the setting of playing happen under soundLock, so only one caller can
        // start a sound at a time.
        synchronized(soundLock) {
            if(playing || !soundEnabled) {
                return;
            }

            playing = true;
        }

        try {
            // The player is kept and reused while the same file is played again; a different file
            // closes it and loads a new one.
            if (!fileName.equals(currentSoundName)) {
                currentSoundName = fileName;
                InputStream stream;

                if (player != null) {
                    player.close();
                }
                
                // A missing resource makes player creation fail, which ends up in the catch below.
                stream = Item.app.getClass().getResourceAsStream(fileName);
                player = Manager.createPlayer(stream, "audio/x-wav");
                player.addPlayerListener(Item.app);
                player.realize();
            }

            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volume);

            player.start();
        } catch (Exception e) {
            // After a failure the name is cleared so the next call builds a new player instead of
            // reusing this one.
            currentSoundName = "";
            playing = false;
            e.printStackTrace();
        }
    }

    /**
     * Handles the end of media, error and closed events of the sound player.
     */
    public final void playerUpdate(Player p, String event, Object eventData) {
        // Any of these events ends playback and allows the next playSound call to start.
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR) || event.equals(PlayerListener.CLOSED)) {
            synchronized(soundLock) {
                playing = false;
            }
        }
    }

    public static Canvas getCanvas() {
        return canvas;
    }
    
    public final Item getCurrentScreen() {
        return currentScreen;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }
    
	public final void openUrl(String url) {
		if(!url.startsWith("http://") && !url.startsWith("https")) {
			url = "http://" + url;
		}
		
		// try to open URL in default browser
		try{
			// Errors from the platform request are shown as an alert rather than thrown to the
			// caller.
			midlet.platformRequest(url);
        } catch (Exception e1) {
        	showAlert(e1.toString());
        }
	}
    
	public final String getTitle() {
		return this.titleText;
	}

    public static void vibrate(int durationMS) {
        display.vibrate(durationMS);
    }
    
    public static void flashBacklight(int durationMS) {
        display.flashBacklight(durationMS);
    }

    /**
     * Draws a rounded rectangle with the default frame image.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        drawFrameImage(graphics, ThemeLoader.defaultFrame, x, y, width, height);
    }

    /**
     * Draws an Image as a rounded rectangle. Uses 9 positions.
     * @param graphics the graphics context
     * @param imageSet the image holding the corner, edge and middle parts of the rounded rectangle
     * @param startLeft the left position where to draw the rounded rectangle
     * @param startTop the top position where to draw the rounded rectangle 
     * @param width the total width of the rectangle
     * @param height the total height of the rectangle
     */
    public static void drawFrameImage(Graphics graphics, Image imageSet, int startLeft, int startTop, int width, int height) {
        int top; // position to draw
        int left; // position to draw
        int currentWidth; // remaining width
        int currentHeight; // remaining height
        int sliceWidth;
        int step;

        // Frames lying wholly above posY or below bottomEdge are skipped; a frame that only
        // touches one of those edges is still drawn.
        if (startTop <= MainScreen.getInstance().bottomEdge && startTop + height >= MainScreen.getInstance().posY) {
        }
        else {
            return;
        }
        
        // upper left image
        graphics.drawRegion(imageSet, 0, 0, 8, 8,
                Sprite.TRANS_NONE, startLeft, startTop, Graphics.LEFT | Graphics.TOP); // draw image

        // upper right image
        graphics.drawRegion(imageSet, 88, 0, 8, 8,
                Sprite.TRANS_NONE, startLeft + width - 8, startTop, Graphics.LEFT | Graphics.TOP); // draw image

        // lower left image
        graphics.drawRegion(imageSet, 0, 16, 8, 8,
                Sprite.TRANS_NONE, startLeft, startTop + height - 8, Graphics.LEFT | Graphics.TOP); // draw image

        // lower right image
        graphics.drawRegion(imageSet, 88, 16, 8, 8,
                Sprite.TRANS_NONE, startLeft + width - 8, startTop + height - 8, Graphics.LEFT | Graphics.TOP); // draw image

        // limit the middle area to the visible part of the screen
        currentHeight = height - 16;
        top = startTop + 8;

        // Move the start of the middle area down to posY and shorten it to match. Example:
        // startTop -20, height 60, posY 0 gives a middle area from -12 to 32, which is cut to top
        // 0 and currentHeight 32.
        if (top < MainScreen.getInstance().posY) {
            top = MainScreen.getInstance().posY;
            currentHeight = height - MainScreen.getInstance().posY + startTop - 8;
        }

        // Cut the middle area off at the bottom of the screen.
        if (top + currentHeight > MainScreen.getInstance().bottomEdge) {
            currentHeight = MainScreen.getInstance().bottomEdge - top;
        }

        // now draw the middle area, row by row
        while (currentHeight > 0) {
            // Each row is at most 8 pixels high because the middle tile in the image is 8 pixels
            // high.
            step = currentHeight > 8 ? 8 : currentHeight;
            left = startLeft + 8;
            currentWidth = width - 16;

            while (currentWidth > 0) { // from left to right
                // Fill the row in slices of at most 80 pixels, the width of the middle tile.
                // Example: a width of 200 leaves 184 pixels, drawn as 80, 80 and 24.
                sliceWidth = currentWidth > 80 ? 80 : currentWidth;
                graphics.drawRegion(imageSet, 8, 8, sliceWidth, // draw middle image
                        step, Sprite.TRANS_NONE, left, top, Graphics.LEFT | Graphics.TOP);
                left += sliceWidth;
                currentWidth -= sliceWidth;
            }

            top += step;
            currentHeight -= step;
        }

        // draw top and bottom edges
        left = startLeft + 8;
        currentWidth = width - 16;

        // Top and bottom edges are not cut to the screen; only the clip rectangle limits them.
        while (currentWidth > 0) { // from left to right
        	sliceWidth = currentWidth > 80 ? 80 : currentWidth;

            graphics.drawRegion(imageSet, 8, 0, sliceWidth, 8, // draw top image
                    Sprite.TRANS_NONE, left, startTop, Graphics.LEFT | Graphics.TOP);

            graphics.drawRegion(imageSet, 8, 16, sliceWidth, 8, // draw bottom image
                    Sprite.TRANS_NONE, left, startTop + height - 8, Graphics.LEFT | Graphics.TOP);

            left += sliceWidth;
            currentWidth -= sliceWidth;
        }

        // draw left and right edges
        top = startTop + 8;
        currentHeight = height - 16;

        while (currentHeight > 0) {
            step = currentHeight > 8 ? 8 : currentHeight;

            // draw if partially visible
            if (top + 8 > MainScreen.getInstance().posY && top < MainScreen.getInstance().bottomEdge) {
                graphics.drawRegion(imageSet, 0, 8, 8, step, // draw left side of current rectangle
                    Sprite.TRANS_NONE, startLeft, top, Graphics.LEFT | Graphics.TOP);

                // draw right side of current rectangle
                graphics.drawRegion(imageSet, 88, 8, 8, step,
                    Sprite.TRANS_NONE, startLeft + width - 8, top, Graphics.LEFT | Graphics.TOP);
            }

            top += step;
            currentHeight -= step;
        }
    }

	static boolean hasPendingMessage(MainScreen screen) {
		return screen.messageVisible;
	}

	static void clearPendingMessage(MainScreen screen, boolean pendingMessage) {
		screen.messageVisible = false;
	}

	static Calendar getCalendar(MainScreen screen) {
		return screen.calendar;
	}

	static void setTitleText(MainScreen screen, String titleText) {
		screen.titleText = titleText;
	}
}
