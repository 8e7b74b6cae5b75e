/*
 * Holds one string in a static field readable across the app.
 */
package unnamed;

public final class SharedText
{
    public static String copiedText;
}
