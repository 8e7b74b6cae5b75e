package unnamed;

import java.math.BigInteger;

/**
 * Arbitrary-precision integer for RsaEngine and the transports: a thin wrapper over the host JVM's
 * java.math.BigInteger (the JVM that runs the emulator), with only the members the code calls.
 */
public final class BigNum
{
    private final BigInteger value;

    private BigNum(BigInteger value)
    {
        this.value = value;
    }

    /** Two's complement, big-endian (the server's modulus, packet 32). */
    public BigNum(byte[] twosComplement)
    {
        this(new BigInteger(twosComplement));
    }

    /** Sign and big-endian magnitude. */
    public BigNum(int signum, byte[] magnitude)
    {
        this(new BigInteger(signum, magnitude));
    }

    public static BigNum valueOf(long value)
    {
        return new BigNum(BigInteger.valueOf(value));
    }

    public int bitLength()
    {
        return value.bitLength();
    }

    public int compareTo(BigNum other)
    {
        return value.compareTo(other.value);
    }

    public byte[] toByteArray()
    {
        return value.toByteArray();
    }

    public BigNum modPow(BigNum exponent, BigNum modulus)
    {
        return new BigNum(value.modPow(exponent.value, modulus.value));
    }

    public BigNum mod(BigNum modulus)
    {
        return new BigNum(value.mod(modulus.value));
    }

    /** Same as mod. */
    public BigNum reduce(BigNum modulus)
    {
        return mod(modulus);
    }

    public BigNum add(BigNum other)
    {
        return new BigNum(value.add(other.value));
    }

    public BigNum subtract(BigNum other)
    {
        return new BigNum(value.subtract(other.value));
    }

    public BigNum multiply(BigNum other)
    {
        return new BigNum(value.multiply(other.value));
    }
}
