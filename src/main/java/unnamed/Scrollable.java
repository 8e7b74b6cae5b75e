package unnamed;

/**
 * Receives the scroll steps of a ScrollBar drag and of FlingThread's fling.
 */
public interface Scrollable
{
    void scrollBy(int delta);
}
