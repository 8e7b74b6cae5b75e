/*
 * Shows a grid of punctuation symbols as an overlay pinned to the bottom of the screen, and
 * delivers the chosen one to a CharInputListener. openFor resets the selection, stores the
 * listener and pushes the overlay. Key presses then move a row/column cursor that wraps around the
 * grid, and confirming a cell sends its symbol. layout fixes the cell size and the row and column
 * counts from the title font. setPosition uses those values to place the grid, and paint draws it
 * inside a popup frame with soft keys.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CharPickerScreen extends Item {
	private static final String selectLabel = Labels
			.get("shGUICmdSelect");
	private static final String cancelLabel = Labels
			.get("shGUICmdCancel");
	private int gridHeight;
	private int rows;
	private int columns;
	/**
	 * 31 symbols, laid out row by row, so index = row * columns + column.
	 */
	private char[] symbols = new char[] { '.', ',', '\'', '?', '!',
			'"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&',
			'%', '*', '=', '<', '>', '$', '[', ']', '{', '}', '\\',
			'~', '^', '#', '|' };
	private int cellWidth;
	private int cellHeight;
	private int selColumn;
	private int selRow;
	private int originX;
	private CharInputListener listener;

	protected CharPickerScreen() {
		super(app);
	}

	protected final void layout(int width, int maxHeight) {
		this.width = width;
		height = maxHeight;
		// Each cell is the width of 'M' plus 2 pixels of padding on each side. Columns are however
		// many whole cells fit once a 2-pixel border is taken from each side.
		cellWidth = MainScreen.titleFont.charWidth('M') + 2 * 2;
		columns = (this.width - 2 * 2) / cellWidth;
		// Rows are rounded up so a partial last row still gets drawn. With 31 symbols and 8
		// columns: 31 / 8 = 3, and the remainder 7 adds a fourth row.
		rows = symbols.length / columns;

		if ((symbols.length % columns) != 0) {
			rows++;
		}

		cellHeight = MainScreen.titleFont.getHeight() + 2 * 2;
		// The grid height adds 5 pixels of padding above and below the rows. paint relies on the
		// same 5-pixel inset when it draws lines and text.
		gridHeight = rows * cellHeight + 5 * 2;
		dirty = true;
	}

	protected final void setPosition(int posX, int posY) {
		// Center the grid horizontally and align it to the bottom
		originX = posX + (width - cellWidth * columns) / 2;
		super.setPosition(posX, posY + height - gridHeight);
	}

	protected final boolean onKeyPressed(int keyCode) {
		// Key -7 closes the picker without sending anything.
		if (keyCode == -7) {
			app.popOverlay(this);
			return true;
		} else if ((keyCode == -5) || (keyCode == -6)
				|| (keyCode == -42) || (keyCode == Canvas.KEY_NUM5)) {
			// The listener is set by openFor, so openFor must run before any key reaches this
			// overlay.
			listener.onCharEntered(symbols[selRow * columns
					+ selColumn]);
			listener.commitChar();
			app.popOverlay(this);
			return true;
		} else if ((keyCode == -3) || (keyCode == -38)
				|| (keyCode == Canvas.KEY_NUM4)) {
			selColumn--;
		} else if ((keyCode == -4) || (keyCode == -39) || (keyCode == Canvas.KEY_NUM6)) {
			selColumn++;
		} else if ((keyCode == -1) || (keyCode == Canvas.KEY_NUM2)) {
			selRow--;
		} else if ((keyCode == -2) || (keyCode == Canvas.KEY_NUM8)) {
			selRow++;
		}

		// Moving left from column 0 goes to the last column of the previous row, and moving right
		// past the end goes to the first column of the next row. The row checks below then wrap
		// top to bottom.
		if (selColumn < 0) {
			selRow--;
			selColumn = columns - 1;
		}

		if (selColumn >= columns) {
			selColumn = 0;
			selRow++;
		}

		if (selRow < 0) {
			selRow = rows - 1;
		}

		if (selRow >= rows) {
			selRow = 0;
		}

		// The last row can be only partly filled. With 31 symbols in 8 columns, row 3 column 7 is
		// index 31, which has no symbol, so the cursor jumps back to the first cell.
		if (selRow * columns + selColumn >= symbols.length) {
			selRow = 0;
			selColumn = 0;
		}

		repaintIfAttached();

		return true;
	}

	protected final void paint(Graphics graphics, boolean clear) {
		MainScreen.drawFrameImage(graphics,
				ThemeLoader.popupFrame, posX, posY, width, gridHeight);
		graphics.setColor(ThemeLoader.charPickerGridColor);
		graphics.drawRect(originX, posY + 5, cellWidth * columns - 1,
				gridHeight - 2 * 5 - 1);
		graphics.setFont(MainScreen.titleFont);

		// Inner grid lines are drawn from index 1. Index 0 is already covered by the outer
		// rectangle.
		for (int k = 1; k < rows; k++) {
			graphics.drawLine(originX, posY + 5 + cellHeight * k, originX
					+ cellWidth * columns - 1, posY + 5 + cellHeight * k);
		}

		for (int i = 1; i < columns; i++) {
			graphics.drawLine(originX + cellWidth * i, posY + 5, originX
					+ cellWidth * i, posY + 5 + cellHeight * rows - 1);
		}

		graphics.setColor(ThemeLoader.charPickerSelectionColor);
		graphics.fillRect(originX + cellWidth * selColumn + 1, posY
				+ cellHeight * selRow + 5 + 1, cellWidth - 1,
				cellHeight - 1);
		graphics.setColor(ThemeLoader.charPickerTextColor);
		int i = 0;

		// The break stops the inner loop at the last symbol. Because only the final row can be
		// partial, the outer loop then ends too.
		for (int j = 0; j < rows; j++) {
			for (int l = 0; l < columns; l++) {
				// Each symbol is centred horizontally in its cell from its own width, and sits 2
				// pixels below the cell top.
				graphics.drawChar(symbols[i], originX + cellWidth * l
						+ (cellWidth - MainScreen.titleFont.charWidth(symbols[i])) / 2, posY + 5
						+ 2 + cellHeight * j, Graphics.TOP | Graphics.LEFT);

				if (++i >= symbols.length) {
					break;
				}
			}
		}

		app.drawSoftKeys(graphics, selectLabel, cancelLabel);
	}

	/**
	 * The cursor returns to the first symbol each time the picker opens.
	 */
	public final void openFor(CharInputListener listener) {
		selColumn = 0;
		selRow = 0;
		this.listener = listener;
		app.pushOverlay(this);
	}

	public final void repaintIfAttached() {
		super.repaintIfAttached();
	}
}
