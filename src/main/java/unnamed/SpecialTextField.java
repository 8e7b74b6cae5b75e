package unnamed;

/**
 * Adds nothing to ItemPair; it exists only as a separate type.
 */
public final class SpecialTextField extends ItemPair {
    SpecialTextField(BigNum modulus, BigNum exponent) { super(true, modulus, exponent); }
}
