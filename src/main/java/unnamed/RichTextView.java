/*
 * Wrapping text view that splits appended text into plain and link pieces and lays them out row by
 * row. It paints only rows inside the clip and lets keys step through the links and open one.
 * Layout writes markers into each piece's buffer: a 0 char replaces a space at a wrap, and a 1
 * char marks a forced break. paint splits lines on these markers and on '\n', and getText strips
 * them again. cursor keeps the next free x, so pieces appended after the first layout continue on
 * the current row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichTextView extends Item {
    /**
     * Starts at 1 because even an empty view takes one row.
     */
    private int rowCount = 1;
    private int lineHeight;
    /**
     * Floor for lineHeight set by setLineHeight; updateHeight raises lineHeight to the font height
     * when that is taller.
     */
    private int minLineHeight;
    private Vector items = new Vector();
    private Vector links = new Vector();
    private int offset = 0;
    private TextPiece selectedLink;
    /**
     * Position of selectedLink within links, or -1 when there is none.
     */
    private int linkIndex = -1;
    /**
     * Its x is where the next appended item starts on the last row; addEntry and addImage lay out
     * from it.
     */
    private IntPoint cursor = new IntPoint(0,0);

    public RichTextView(BaseScreen parent) {
	super(parent);
	marginX = 4;
    }

    /**
     * Takes the width from the container, rewraps every item from the start and recomputes height.
     * Setting dirty lets paint run and switches appends to incremental layout from then on.
     */
    protected final void layout(int w, int h) {
	synchronized (lock) {
	    this.width = w;
	    layoutItems();
	    updateHeight();
	    dirty = true;
	}
    }

    /**
     * Returns true only when the height changed, so callers relayout the parent only then; widths
     * of 16 or less leave height as it was. Example: 3 rows of 12 px with marginY 2 give 40. A line
     * height set by setLineHeight stays unless the font is taller.
     */
    private boolean updateHeight() {
	synchronized (lock) {
	    this.lineHeight = Math.max(this.minLineHeight, MainScreen.plainFont.getHeight());
	    int oldHeight = height;
	    if (this.width <= 16)
		return false;
	    height = rowCount * this.lineHeight + 2 * this.marginY;
	    if (height < 0)
		height = 0;
	    if (width < 0)
		width = 0;
	    return oldHeight != height;
	}
    }

    /**
     * Rewraps from scratch. layoutText turns old 0 markers back into spaces and drops old 1
     * markers as it meets them, so a new width starts from plain text.
     */
    private void layoutItems() {
	rowCount = 1;
	// not worth the trouble if our total width is really small
	if (width < 16)
	    return;

	IntPoint index = new IntPoint(0, 0);

	for (int i = 0; i < items.size(); ++i) {
	    if (items.elementAt(i) instanceof TextPiece) {
		TextPiece str;
		str = (TextPiece) items.elementAt(i);
		// For each text piece, topY holds the y of its first row and startX the x it begins at;
		// bottomY is set to the y just below its last row, which paint uses to skip pieces outside
		// the clip.
		str.topY = (rowCount-1)*lineHeight;
		str.startX = index.x;
		layoutText(str, index, str.isLink? MainScreen.boldFont
						    : MainScreen.plainFont);
		str.bottomY = rowCount*lineHeight;
	    } else if (items.elementAt(i) instanceof ImageSlot) {
		ImageSlot slot;
		slot = (ImageSlot) items.elementAt(i);
		slot.offsetY = (rowCount-1)*lineHeight;
		slot.offsetX = index.x;
		layoutImage(slot, index);
	    }
	}

	cursor = index;
    }

    /**
     * rowLen is in pixels and includes both margins. Example: width 40, marginX 4 and 6 px chars
     * on a row starting at x 0 give 8+30=38 after five chars, and the sixth reaches 44, which
     * forces a break.
     */
    private void layoutText(TextPiece str, IntPoint index, Font font) {
	// not worth the trouble if our total width is really small
	if (width < 16)
	    return;
	StringBuffer value = str.buffer;
	str.topY = (rowCount-1)*lineHeight;
	str.startX = index.x;

	// a 0 char marks a wrapped space, a 1 char a forced break
	int lastSpace = -1;
	int newIndex;
	char c;
	int rowLen = index.x + 2*marginX;
	for (newIndex = 0; newIndex < value.length(); ++newIndex) {
	    c = value.charAt(newIndex);
	    if (c == 0) {
		value.setCharAt(newIndex, ' ');
		c = ' ';
	    } else if (c == 1) {
		value.deleteCharAt(newIndex);
		c = value.charAt(newIndex);
	    }

	    if (c == ' ') {
		lastSpace = newIndex;
	    } else if (c == '\n') {
		rowLen = 2*marginX;
		index.x = 0;
		++rowCount;
		lastSpace = -1;
		continue;
	    }
	    rowLen += font.charWidth(c);

	    // On overflow, the last space on the row becomes a 0 marker and scanning resumes after it.
	    // With no space, a piece that began mid-row moves whole to the next row through a leading
	    // 1. A piece that began at column 0 is cut with a 1 before the overflowing char, which is
	    // then counted again on the new row.
	    if (rowLen > width) {
		if (lastSpace == -1) {
		    if (index.x != 0) {
			// go to next line
			value.insert(0, (char)1);
			newIndex = 0;
		    } else
			value.insert(newIndex, (char)1);
		} else {
		    value.setCharAt(lastSpace, (char)0);
		    newIndex = lastSpace;
		}

		rowLen = 2*marginX;
		index.x = 0;
		++rowCount;
		lastSpace = -1;
	    }
	}
	// Leaves the pixel width used on the last row, margins excluded, for the next item.
	index.x  = rowLen - 2*marginX;
    }

    /**
     * Wraps the image to a new row when its width plus both margins would not fit. Each image
     * advances x by its width plus a 1 px gap.
     */
    private void layoutImage(ImageSlot slot, IntPoint index) {
	Image img = slot.image;

	if (index.x + img.getWidth() + (marginX << 1) > width) {
	    ++rowCount;
	    index.x = 0;
	}

	slot.offsetY = (rowCount-1)*lineHeight;
	slot.offsetX = index.x;
	index.x += img.getWidth() + 1;
    }

    /**
     * Does nothing before the first layout. Each visible text piece is painted one row per marker
     * or newline, with y advancing by lineHeight; its tail is painted last and its width kept in
     * index.x.
     */
    public final void paint(Graphics g, boolean full) {
	if (!dirty)
	    return;

	synchronized (lock) {
	    int originalY = 0, clipEnd = 0;

	    originalY = g.getClipY();
	    // clipEnd holds the clip's bottom edge, not a width; items starting below it end the
	    // loop.
	    clipEnd = g.getClipY() + g.getClipHeight();

	    IntPoint index = new IntPoint(0, posY+marginY);

	    for (int i = 0; i < items.size(); ++i) {
		// Once the current y is below the clip bottom, the loop ends and later items are not
		// painted.
		if (index.y > clipEnd)
		    break;
		Object oo = items.elementAt(i);
		if (oo instanceof TextPiece) {
		    TextPiece str = (TextPiece) oo;
		    // topY and bottomY come from layout. A piece is skipped when it ends above the clip or
		    // starts at or below the clip bottom.
		    if ((posY + str.bottomY < originalY)
			|| (posY + str.topY >= clipEnd))
			continue;
		    index.x = str.startX;
		    index.y = posY + marginY + str.topY;

		    Font font = str.isLink
				    ? MainScreen.boldFont
				    : MainScreen.plainFont;
		    g.setFont(font);

		    StringBuffer text = str.buffer;

		    int startIndex = 0;
		    int hiddenEnd = g.getClipY() + g.getClipHeight();

		    int newIndex;
		    for (newIndex = 0; newIndex < text.length(); ++newIndex) {
			if (text.charAt(newIndex) != '\n'
			    && text.charAt(newIndex) != 0
			    && text.charAt(newIndex) != 1)
			    continue;

			// The row text runs up to the marker and leaves the marker out; startIndex then skips
			// past it.
			char chars[] = new char[newIndex-startIndex];
			text.getChars(startIndex,newIndex,chars,0);

			if (index.y >= hiddenEnd)
			    break;
			paintLine(g, chars, str, index, this, font);
			index.y += this.lineHeight;
			index.x = 0;
			startIndex = newIndex + 1;
		    }
		    if (startIndex < text.length()) {
			char chars[] = new char[text.length()-startIndex];
			text.getChars(startIndex, text.length(), chars, 0);

			if (index.y < hiddenEnd) {
			    paintLine(g, chars, str, index,
				      this, font);
			}

			index.x += font.charsWidth(chars, 0, chars.length);
		    }
		} else if (oo instanceof ImageSlot) {
		    ImageSlot s = (ImageSlot) oo;
		    // Images are drawn only when some part of them overlaps the clip vertically, and are
		    // centred in their row.
		    if (posY + s.offsetY + s.image.getHeight() >= originalY
			&& posY + s.offsetY < clipEnd) {

			index.x = s.offsetX;
			index.y = posY + marginY + s.offsetY;
			Image image = s.image;
			g.drawImage(image,
					   index.x + posX
					   + marginX,
					   index.y + lineHeight / 2,
					   Graphics.LEFT
					   | Graphics.VCENTER);
			index.x += image.getWidth() + 1;
		    }
		}
	    }
	}
    }

    /**
     * The selected link gets a selection-colour background only while the view is active. Text is
     * drawn bottom-aligned to the row's lower edge.
     */
    private static void paintLine(Graphics g, char[] chars, TextPiece str,
				  IntPoint index, RichTextView parent,
				  Font font) {
	if (str == parent.selectedLink && parent.active) {
	    g.setColor(ThemeLoader.selectionColor);
	    g.fillRect(index.x+parent.posX+parent.marginX, index.y,
		       font.charsWidth(chars, 0, chars.length),
		       parent.lineHeight);
	}
	// Links use the link colour; other pieces use color when it is not negative.
	g.setColor(str.isLink? ThemeLoader.linkColor
	    : str.color>=0? str.color: ThemeLoader.textColor);

	g.drawChars(chars, 0, chars.length, index.x+parent.posX+parent.marginX,
		    index.y+parent.lineHeight, Graphics.BOTTOM|Graphics.LEFT);
    }

    /**
     * A key handler gets the first chance at the key. The first two pairs of key codes step the
     * link selection back and forward, returning false at either end so the key is not consumed.
     * The last pair opens the selected link.
     */
    protected final boolean onKeyPressed(int key) {
	if (keyHandler != null && keyHandler.handleKey(key))
	    return true;
	switch (key) {
	    case -1:
	    case -38:
		if (linkIndex <= 0)
		    return false;
		TextPiece prevLink = (TextPiece) links.elementAt(linkIndex-1);
		if (posY + prevLink.topY < posY)
		    return false;
		--linkIndex;
		selectedLink = prevLink;
		parent.repaintIfAttached();
		return true;

	    case -2:
	    case -39:
		if (linkIndex >= links.size() - 1)
		    return false;
		TextPiece nextLink = (TextPiece) links.elementAt(linkIndex+1);
		// The next link is taken only if its top row lies within the view's height.
		if (posY + nextLink.topY >= posY+height)
		    return false;
		++linkIndex;
		selectedLink = nextLink;
		parent.repaintIfAttached();
		return true;

	    case -5:
	    case -42:
		if (selectedLink == null)
		    break;
		StringBuffer q = new StringBuffer(selectedLink.buffer.toString());
		for (int n = 0; n < q.length(); ++n) {
		    if (q.charAt(n) == 0 || q.charAt(n) == 1)
			q.deleteCharAt(n);
		}
		String url = q.toString();
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
		    url = new StringBuffer("http://").append(url).toString();
		}
		app.openUrl(url);
	}
	return false;
    }

    protected final boolean onKeyReleased(int key) {
	// do nothing
	return false;
    }

    public final void appendText(String str) {
	appendFormatted(str, ThemeLoader.textColor);
    }

    public final void appendFormatted(String str, int style) {
	synchronized (lock) {
	    int index;
	    int index2;
	    int index3;
	    while (str.length() > 0) {
		index = str.indexOf("http://");
		index2 = str.indexOf("https://");
		if (index2 >= 0 && (index < 0 || index2 < index)) index = index2;
		index3 = str.indexOf("www.");
		if (index3 >= 0 && (index < 0 || index3 < index)) index = index3;
		if (index == -1)
		    break;

		addEntry(str.substring(0, index), style, false);
		String rem = str.substring(index);

		// the link ends at the first space or line break
		index = rem.indexOf(' ');
		index2 = rem.indexOf('\r');
		if (index2 >= 0 && (index < 0 || index2 < index)) index = index2;
		index3 = rem.indexOf('\n');
		if (index3 >= 0 && (index < 0 || index3 < index)) index = index3;

		if (index == -1)
		    index = rem.length();
		// Link pieces get -1 as color; the space or line break ending a link stays at the start of
		// the following text.
		addEntry(rem.substring(0, index), -1, true);

		if (index == rem.length())
		    str = "";
		else
		    str = rem.substring(index);
	    }

	    if (str.length() > 0) {
		addEntry(str, style, false);
	    }

	    updateHeight();
	}
	// After the first layout, the parent relayouts and repaints after every append, since new rows
	// may change height.
	if (dirty) {
	    parent.onLayout();
	    parent.repaintIfAttached();
	}
    }

    /**
     * \r becomes \n so layout and paint see one kind of break. Every new link becomes the selected
     * one, and linkIndex advances with links. After the first layout, the piece is wrapped from
     * cursor at once, and bottomY is set as layoutItems would set it.
     */
    private void addEntry(String value, int color, boolean isUrl) {
	TextPiece newStr =
		new TextPiece(this);
	StringBuffer sbTemp =
		    new StringBuffer(value.replace('\r','\n'));
	if (isUrl) {
	    selectedLink = newStr;
	    ++linkIndex;
	}
	newStr.buffer = sbTemp;
	newStr.isLink = isUrl;
	newStr.color = color;
	items.addElement(newStr);
	if (isUrl)
	    links.addElement(newStr);
	if (dirty) {
	    layoutText(newStr, cursor, isUrl? MainScreen.boldFont
					    : MainScreen.plainFont);
	    newStr.bottomY = rowCount*lineHeight;
	}
    }

    /**
     * Lays out the image from cursor after the first layout; the parent relayouts only when the
     * height changed.
     */
    public final void addImage(Image img) {
	synchronized (lock) {
	    ImageSlot slot = new ImageSlot(this);
	    slot.image = img;
	    items.addElement(slot);
	    if (dirty)
		layoutImage(slot, cursor);
	}

	if (dirty) {
	    if (updateHeight())
		parent.onLayout();
	    parent.repaintIfAttached();
	}
    }

    /**
     * Replaces all items with one plain piece; the links go with them.
     */
    public final void setText(String text) {
	// Clears the selection and link index together with the items, so key handling starts fresh.
	synchronized (lock) {
	    items.removeAllElements();
	    links.removeAllElements();
	    selectedLink = null;
	    linkIndex = -1;
	    TextPiece entry = new TextPiece(this);
	    entry.buffer = new StringBuffer(text);
	    items.addElement(entry);

	    if (dirty) {
		layoutItems();
	    }
	}
	if (dirty) {
	    if (updateHeight())
		parent.onLayout();
	    parent.repaintIfAttached();
	}
    }

    /**
     * Sets the floor as well as the current height and rewraps at once, because topY and bottomY
     * depend on lineHeight.
     */
    public final void setLineHeight(int h) {
	synchronized (lock) {
	    this.lineHeight = this.minLineHeight = h;
	    layoutItems();
	}
	if (dirty) {
	    if (updateHeight())
		parent.onLayout();
	    parent.repaintIfAttached();
	}
    }

    public final int getLineHeight() {
	return this.lineHeight;
    }

    public final boolean isEmpty() {
	return (items.size()==0);
    }

    /**
     * Rebuilds plain text from the pieces: 0 markers turn back into spaces, 1 markers are dropped,
     * and images add nothing.
     */
    public final String getText() {
	StringBuffer out = new StringBuffer();
	for (int i = 0; i < items.size(); ++i) {
	    Object oo = items.elementAt(i);
	    if (oo instanceof TextPiece) {
		TextPiece str = (TextPiece) oo;
		for (int n = 0; n < str.buffer.length(); ++n) {
		    char appChar = str.buffer.charAt(n);
		    if (appChar == 0)
			out.append((char)32);
		    else if (appChar != 1)
			out.append(appChar);
		}
	    }
	}
	return out.toString();
    }
}
