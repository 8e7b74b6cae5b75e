/*
 * Holds one image together with its x and y offsets.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageSlot
{
    Image image;
    int offsetX;
    int offsetY;

    ImageSlot(RichTextView view)
    {
    }
}
