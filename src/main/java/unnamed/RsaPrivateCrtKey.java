package unnamed;

/**
 * A private key (modulus and private exponent) with its CRT values, which RsaEngine.processBlock
 * uses in place of the exponent.
 */
public final class RsaPrivateCrtKey extends RsaKey {
    private BigNum p, q, dP, dQ, qInv;

    RsaPrivateCrtKey(BigNum modulus, BigNum exponent, BigNum p, BigNum q, BigNum dP, BigNum dQ, BigNum qInv) {
        super(true, modulus, exponent);
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }

    public final BigNum getP() { return p; }

    public final BigNum getQ() { return q; }

    public final BigNum getDP() { return dP; }

    public final BigNum getDQ() { return dQ; }

    public final BigNum getQInv() { return qInv; }
}
