package unnamed;

/**
 * Base for elements that an ItemPanel sizes, places and activates through setOwner.
 */
public abstract class Widget3
{
    protected ItemPanel owner;

    public abstract void setSize(int width, int height);

    public abstract void activate();

    public abstract void setLocation(int x, int y);

    protected void setOwner(ItemPanel p)
    {
        this.owner = p;
    }
}
