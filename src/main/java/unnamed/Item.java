/*
 * Base class for on-screen widgets, keeping their geometry, margins, state flags, label, key
 * handler and a list of commands with an optional default command. Each item reaches the
 * application through the static app reference. flushCommands pushes the item's commands into
 * app.pendingCommands. addCommand, setDefaultCommand and setActive(true) call app.flushCommands,
 * the first two only while the item is active. Input hooks do nothing by default and report keys
 * as not handled. Subclasses supply layout and paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Item {

	/**
	 * fixedWidth and fixedHeight replace the width and height a layout gives; -1 means not fixed.
	 */
	protected int posX, posY, width, height, fixedWidth = -1, fixedHeight = -1;
	protected int marginX = 2, marginY = 2;
	protected boolean dirty, active, attached, selectable = true;
	protected BaseScreen parent;
	protected String label;
	protected KeyHandler keyHandler;
	/**
	 * Shared by every Item, so it must be set before any item is activated, gets a command while
	 * active, or repaints while attached, because those calls dereference it.
	 */
	protected static MainScreen app;

	/**
	 * One more than the parent's depth, so nesting level grows along the parent chain; items built
	 * with the no-argument constructor stay at 0.
	 */
	private int depth;
	private Vector commands = new Vector();
	private MenuItem defaultCommand;
	/**
	 * Guards posX and posY in setPosition; subclasses synchronize on the same object for their own
	 * layout state.
	 */
	protected Object lock = new Object();

	public final void setCommandHandler(CommandHandler l) {
		commandHandler = l;
	}

	CommandHandler commandHandler = null;

	final void dispatchCommand(MenuItem c) {
		if (commandHandler != null)
			commandHandler.onCommand(c);
	}

	Item() {
	}

	public Item(BaseScreen parent) {
		this.parent = parent;
		// The parent is read as an Item to take its depth, so a null parent throws
		// NullPointerException here.
		depth = ((Item) parent).depth + 1;
	}

	protected abstract void layout(int w, int h);

	protected void setActive(boolean active) {
		// app.flushCommands runs before active changes, so during that call isActive() still
		// returns the previous value.
		if (active)
			app.flushCommands();
		this.active = active;
	}

	protected void setAttached(boolean attached) {
		this.attached = attached;
	}

	protected void setPosition(int posX, int posY) {
		synchronized(lock) {
			this.posX = posX;
			this.posY = posY;
		}
	}

	protected abstract void paint(Graphics g, boolean highlights);

	public void repaintIfAttached() {
		if (attached)
			app.repaintFor(this);
	}

	protected void flushCommands() {
		for (int i = 0; i < commands.size(); ++i) {
			// Commands are appended in insertion order with no check for duplicates already
			// pending.
			app.pendingCommands.addElement(commands.elementAt(i));
		}

		if (defaultCommand != null) {
			// The first flushed item that has a default command sets backCommand; later ones leave
			// it unchanged.
			if (app.backCommand == null) {
				app.backCommand = defaultCommand;
			}
		}
	}

	protected static void refreshCommands() {
		app.flushCommands();
	}

	public final void addCommand(MenuItem cmd) {
		commands.addElement(cmd);
		// An inactive item only stores the command; it reaches the app on a later flush.
		if (active) {
			app.flushCommands();
		}
	}

	public final void setDefaultCommand(MenuItem cmd) {
		defaultCommand = cmd;
		if (active) {
			app.flushCommands();
		}
	}

	public final MenuItem getDefaultCommand() {
		return defaultCommand;
	}

	/**
	 * false means the key was not consumed; ItemList overrides this and returns true when it
	 * handles the key.
	 */
	protected boolean onKeyPressed(int keyCode) {
		return false;
	}

	protected boolean onKeyReleased(int keyCode) {
		return false;
	}

	protected void onPointerPressed(int x, int y) { }
	protected void onPointerReleased(int x, int y) { }
	protected void onPointerDragged(int x, int y) { }

	public void setKeyHandler(KeyHandler kh) {
		keyHandler = kh;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public void setLabel(String s) {
		label = s;
		repaintIfAttached();
	}

	public String getLabel() {
		return label;
	}

	public final void setMarginX(int margin) {
		marginX = margin;
	}

	public final void setMarginY(int margin) {
		marginY = margin;
	}

	public final void disableSelection(boolean disable) {
		selectable = false;
	}

	public final boolean isAttached() {
		return attached;
	}

	public final boolean isActive() {
		return active;
	}
}
