// Stand-in for miui.accounts.ExtraAccountManager (vendor framework, not on this machine): finds the vendor account through Android's AccountManager.
package miui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class ExtraAccountManager {
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    /**
     * The first account of the vendor account type, or null when there is none or the caller may
     * not list accounts.
     */
    public static Account getXiaomiAccount(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            if (accounts != null && accounts.length > 0) {
                return accounts[0];
            }
        } catch (SecurityException e) {
            Log.w("ExtraAccountManager", "cannot list accounts: " + e);
        }
        return null;
    }
}
