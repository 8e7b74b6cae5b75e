package unnamed;

/**
 * An RSA key: its modulus and an exponent. The boolean argument is ignored, and the superclass always gets false.
 */
public class RsaKey extends AsymmetricKey
{
  private BigNum modulus;
  private BigNum exponent;
  
  public RsaKey(boolean privateKey, BigNum modulus, BigNum exponent)
  {
    super(false);
    this.modulus = modulus;
    this.exponent = exponent;
  }
  
  public final BigNum getModulus()
  {
    return this.modulus;
  }
  
  public final BigNum getExponent()
  {
    return this.exponent;
  }
}
