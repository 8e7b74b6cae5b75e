package unnamed;

public abstract class MessengerConnectionBase
{
    /**
     * Creates a PlaceholderScreen when this class is first initialized.
     */
    static
    {
        new PlaceholderScreen();
    }
}
