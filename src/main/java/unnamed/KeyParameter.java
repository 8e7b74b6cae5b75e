/*
 * Holds key bytes as KeyParams: the constructor copies the given array, and getKeyBytes returns
 * the stored copy itself.
 */
package unnamed;

public final class KeyParameter implements KeyParams
{
    private byte[] keyBytes;

    public KeyParameter(byte[] key)
    {
        this(key, 0, key.length);
    }

    private KeyParameter(byte[] key, int offset, int length) {
        keyBytes = new byte[length];
        System.arraycopy(key, 0, keyBytes, 0, length);
    }

    public final byte[] getKeyBytes()
    {
        return keyBytes;
    }
}
