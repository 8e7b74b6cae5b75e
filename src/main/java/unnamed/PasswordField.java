/*
 * Keeps the real text but draws it masked. paint does nothing unless the field is dirty. When it
 * runs, it frames the input area below an optional title and draws one asterisk per character.
 * While a character is being composed, the character at the caret shows in clear. The text scrolls
 * sideways so the caret stays in view, and openTextBox edits the text in a text box under the
 * stored constraint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text field that draws its contents as asterisks and edits them in a text box with the
 * PASSWORD constraint.
 */
public final class PasswordField extends TextField {

    // input constraint passed to the text box (password)
    private int constraints = javax.microedition.lcdui.TextField.PASSWORD;

    public PasswordField(BaseScreen screen, String title) {
        super(screen, title);
        constraints = javax.microedition.lcdui.TextField.PASSWORD;
    }

    public PasswordField(BaseScreen screen) {
        super(screen);
        constraints = javax.microedition.lcdui.TextField.PASSWORD;
    }

    final void openTextBox() {
        // A null title is passed to the text box as an empty string.
        TextBoxScreen.showTextBox(this, title == null ? "" : title, getText(), constraints);
    }

    protected final void paint(Graphics g, boolean highlight) {
        if (!dirty) {
            return;
        }
        // The clip leaves a 2-pixel strip on each side of the field.
        g.clipRect(posX + 2, posY, width - 4, height);

        // Content is inset by a 4-pixel border plus the margin on each side. For example, width
        // 100 and marginX 5 leave a paint area 82 wide.
        int x = posX + 4 + marginX,
                y = posY + 4 + marginY,
                paintAreaWidth = width - 2 * (4 + marginX),
                paintAreaHeight = height - 2 * (4 + marginY);

        if (title != null) {
            // The title is drawn only when highlighted, but its height is always reserved, so the
            // box does not move when focus changes.
            if (highlight) {
                g.setColor(ThemeLoader.fieldTitleColor);
                g.setFont(MainScreen.plainFont);
                g.drawString(title, posX + 4, posY + 3, Graphics.TOP | Graphics.LEFT);
            }
            y += MainScreen.plainFont.getHeight();
            paintAreaHeight -= MainScreen.plainFont.getHeight();
        }

        MainScreen.drawFrameImage(g, ThemeLoader.passwordFieldFrame, posX + 4, y - marginY, width - 8, paintAreaHeight + 2 * marginY);

        g.setFont(MainScreen.boldFont);
        g.setColor(ThemeLoader.fieldTextColor);

        // mask the text, showing only the character being composed
        char display[] = new char[text.length()];
        for (int i = 0; i < display.length; i++) {
            display[i] = '*';
            if (i == caretPos && composingChar != 0) {
                display[i] = text.charAt(caretPos);
            }
        }

        // The caret's x is the width of the masked characters before caretPos, offset by the
        // current horizontal scroll.
        int caret = x + MainScreen.boldFont.charsWidth(display, 0, caretPos) + scrollX;

        // If the caret plus the composing character would pass the right edge, scrollX drops by
        // the overflow so they end exactly at the edge. For example, x 10, width 80, caret 95 and
        // character width 8 give a drop of 13, which moves the caret to 82.
        if (caret + MainScreen.boldFont.charWidth(composingChar) > x + paintAreaWidth) {
            scrollX -= caret - x - paintAreaWidth + MainScreen.boldFont.charWidth(composingChar);
            caret = x + MainScreen.boldFont.charsWidth(display, 0, caretPos) + scrollX;
        } else if (caret < x) {
            scrollX += (x - caret);
            caret = x + MainScreen.boldFont.charsWidth(display, 0, caretPos) + scrollX;
        }

        // clipRect intersects with the earlier clip, narrowing drawing to the content area.
        g.clipRect(x, posY, paintAreaWidth, height);
        g.setColor(ThemeLoader.fieldTextColor);
        g.drawString(new String(display), x + scrollX, y, Graphics.TOP | Graphics.LEFT);

        if (caretVisible) {
            g.setColor(ThemeLoader.caretColor);
            g.drawLine(caret, y, caret, y + MainScreen.boldFont.getHeight());
        }
    }
}
