/*
 * Registers a broadcast receiver through the flags overload on Android 13 (API 33) and later. On
 * older releases the flags are dropped, because that overload does not exist there. A null context
 * is logged and returns null without registering.
 */
package app.util2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public abstract class SdkCompatUtils {
    public static Intent registerReceiver(
            Context context,
            BroadcastReceiver receiver,
            IntentFilter filter,
            String broadcastPermission,
            Handler scheduler,
            int flags) {
        if (context == null) {
            Log.e("SDKCompatUtils", "Receiver registering failed. Context is null.");
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(
                    receiver, filter, broadcastPermission, scheduler, flags);
        }
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }
}
