/*
 * Text label for a list entry that also keeps its name, owning account and an online count.
 */
package shm.mobile.shmessenger;

import unnamed.StyledLabel;

public final class NamedItem extends StyledLabel {
    public String name;
    public int onlineCount;
    public int accountId;

    public NamedItem(String text) {
        super(text);
        this.name = text;
    }
}
