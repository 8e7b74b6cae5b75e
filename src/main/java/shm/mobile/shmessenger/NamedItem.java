package shm.mobile.shmessenger;

import unnamed.StyledLabel;

public final class NamedItem extends StyledLabel {
    public String name;
    public int unread;
    public int count;

    public NamedItem(String text) {
        super(text);
        this.name = text;
    }
}
