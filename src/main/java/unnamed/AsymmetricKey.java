/*
 * Key parameters for the ciphers; the constructor's private-key flag is not stored.
 */
package unnamed;

public class AsymmetricKey implements KeyParams  
{  
    public AsymmetricKey( boolean privateKey ) { }   
}
