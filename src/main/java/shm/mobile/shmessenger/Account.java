package shm.mobile.shmessenger;

import unnamed.CheckBoxItem;

/**
 * One IM account. Main saves and loads the persistent fields; id is service << 4 | slot.
 */
public final class Account
{
    public int id;
    public String login = "";
    public String password = "";
    public String birthDate = "";
    public boolean signInInvisible;
    public boolean autoLogin;

    /* signed in during this session, not saved */
    public boolean active;

    /* the account's row on the accounts screen, not saved */
    public CheckBoxItem row;

    public String toString()
    {
        return Services.serviceNames[(id >> 4)] + " (" + login + ")";
    }
}
