package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-process broadcasts: intents sent here never leave the app. Receivers are called on the main
 * thread, after sendBroadcast has returned, in registration order.
 */
public final class LocalBroadcastHelper {
    private static LocalBroadcastHelper instance;

    // The app's one in-process bus: senders that use LocalBroadcastManager directly (the
    // connectivity service, the activities) reach receivers registered here, and back.
    private final LocalBroadcastManager manager;

    private LocalBroadcastHelper(Context context) {
        this.manager = LocalBroadcastManager.getInstance(context);
    }

    public static synchronized LocalBroadcastHelper getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new LocalBroadcastHelper(appContext != null ? appContext : context);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.manager.registerReceiver(receiver, filter);
    }

    /**
     * Removes every registration of the receiver.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        this.manager.unregisterReceiver(receiver);
    }

    /**
     * Returns whether any receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return this.manager.sendBroadcast(intent);
    }
}
