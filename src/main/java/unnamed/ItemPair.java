package unnamed;

/**
 * Holds two BigNum values. The boolean argument is ignored, and the superclass always gets false.
 */
public class ItemPair extends CipherMode
{
  private BigNum first;
  private BigNum second;
  
  public ItemPair(boolean paramBoolean, BigNum paramBigInt1, BigNum paramBigInt2)
  {
    super(false);
    this.first = paramBigInt1;
    this.second = paramBigInt2;
  }
  
  public final BigNum getFirst()
  {
    return this.first;
  }
  
  public final BigNum getSecond()
  {
    return this.second;
  }
}
