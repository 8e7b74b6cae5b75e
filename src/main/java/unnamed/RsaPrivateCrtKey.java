package unnamed;

import java.math.BigInteger;

/**
 * A private key (modulus and private exponent) with its CRT values, which RsaEngine.processBlock
 * uses in place of the exponent.
 */
public final class RsaPrivateCrtKey extends RsaKey {
    private BigInteger p, q, dP, dQ, qInv;

    RsaPrivateCrtKey(BigInteger modulus, BigInteger exponent, BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
        super(true, modulus, exponent);
        this.p = p;
        this.q = q;
        this.dP = dP;
        this.dQ = dQ;
        this.qInv = qInv;
    }

    public final BigInteger getP() { return p; }

    public final BigInteger getQ() { return q; }

    public final BigInteger getDP() { return dP; }

    public final BigInteger getDQ() { return dQ; }

    public final BigInteger getQInv() { return qInv; }
}
