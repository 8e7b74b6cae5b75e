package unnamed;

/**
 * Lays out the items of the ItemPanel given through setOwner: sizes them, measures the content and places them.
 */
public abstract class PanelLayout
{
    protected ItemPanel owner;

    public abstract void setSize(int width, int height);

    public abstract void measureContent();

    public abstract void setLocation(int x, int y);

    protected void setOwner(ItemPanel p)
    {
        this.owner = p;
    }
}
