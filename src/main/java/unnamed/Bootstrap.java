package unnamed;

public abstract class Bootstrap
{
    /**
     * Creates a PlaceholderScreen when this class is first initialized.
     */
    static
    {
        new PlaceholderScreen();
    }
}
