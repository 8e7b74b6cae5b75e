package unnamed;

import java.math.BigInteger;

/**
 * An RSA modulus and exponent. The boolean argument is ignored, and the superclass always gets false.
 */
public class RsaKey extends AsymmetricKey
{
  private BigInteger modulus;
  private BigInteger exponent;
  
  public RsaKey(boolean privateKey, BigInteger modulus, BigInteger exponent)
  {
    super(false);
    this.modulus = modulus;
    this.exponent = exponent;
  }
  
  public final BigInteger getModulus()
  {
    return this.modulus;
  }
  
  public final BigInteger getExponent()
  {
    return this.exponent;
  }
}
