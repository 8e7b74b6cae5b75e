package shm.mobile.shmessenger;

import javax.microedition.lcdui.Image;

import unnamed.IconTextItem;

public final class ImageItem extends IconTextItem {
    public int index;
    public String text2;

    public int code;

    public ImageItem(int code, String text, Image image) {
        super(text, image);
        this.text = this.text2 = text;
        this.code = code;
    }
}
