package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar {

    private int x;
    private int y;
    private int height;
    private int total;
    private int thumbHeight;
    private int offset;
    private int visible;
    private int range;
    private int delta;
    private Scrollable listener;
    private long lastTime;
    private static ThrottleThread animator;

    static {
        animator = new ThrottleThread();
        animator.start();
    }

    public ScrollBar(Scrollable listener) {
        this.listener = listener;
    }

    final void setGeometry(int x, int y, int height, int range, int visible, int total) {
        height -= 16;
        this.x = x;
        this.y = y;
        this.height = height;
        this.visible = visible;
        this.total = total;
        this.range = range;
        this.thumbHeight = height * range / visible + 16;
    }

    final void setOffset(int total) {
        this.total = total;
    }

    final void paint(Graphics graphics) {
        paintTrack(graphics, ThemeLoader.scrollBarTrack, this.x, this.y, this.height + 16);
        if (this.visible > this.range) {
            paintTrack(graphics, ThemeLoader.scrollBarThumb, this.x, this.y - this.total * this.height / this.visible, this.thumbHeight);
        }
    }

    private static void paintTrack(Graphics graphics, Image image, int x, int y, int length) {
        graphics.drawRegion(image, 0, 0, 4, 8, 0, x, y, 20);
        y += 8;
        int remaining = length - 16;
        while (remaining > 0) {
            int remaining2 = remaining > 60 ? 60 : remaining;
            graphics.drawRegion(image, 0, 8, 4, remaining2, 0, x, y, 20);
            y += remaining2;
            remaining -= remaining2;
        }
        graphics.drawRegion(image, 0, 68, 4, 8, 0, x, y, 20);
    }

    final void press(int n) {
        this.offset = n;
    }

    final void drag(int n) {
        if (System.currentTimeMillis() < this.lastTime + 100L) {
            return;
        }
        this.lastTime = System.currentTimeMillis();
        this.listener.scrollBy(this.delta = n - this.offset);
        this.offset = n;
    }

    final void release() {
        if (System.currentTimeMillis() - this.lastTime < 100L) {
            animator.addDelta(this.listener, this.delta);
        }
    }
}
