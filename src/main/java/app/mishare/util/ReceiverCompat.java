/*
 * Registers a broadcast receiver, passing flags only on TIRAMISU and later; earlier versions use
 * the four-argument call and drop them. A null context is logged and returns null.
 */
package app.mishare.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public abstract class ReceiverCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter intentFilter, String permission, Handler scheduler, int flags) {
        if (context == null) {
            Log.e("SDKCompatUtils", "Receiver registering failed. Context is null.");
            return null;
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? context.registerReceiver(receiver, intentFilter, permission, scheduler, flags)
                : context.registerReceiver(receiver, intentFilter, permission, scheduler);
    }
}
