/*
 * Shows one chat message as a framed bubble: a bold header label on top, a RichTextView body below
 * it, and an optional sender icon beside them. Alignment 0 puts the icon on the left and uses the
 * incoming frame and arrow; any other value puts the icon on the right and uses the outgoing ones.
 * layout sizes the body to the width left after the icon, the gap and both margins, setPosition
 * places the body under the header, and paint then draws the frame, icon, header and body in that
 * order. Focus, attachment, keys and pointer input pass to the body, except the copy key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatMessageItem extends BaseScreen
{
    private RichTextView editor;

    private Image icon;
    private int iconWidth = 0;
    private int iconGap = 0;

    private int textX;

    private boolean showIcon = true;
    private int alignment;

    private static final String copyLabel;

    public ChatMessageItem(BaseScreen screen, String label, int alignment) {
        super(screen);

        this.label = label;
        this.alignment = alignment;

        this.editor = new RichTextView(this);
        // The body's own margins are zeroed so that only this item's margins apply: 4 px at the
        // sides and 2 px above and below.
        this.editor.setMarginY(0);
        this.editor.setMarginX(0);

        this.marginX = 4;
        this.marginY = 2;

        setDefaultCommand(new MenuItem(this, copyLabel));
    }

    static {
        copyLabel = Labels.get("shGUICmdCopy");
    }

    protected final void layout(int width, int height) {
        synchronized(this.lock)
        {
            this.width = width;

            // Body width is the item width less the icon, the gap and both side margins; for
            // example, width 200 with a 24 px icon gives 200-32-8=160. Body height leaves room for
            // the header and three vertical margins.
            this.editor.layout(width - (this.iconWidth + iconGap) - 2*this.marginX,
                height - MainScreen.boldFont.getHeight() - this.marginY*3);

            updateHeight();

            // dirty records that layout has run; setShowIcon relays out the body and notifies the
            // parent only once it is set.
            this.dirty = true;
        }
    }

    private void updateHeight()
    {
        synchronized(this.lock)
        {
            // The height is the header line, the body, two vertical margins and 2 px, with a floor
            // of 32; for example, a 14 px font and a 20 px body give 14+20+4+2=40.
            this.height = MainScreen.boldFont.getHeight() + this.editor.height + this.marginY * 2 + 2;

            if (this.height < 32)
            {
                this.height = 32;
            }
        } 
    }

    protected final void setPosition(int x, int y)
    {
        synchronized(this.lock)
        {
            super.setPosition(x, y);

            // With alignment 0 the text column starts to the right of the icon and gap; otherwise
            // it starts at x, and the icon is drawn past its right end.
            this.textX = (this.alignment == 0)? x + this.iconWidth + iconGap : x; 

            // The body starts one header line plus two vertical margins below the top.
            this.editor.setPosition(
                this.textX + this.marginX, y +
                MainScreen.boldFont.getHeight() + this.marginY*2);
        }
    }

    protected final void onLayout()
    {
        // This runs when the body's size changes, so the height must be recomputed before the
        // parent lays out its items again.
        updateHeight();
        this.parent.onLayout();
    }

    protected final void setActive(boolean active)
    {
        super.setActive(active);
        this.editor.setActive(active);
    }

    protected final void setAttached(boolean attached) 
    {
        super.setAttached(attached);
        this.editor.setAttached(attached);
    }

    protected final void paintChild(Graphics g, Item child)
    {
        if (child == this.editor)
        {
        	this.editor.paint(g, false);
        }
    }

    protected final void paint(Graphics g, boolean paintScrollbar)
    {
        // clipRect only narrows the current clip, so each later clip stays inside this item's
        // bounds.
        g.clipRect(this.posX, this.posY, this.width, this.height);

        synchronized(this.lock)
        {
            // The frame covers the text column only, its width less the icon and gap; the selected
            // frames are used while the item is active.
            if (this.active)
            {
                MainScreen.drawFrameImage(
                    g, (this.alignment == 0)? ThemeLoader.selectedIncomingMessageFrame :
                    ThemeLoader.selectedOutgoingMessageFrame, 
                    this.textX, this.posY, this.width - (this.iconWidth + this.iconGap), this.height);
            }
            else
            {
                MainScreen.drawFrameImage(
                    g, (this.alignment == 0)? ThemeLoader.incomingMessageFrame :
                    ThemeLoader.outgoingMessageFrame,
                    this.textX, this.posY, this.width - (this.iconWidth + this.iconGap), this.height);
            }

            // The arrow sits 8 px down in the gap between the icon and the frame, anchored so that
            // it touches the frame edge.
            if (this.icon != null && this.showIcon)
            {
                if (this.alignment == 0)
                {
                    g.drawImage(ThemeLoader.incomingMessageArrow, this.textX + 1, this.posY + 8, Graphics.RIGHT | Graphics.TOP);
                    g.drawImage(this.icon, this.posX, this.posY, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    g.drawImage(ThemeLoader.outgoingMessageArrow, this.posX + this.width - (this.iconWidth + this.iconGap) - 1, this.posY + 8, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(this.icon, this.posX + this.width - this.iconWidth, this.posY, Graphics.LEFT | Graphics.TOP);
                }
            }

            g.clipRect(this.posX, this.posY, this.width - this.editor.marginX -2, this.height);
            g.setColor(ThemeLoader.messageHeaderColor);
            g.setFont(MainScreen.boldFont);

            // The header is clipped to the text column, less the body's right margin and 2 px.
            g.clipRect(this.textX, this.posY, this.width - (this.editor.marginX + 2 + this.iconWidth + this.iconGap), this.height);

            g.drawString(this.label, this.textX + this.marginX + 2, this.posY + this.marginY + 2, Graphics.LEFT | Graphics.TOP);

            this.editor.paint(g, true);
        }
    }

    public final void repaintIfAttached()
    {
        this.parent.repaintIfAttached();
    }

    protected final boolean onKeyPressed(int key)
    {
        // Key -7, or key 3 on a full keyboard, copies the whole body text instead of passing the
        // key on.
        if (key == -7 || (MultiTapInput.fullKeyboard && key == 3))
        {
            SharedText.copiedText = this.editor.getText();
            return true;
        } 

        return this.editor.onKeyPressed(key); 
    }

    protected final boolean onKeyReleased(int key)
    {
        return this.editor.onKeyReleased(key);
    }

    protected final void onPointerDragged(int x, int y)
    {
        this.editor.onPointerDragged(x, y);
    }

    protected final void onPointerPressed(int x, int y)
    {
        this.editor.onPointerPressed(x, y);
    }

    public final int getLineHeight()
    {
        return this.editor.getLineHeight();
    }

    public final boolean isEmpty()
    {
        return this.editor.isEmpty();
    }

    public final void setLineHeight(int lineHeight)
    {
        this.editor.setLineHeight(19);
    }

    public final void appendImage(Image image)
    {
        this.editor.addImage(image);
    }

    public final void appendText(String text, int color)
    {
        this.editor.appendFormatted(text, color); 
    }

    public final void setIcon(Image icon)
    {
        this.icon = icon;

        // If the icon is shown but no width is reserved yet, setShowIcon reserves it and lays out
        // again; otherwise a repaint is enough.
        if (this.showIcon)
        {
            if (this.iconWidth == 0)
            {
                setShowIcon(true);
            }
            else
            {
                this.parent.repaintIfAttached();
            }
        }
    }

    /** Toggles the icon visibility. */
    public final void setShowIcon(boolean show)
    {
        synchronized (this.lock)
        {
            // Showing the icon reserves its width plus an 8 px gap; hiding it, or showing it with
            // no icon set, reserves nothing.
            if (show && this.icon != null)
            {
                this.iconWidth = this.icon.getWidth();
                this.iconGap = 8;

                // The body is laid out again only after a first layout has set width and height.
                if (this.dirty)
                {
                    this.editor.layout(this.width - (
                        this.iconWidth + iconGap) - 2*this.marginX, this.height);
                }
            }
            else
            {
                this.iconWidth = 0;
                this.iconGap = 0;
            }

            this.showIcon = show;
        }

        if (this.dirty)
        {
            updateHeight();
            this.parent.onLayout();
            this.parent.repaintIfAttached();
        }
    }

    /** Gets the item's alignment; 0 places the icon before the text. */
    public final int getAlignment()
    {
        return this.alignment;
    }
}
