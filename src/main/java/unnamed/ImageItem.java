package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image viewer. Does not retain the decoded image in memory after it is scaled for display.
 */
final class ImageItem extends Item {
    private CameraCapture source;

    public ImageItem(CameraCapture owner) {
        super(Item.app);
        source = owner;
        addCommand(CameraCapture.getAcceptCmd(source));
        setDefaultCommand(CameraCapture.getBackCmd(source));
        commandHandler = CameraCapture.getSelf(source);
    }

    protected final void layout(int width, int height) {
        this.width = width;
        this.height = height;
        dirty = true;
    }

    /**
     * Reloads the graphics data and builds a smaller image from it for use with the viewer.
     */
    public final void load() {
        // The photo is cleared and the viewer shown first, so paint shows the wait text while
        // decoding runs.
        CameraCapture.setPhoto(source, (Image) null);
        Item.app.setCurrentScreen(this);
        // Convert raw image data to image.
        Image fullSized = Image.createImage(CameraCapture.getPhotoData(source), 0, CameraCapture.getPhotoData(source).length);
        // Only images larger than the display on either axis are scaled; smaller ones are shown as
        // decoded.
        if ((fullSized.getWidth() > source.displayWidth) || (fullSized.getHeight() > source.displayHeight)) {
            CameraCapture.setPhoto(source, scaleImage(fullSized, source.displayWidth, source.displayHeight));
            // Lets the full-size decode be reclaimed once only the scaled copy is referenced.
            System.gc();
        } else {
            CameraCapture.setPhoto(source, fullSized);
        }
        repaintIfAttached();
    }

    /**
     * Scale the given image for viewing. A size of -1 on one axis keeps the aspect ratio.
     */
    private static Image scaleImage(Image source, int toWidth, int toHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // Account for one axis that may use wildcard scaling.
        if (toHeight == -1) {
            // Example: 640x480 source, toWidth 320, toHeight -1: 320 * 480 / 640 = 240.
            toHeight = (toWidth * sourceHeight) / sourceWidth;
        } else if (toWidth == -1) {
            toWidth = (toHeight * sourceWidth) / sourceHeight;
        }
        // Paint the image evenly distributed to the new size.
        Image result = Image.createImage(toWidth, toHeight);
        Graphics g = result.getGraphics();
        for (int y = 0; y < toHeight; y++) {
            for (int x = 0; x < toWidth; x++) {
                // Each target pixel is drawn through a 1x1 clip with the source shifted so that
                // source pixel (x * sourceWidth / toWidth, y * sourceHeight / toHeight) lands on
                // it. Example: 640 to 320, x 10: source pixel 20, offset -10.
                g.setClip(x, y, 1, 1);
                g.drawImage(source, x - (x * sourceWidth / toWidth), y - (y * sourceHeight / toHeight), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Returns an immutable copy of the drawn buffer.
        return Image.createImage(result);
    }

    public final void paint(Graphics g, boolean onTop) {
        // Mark the empty possibility with background colour.
        g.setColor(ThemeLoader.backgroundColor);
        g.fillRect(posX, posY, width, height);
        if (CameraCapture.getPhoto(source) == null) {
            g.setColor(ThemeLoader.textColor);
            g.drawString(CameraCapture.getWaitText(), posX + width / 2, posY + height / 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawImage(CameraCapture.getPhoto(source), posX + width / 2, posY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
