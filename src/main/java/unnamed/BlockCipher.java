package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric cipher of encrypted packets (outer kind 1): AES with the 32-byte session key, one
 * 16-byte block at a time (ECB, no padding here; the caller pads). Uses javax.crypto of the JVM that
 * hosts the emulator.
 */
public final class BlockCipher
{
    private static final int BLOCK_SIZE = 16;

    private Cipher cipher;

    /** Sets the direction and the key (a KeyParameter); called again before every packet. */
    public final void init(boolean forEncryption, KeyParams params)
    {
        try
        {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(((KeyParameter) params).getKeyBytes(), "AES"));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /** Processes one block from in[inOff..] into out[outOff..] and returns the block size. */
    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff)
    {
        try
        {
            cipher.doFinal(in, inOff, BLOCK_SIZE, out, outOff);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }

        return BLOCK_SIZE;
    }
}
