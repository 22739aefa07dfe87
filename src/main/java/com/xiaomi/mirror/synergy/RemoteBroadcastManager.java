package com.xiaomi.mirror.synergy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;

/**
 * RemoteBroadcastManager helps register to send/receive remote broadcasts.
 *
 * <p>Receivers are registered much like a regular {@link android.content.BroadcastReceiver }, as described in
 * {@link Context#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter)
 * Context.registerReceiver}, guarded by the remote broadcast sender permission.
 *
 * <p>You can create a RemoteBroadcastManager via {@link #getInstance}.
 *
 * @see Context#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter)
 */
public class RemoteBroadcastManager {
    private static RemoteBroadcastManager mInstance;
    private static final Object mLock = new Object();
    private final Context mAppContext;

    private static final String PERMISSION_SEND_REMOTE_BROADCAST =
            "com.xiaomi.mirror.permission.SEND_REMOTE_BROADCAST";
    private static final String PERMISSION_RECEIVE_REMOTE_BROADCAST =
            "com.xiaomi.mirror.permission.RECEIVE_REMOTE_BROADCAST";

    /**
     * Get the RemoteBroadcastManager instance to use.
     */
    public static RemoteBroadcastManager getInstance(Context context) {
        // The lock ensures concurrent first calls create only one instance.
        synchronized (mLock) {
            if (mInstance == null) {
                // The application context is kept so no Activity is held; the first caller's
                // context serves for the life of the process.
                mInstance = new RemoteBroadcastManager(context.getApplicationContext());
            }
            return mInstance;
        }
    }

    private RemoteBroadcastManager(Context context) {
        mAppContext = context;
    }

    /**
     * Register to receive cross-devices broadcast.
     */
    public void registerReceiver(
            BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 an export flag can be passed; RECEIVER_EXPORTED lets broadcasts from
        // other processes reach the receiver, limited to senders holding the send permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mAppContext.registerReceiver(
                    receiver,
                    filter,
                    PERMISSION_SEND_REMOTE_BROADCAST,
                    null /* scheduler */,
                    Context.RECEIVER_EXPORTED);
        } else {
            mAppContext.registerReceiver(
                    receiver,
                    filter,
                    PERMISSION_SEND_REMOTE_BROADCAST,
                    null /* scheduler */);
        }
    }

    /**
     * Broadcast a cross-devices Intent without naming a target device.
     * @see Context#sendBroadcast(Intent)
     */
    public int sendBroadcast(Intent intent) {
        return sendBroadcastAsDevice(intent, null);
    }

    /**
     * Broadcast a cross-devices Intent for the given device.
     * Returns the result reported by the provider, or -1 if there is none.
     */
    public int sendBroadcastAsDevice(Intent intent, String device) {
        Bundle data = new Bundle();
        data.putParcelable("intent", intent);
        // The package name tells the provider which app sent the broadcast.
        data.putString("package", mAppContext.getPackageName());
        // A null device, as passed by sendBroadcast, names no target device.
        BaseBundle result = CallMethod.doCall(mAppContext.getContentResolver(),
                "sendRemoteBroadcast", device, data);
        if (result != null) {
            // A result bundle without a "result" key also yields -1.
            return result.getInt("result", -1);
        }
        return -1;
    }

    /**
     * Unregister a cross-devices BroadcastReceiver.
     * @see Context#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter)
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Uses the same application context as registration; an unregistered receiver makes this
        // throw.
        mAppContext.unregisterReceiver(receiver);
    }
}
