package account;

/**
 * Told whether an account of the account type is signed in on the device; called once when added
 * and then on every change.
 */
public interface AccountStateListener {
    void onAccountStateChanged(boolean online);
}
