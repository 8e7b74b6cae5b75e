/*
 * Performs the raw RSA operation on one block: encodeBlock turns bytes into a BigInteger below the
 * modulus, processBlock raises it to the key's exponent or uses the CRT values, and decodeBlock
 * turns the result back into bytes. init must run first, because every other method reads the key
 * and the mode that it stores.
 */
package unnamed;

import java.math.BigInteger;

final class RsaEngine
{ 
	private RsaKey key;
	private boolean encrypting;
    
    public final void init(boolean forEncryption, KeyParams param) { 
    		
    	    this.key = (RsaKey)param;
            this.encrypting = forEncryption;    		
    }

	/**
	 * Modulus length in whole bytes, one less when encrypting: 127 against 128 for a 1024-bit
	 * modulus.
	 */
	private int maxInputLength()
    {
        int bitSize = key.getModulus().bitLength(); 

        return (encrypting? (bitSize + 7) / 8 - 1 : (bitSize + 7) / 8);
    }    

    private int maxOutputLength()
    {
        int bitSize = key.getModulus().bitLength(); 

        return (encrypting? (bitSize + 7) / 8 : (bitSize + 7) / 8 - 1);
    }      
	
 	public final BigInteger encodeBlock(byte[] in, int inOff, int inLen) {
        // The two checks together allow at most the modulus byte length, which is 128 bytes for a
        // 1024-bit modulus in either mode; 129 is rejected.
        if (inLen > (maxInputLength()+1))
        {
            throw new RuntimeException("input too large for RSA cipher.");
        }
        else if(inLen == (maxInputLength()+1) && ! encrypting)
        {
            throw new RuntimeException("input too large for RSA cipher.");
        }

        byte[] block;

        if (inOff != 0 || inLen != in.length)
        {
            block = new byte[inLen];

            System.arraycopy(in, inOff, block, 0, inLen);
        }
        else
        {
            block = in;
        } 

        // Signum 1 reads the bytes as an unsigned magnitude, so a leading 1 bit does not make the
        // value negative.
        BigInteger res = new BigInteger(1,block); 

        if(res.compareTo(key.getModulus())>= 0)
        {
            throw new RuntimeException("input too large for RSA cipher.");
        } 

        return res;
    }  
	 
	public final byte[] decodeBlock(BigInteger res) {  
    		
        byte[] block = res.toByteArray();
        byte[] output; 
        if(encrypting)
        {
            // When encrypting, the output is always exactly the modulus byte length. A 129-byte
            // array with a leading zero sign byte is cut to 128, and a shorter one is left-padded
            // with zeros.
            if ((block[0] == 0) && (block.length > maxOutputLength()) ) { 
            			
                output = new byte[block.length - 1]; 
                System.arraycopy(block, 1, output, 0, output.length);
            } 
            else if (block.length < maxOutputLength()) {
                output = new byte[maxOutputLength()];
                System.arraycopy(block, 0, output, output.length - block.length, block.length);
            }
            else { 
            	output = block;	
            	
            }             		

        }
        else
        {
            // When decrypting, only a leading zero sign byte is dropped, and no padding is added.
            if (block[0] == 0) {
                output = new byte[block.length - 1]; 
                System.arraycopy(block, 1, output, 0, output.length);
            }
            else { 
            	output = block; 
            	
            } 
        } 

	    return output;
	} 
	
	public final BigInteger processBlock(BigInteger input) {
	 	
		BigInteger res; 
		if(key instanceof RsaPrivateCrtKey) {
			 	  
				RsaPrivateCrtKey k = (RsaPrivateCrtKey)key;
				BigInteger p = k.getP();
				BigInteger q = k.getQ();
				BigInteger dP = k.getDP();
				BigInteger dQ = k.getDQ();
				BigInteger qInv = k.getQInv();
				BigInteger m1 = input.mod(p).modPow(dP, p);
				BigInteger m2 = input.mod(q).modPow(dQ, q); 
				// Recombination: h = (m1 - m2) * qInv mod p, and h * q + m2 is the result modulo
				// p*q.
				res = ((m1.subtract(m2).multiply(qInv)).mod(p)).multiply(q).add(m2);	
		}
		else
		 res = input.modPow(key.getExponent(), key.getModulus());
		 
		return res;
	}   	
}
