/*
 * Single-line text input item. While active it is attached to MultiTapInput, which delivers
 * characters through onCharEntered and commitChar: composingChar marks a character shown at
 * caretPos that can still be replaced until it is committed and the caret moves past it. paint
 * shifts the text by scrollX so the caret stays inside the box, and the select keys or a pointer
 * release hand the text to a full text box. Clear is the default command; paste is added only when
 * editable.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextField extends Item implements CharInputListener, CommandHandler
{
    private static final String pasteLabel = Labels.get("shGUICmdPaste");
    private static final String clearLabel = Labels.get("shGUICmdClear");
    /**
     * Stays 1 here; updateHeight multiplies the line height by it.
     */
    private int lineCount = 1;
    /**
     * 0 means nothing is being composed.
     */
    protected char composingChar = '\000';
    protected boolean caretVisible;
    protected int caretPos = 0;
    protected StringBuffer text = new StringBuffer();
    /**
     * Horizontal text shift in pixels, 0 or negative, set by paint.
     */
    protected int scrollX;
    protected String title = null;
    private int savedIndex = 0;
    private int savedMode;
    private MenuItem pasteCommand;
    private MenuItem clearCommand;

    public TextField(BaseScreen parent)
    {
        this(parent, null, false);
    }

    public TextField(BaseScreen parent, String title)
    {
        this(parent, title, false);
    }

    public TextField(BaseScreen parent, String title, boolean editable)
    {
        this(parent, title, editable, -1);
    }

    private TextField(BaseScreen parent, String title, boolean editable, int mode)
    {
        super(parent);
        this.pasteCommand = new MenuItem(this, pasteLabel);

        this.marginX = 5;
        this.marginY = 4;
        this.title = title;
        this.clearCommand = new MenuItem(this, clearLabel);
        setDefaultCommand(this.clearCommand);

        // Paste is offered and commands are routed here only for editable fields; clear is the
        // default command either way.
        if (editable) {
            addCommand(this.pasteCommand);
            commandHandler = this;
        }

        this.savedMode = -1;
    }

    protected final void layout(int width, int height)
    {
        this.width = width;
        updateHeight();
        this.dirty = true;
    }

    protected void paint(Graphics g, boolean drawTitle)
    {
        if (!this.dirty) {
            return;
        }

        // Content box inset per side by a 4-pixel border plus the margin.
        int x = this.posX + 4 + this.marginX;
        int y = this.posY + 4 + this.marginY;
        int w = this.width - 2 * (4 + this.marginX);
        int h = this.height - 2 * (4 + this.marginY);

        if (this.title != null)
        {
            if (drawTitle) {
                g.clipRect(this.posX + 2, this.posY, this.width - 4, this.height);
                g.setFont(MainScreen.plainFont);
                g.setColor(ThemeLoader.fieldTitleColor);
                g.drawString(this.title, this.posX + 4, this.posY + 3, Graphics.LEFT | Graphics.TOP);
            }

            // A title, drawn or not, moves the text down one plain-font line.
            y += MainScreen.plainFont.getHeight();
            h -= MainScreen.plainFont.getHeight();
        } else {
            if (!this.active) {
                MainScreen.drawFrame(g, this.posX, this.posY, this.width, this.height);
            }

        }

        MainScreen.drawFrameImage(g, ThemeLoader.textFieldFrame, this.posX + 4, y - this.marginY, this.width - 8, h + 2 * this.marginY);

        g.setFont(MainScreen.boldFont);
        g.setColor(ThemeLoader.fieldTextColor);

        int caretX = x;

        // The caret sits at the width of the text before it plus scrollX. If it plus the composing
        // char passes the right edge, the text shifts left just enough; if it falls left of the
        // box, the text shifts right by half the box, never past 0. E.g. box 100, prefix 130,
        // composing char 6 wide: scrollX becomes -36 and the caret x + 94.
        if (this.caretPos == 0) {
            this.scrollX = 0;
        } else {
            char[] chars = new char[this.caretPos];
            try {
                this.text.getChars(0, this.caretPos, chars, 0);
            } catch (Exception ex) {
            }
            if ((caretX = x + (MainScreen.boldFont.charsWidth(chars, 0, chars.length) + this.scrollX)) + MainScreen.boldFont.charWidth(this.composingChar) > x + w) {
                this.scrollX -= caretX - x - w + MainScreen.boldFont.charWidth(this.composingChar);
                caretX = x + MainScreen.boldFont.charsWidth(chars, 0, chars.length) + this.scrollX;
            } else if (caretX < x) {
                this.scrollX += w / 2;
                if (this.scrollX > 0) {
                    this.scrollX = 0;
                }
                caretX = x + MainScreen.boldFont.charsWidth(chars, 0, chars.length) + this.scrollX;
            }

        }

        // Clips to the content width so shifted text is cut at the box edges.
        g.clipRect(x, this.posY, w, this.height);
        g.setColor(ThemeLoader.fieldTextColor);
        g.drawString(this.text.toString(), x + this.scrollX, y + h, Graphics.LEFT | Graphics.BOTTOM);

        if (this.caretVisible) {
            g.setColor(ThemeLoader.caretColor);
            g.drawLine(caretX, y, caretX, y + MainScreen.boldFont.getHeight());
        }
    }

    private void updateHeight()
    {
        // 8 covers the two 4-pixel border insets; e.g. a font of height 14 and marginY 4 give 30,
        // plus a plain line with a title.
        this.height = (8 + MainScreen.boldFont.getHeight() * this.lineCount + 2 * this.marginY);
        if (this.title != null)
            this.height += MainScreen.plainFont.getHeight();
    }

    protected final void setActive(boolean active)
    {
        super.setActive(active);
        // Paste is shown only while shared text exists; losing focus hides the caret and detaches
        // the input.
        if (active) {
            MultiTapInput.attach(this);
            if (this.savedMode != -1) {
                MultiTapInput.setMode(this.savedMode, false);
            }
            this.pasteCommand.setShown(SharedText.copiedText != null);
        } else {
            this.caretVisible = false;
            MultiTapInput.attach(null);
        }
    }

    public final void setCaretVisible(boolean caretVisible) {
        this.caretVisible = caretVisible;
        repaintIfAttached();
    }

    public final void onCharEntered(char c) {
        // E.g. "ab" with caret 2: entering 'd' gives "abd", then 'e' overwrites it to "abe", and
        // commitChar moves the caret to 3.
        if (this.composingChar == 0) {
            this.text.insert(this.caretPos, c);
        } else {
            this.text.setCharAt(this.caretPos, c);
        }
        this.composingChar = c;
    }

    public final void commitChar() {
        if (this.composingChar != 0) {
            this.composingChar = '\000';
            this.caretPos += 1;
        }
    }

    /**
     * Unlike setText, this does not repaint.
     */
    public final void onText(String selectedText) {
        this.text = new StringBuffer(selectedText);
        this.caretPos = 0;
        this.composingChar = 0;
    }

    public final String getText()
    {
        return this.text.toString();
    }

    public final void setText(String text)
    {
        this.text = new StringBuffer(text);
        this.caretPos = 0;
        this.composingChar = '\000';
        repaintIfAttached();
    }

    public final void insertText(String text)
    {
        this.text.insert(this.caretPos, text);
        this.caretPos += text.length();
        repaintIfAttached();
    }

    public final void setTitle(String title) {
        this.title = title.toString();
        updateHeight();
        repaintIfAttached();
    }

    protected final boolean onKeyPressed(int keyCode)
    {
        if ((this.keyHandler != null) && (this.keyHandler.handleKey(keyCode)))
        {
            return true;
        }

        if (((keyCode == Canvas.KEY_POUND) || (keyCode == 19)) && (this.savedMode != -1)) {
            return true;
        }

        // While composing the caret is not moved; commitChar then puts it after the composed char.
        // Otherwise it steps back and wraps from 0 to the end, e.g. "ab" at 0 goes to 2.
        if (keyCode == -3) {
            if (this.text.length() == 0) {
                return false;
            }
            MultiTapInput.resetTimer();
            if (this.composingChar == 0) {
                this.caretPos -= 1;
                if (this.caretPos < 0) {
                    this.caretPos = this.text.length();
                }

            }

            commitChar();
            setCaretVisible(true);

            return true;
        }

        // Moves forward, wrapping from the end to 0.
        if (keyCode == -4) {
            if (this.text.length() == 0) {
                return false;
            }
            MultiTapInput.resetTimer();
            if (this.composingChar == 0) {
                this.caretPos += 1;
                if (this.caretPos > this.text.length()) {
                    this.caretPos = 0;
                }

            }

            commitChar();
            setCaretVisible(true);

            return true;
        }

        // Commits first, then deletes the char before the caret, e.g. "abc" at 2 becomes "ac" at
        // 1; at 0 nothing is deleted.
        if ((keyCode == -8) || (keyCode == -7) || (keyCode == 127) || (keyCode == 8)) {
            commitChar();
            if (this.caretPos > 0) {
                this.text.deleteCharAt(--this.caretPos);
            }
            MultiTapInput.resetTimer();
            return true;
        }

        // Commits and returns false so the key counts as unhandled.
        if ((keyCode == -1) || (keyCode == -2)) {
            commitChar();
            return false;
        }

        if ((keyCode == -5) || (keyCode == 13) || (keyCode == 10)) {
            openTextBox();
            return true;
        }

        // Key 22 pastes shared text only with a full keyboard.
        if ((MultiTapInput.fullKeyboard) && (keyCode == 22) && (SharedText.copiedText != null)) {
            insertText(SharedText.copiedText);
            return true;
        }

        // Any other key goes to MultiTapInput and is still reported unhandled.
        MultiTapInput.onKey(keyCode);

        return false;
    }

    protected final boolean onKeyReleased(int keyCode) {
        return false;
    }

    public final void onCommand(MenuItem cmd) {
        if ((cmd == this.pasteCommand) && (SharedText.copiedText != null))
            insertText(SharedText.copiedText);
        else if (cmd == this.clearCommand)
            setText("");
    }

    protected final void onPointerReleased(int x, int y)
    {
        openTextBox();
    }

    void openTextBox()
    {
        String title = this.title == null ? "" : this.title;
        // Passes this field, the title or an empty string, the current text and the MIDP ANY
        // constraint.
        TextBoxScreen.showTextBox(this, title, this.text.toString(), javax.microedition.lcdui.TextField.ANY);
    }
}
