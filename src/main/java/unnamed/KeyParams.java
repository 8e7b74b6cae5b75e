package unnamed;

/**
 * Marker for the key material that the ciphers take in init.
 */
public interface KeyParams
{
}
