package unnamed;

public abstract class MessengerConnectionBase
{
    /**
     * Creates an EmptyMessengerConnectionBase when this class is first initialized.
     */
    static
    {
        new EmptyMessengerConnectionBase();
    }
}
