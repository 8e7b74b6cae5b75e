package unnamed;

public class CipherMode implements KeyParams  
{  
    public CipherMode( boolean IV ) { }   
}
