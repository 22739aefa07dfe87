/*
 * Tracks whether any account of type "com.xiaomi" exists on the device and pushes that online flag
 * to registered AccountStateListener objects. register attaches this object to AccountManager with
 * a main-looper handler, and the system then calls onAccountsUpdated, which recomputes the flag
 * and notifies each listener. addListener hands a new listener the current flag at once.
 * unregister detaches, drops all listeners and resets the singleton, so the next getInstance
 * builds a fresh object. register must run before unregister, because unregister uses the
 * AccountManager that register stores.
 */
package account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util2.MiShareLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XiaoMiAccountManager implements OnAccountsUpdateListener {
    private static XiaoMiAccountManager instance = null;
    private AccountManager accountManager;
    private boolean listening;

    private boolean online;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List listeners = new CopyOnWriteArrayList();

    private XiaoMiAccountManager() {
    }

    /**
     * Lazily creates the single instance on the first call; after unregister sets it back to null,
     * the next call returns a new object.
     */
    public static XiaoMiAccountManager getInstance() {
        if (instance == null) {
            instance = new XiaoMiAccountManager();
        }
        return instance;
    }

    public void register(Context context) {
        // Makes repeated register calls no-ops, so only one accounts listener is ever attached per
        // instance.
        if (this.listening) {
            return;
        }

        this.listening = true;
        Context applicationContext = context.getApplicationContext();
        AccountManager accountManager = AccountManager.get(applicationContext);
        this.accountManager = accountManager;
        // Passing true asks AccountManager to call onAccountsUpdated right away with the current
        // accounts, so online is correct soon after registering; the handler makes every callback
        // run on the main thread.
        accountManager.addOnAccountsUpdatedListener(this, this.handler, true, new String[] {"com.xiaomi"});
        MiShareLogger.debug("XiaoMiAccountManager", "install success");
    }

    public void addListener(AccountStateListener listener) {
        this.listeners.add(listener);
        // A new listener gets the current state at once, which stays false until the first account
        // update arrives.
        listener.onAccountStateChanged(this.online);
    }

    public void unregister() {
        this.accountManager.removeOnAccountsUpdatedListener(this);
        this.listeners.clear();
        instance = null;
        this.listening = false;
        this.online = false;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // Resetting first means the flag ends true only when at least one matching account is
        // present; an empty array gives false.
        this.online = false;
        for (Account account : accounts) {
            if ("com.xiaomi".equals(account.type)) {
                this.online = true;
                break;
            }
        }

        MiShareLogger.debug("XiaoMiAccountManager", "onAccountsUpdated online = " + this.online);
        // The copy-on-write list lets listeners be added while this loop runs; the loop walks a
        // snapshot and does not throw ConcurrentModificationException.
        for (AccountStateListener listener : (List<AccountStateListener>) this.listeners) {
            listener.onAccountStateChanged(this.online);
        }
    }
}
