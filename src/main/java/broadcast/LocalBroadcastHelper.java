package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.util2.MiShareLogger;

/**
 * In-process broadcasts: intents sent here never leave the app. Receivers are called on the main
 * thread, after sendBroadcast has returned, in registration order.
 */
public final class LocalBroadcastHelper {
    private static final String TAG = "LocalBroadcastHelper";
    private static LocalBroadcastHelper instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastHelper(Context context) {
        this.appContext = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized LocalBroadcastHelper getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new LocalBroadcastHelper(appContext != null ? appContext : context);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (this.registrations) {
            this.registrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Removes every registration of the receiver.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (this.registrations) {
            for (int i = this.registrations.size() - 1; i >= 0; i--) {
                if (this.registrations.get(i).receiver == receiver) {
                    this.registrations.remove(i);
                }
            }
        }
    }

    /**
     * Returns whether any receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(this.appContext.getContentResolver());
        synchronized (this.registrations) {
            for (Registration registration : this.registrations) {
                int match = registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), TAG);
                if (match >= 0) {
                    targets.add(registration.receiver);
                }
            }
        }
        if (targets.isEmpty()) {
            MiShareLogger.debug(TAG, "no receiver for " + intent.getAction());
            return false;
        }
        final Intent copy = new Intent(intent);
        this.mainHandler.post(() -> deliver(targets, copy));
        return true;
    }

    private void deliver(List<BroadcastReceiver> targets, Intent intent) {
        for (BroadcastReceiver receiver : targets) {
            boolean stillRegistered = false;
            synchronized (this.registrations) {
                for (Registration registration : this.registrations) {
                    if (registration.receiver == receiver) {
                        stillRegistered = true;
                        break;
                    }
                }
            }
            if (stillRegistered) {
                receiver.onReceive(this.appContext, intent);
            }
        }
    }
}
