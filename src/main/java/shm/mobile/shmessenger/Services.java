/*
 * Constant tables shared by implementors: language codes indexed by language id, and names and
 * capability masks indexed by service number (account id >> 4).
 */
package shm.mobile.shmessenger;

public interface Services
{
    /**
     * Indexed by langId in downloadLanguage to build the pack file name.
     */
    public static final String[] languageCodes = new String[]{
            "AR",
            "EN",
            "ID",
            "RO",
            "VI",
            "CN"
    };

    /**
     * Indexed by id >> 4 for the sign-in progress text.
     */
    public static final String[] serviceNames = new String[]{
            "Yahoo!\u200e",
            "MSN",
            "GTalk",
            "AIM",
            "ICQ",
            "Facebook"
    };

    // capability bit masks, indexed by service (account id >> 4)
    public static final int[] serviceFlags = new int[]{
            65535,
            65087,
            34559,
            65535,
            65535,
            64
    };
}
