/*
 * Holds one contact entry for a list: its icon and text, plus its presence code, its login and the
 * account it belongs to.
 */
package shm.mobile.shmessenger;

import javax.microedition.lcdui.Image;

import unnamed.IconTextItem;

public final class ImageItem extends IconTextItem {
    public int presence;
    public String login;

    public int accountId;

    public ImageItem(int accountId, String text, Image image) {
        super(text, image);
        // The login starts out as the same text that is shown.
        this.text = this.login = text;
        this.accountId = accountId;
    }
}
