/*
 * Draws a vertical scroll bar and turns pointer drags into scroll requests on a Scrollable.
 * setGeometry must run before paint to size the track and thumb. Drags are throttled to one per
 * 100 ms, and a release soon after the last drag hands that drag's delta to a FlingThread that the
 * class starts once and all instances share.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollBar {

    private int x;
    private int y;
    private int height;
    private int scrollOffset;
    private int thumbHeight;
    private int lastY;
    private int contentLength;
    private int viewLength;
    private int delta;
    private Scrollable listener;
    private long lastTime;
    private static FlingThread animator;

    static {
        animator = new FlingThread();
        animator.start();
    }

    public ScrollBar(Scrollable listener) {
        this.listener = listener;
    }

    final void setGeometry(int x, int y, int height, int viewLength, int contentLength, int scrollOffset) {
        // The two 8-pixel caps take 16 pixels. The thumb is the remaining height scaled by view
        // over content, plus 16: height 216, view 100 and content 400 give 200*100/400+16 = 66. A
        // contentLength of 0 divides by zero.
        height -= 16;
        this.x = x;
        this.y = y;
        this.height = height;
        this.contentLength = contentLength;
        this.scrollOffset = scrollOffset;
        this.viewLength = viewLength;
        this.thumbHeight = height * viewLength / contentLength + 16;
    }

    final void setOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    final void paint(Graphics graphics) {
        paintTrack(graphics, ThemeLoader.scrollBarTrack, this.x, this.y, this.height + 16);
        if (this.contentLength > this.viewLength) {
            // The thumb is drawn only when the content is taller than the view, and a negative
            // scrollOffset moves it down the track.
            paintTrack(graphics, ThemeLoader.scrollBarThumb, this.x, this.y - this.scrollOffset * this.height / this.contentLength, this.thumbHeight);
        }
    }

    /**
     * Draws a 4-pixel-wide strip from the image: an 8-pixel top cap from rows 0 to 7, a middle in
     * pieces of up to 60 pixels from row 8, and a bottom cap from rows 68 to 75. A length of 150
     * gives the caps plus pieces of 60, 60 and 14.
     */
    private static void paintTrack(Graphics graphics, Image image, int x, int y, int length) {
        graphics.drawRegion(image, 0, 0, 4, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        y += 8;
        int remaining = length - 16;
        while (remaining > 0) {
            int piece = remaining > 60 ? 60 : remaining;
            graphics.drawRegion(image, 0, 8, 4, piece, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            y += piece;
            remaining -= piece;
        }
        graphics.drawRegion(image, 0, 68, 4, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    final void press(int n) {
        this.lastY = n;
    }

    final void drag(int n) {
        if (System.currentTimeMillis() < this.lastTime + 100L) {
            return;
        }
        this.lastTime = System.currentTimeMillis();
        // delta keeps the last applied movement for release to reuse.
        this.listener.scrollBy(this.delta = n - this.lastY);
        this.lastY = n;
    }

    final void release() {
        // Only a release within 100 ms of the last applied drag starts a fling.
        if (System.currentTimeMillis() - this.lastTime < 100L) {
            animator.addDelta(this.listener, this.delta);
        }
    }
}
