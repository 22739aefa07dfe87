/*
 * Base service that receives static config notifications over binder and passes each one to the
 * main thread. onBind returns the IStaticConfigService stub only for the static config action, and
 * returns null for any other intent, so that bind gets no interface. The stub's onNotify runs on a
 * binder thread. It prepares the intent and then posts the subclass's onNotify to the main looper.
 */
package com.xiaomi.continuity;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.Objects;

public abstract class ContinuityListenerService extends Service {
    private static final String TAG = "ContinuityListenerService";

    private final IStaticConfigService.Stub mRemote = new IStaticConfigService.Stub() {
        final Handler mMainHandler = new Handler(Looper.getMainLooper());
        final ContinuityListenerService mService = ContinuityListenerService.this;

        @Override
        public void onNotify(Intent intent) {
            Log.i(TAG, "onNotify:" + intent);
            // Sets the app's class loader so that Parcelable extras of app-defined classes can be
            // unpacked when the subclass reads them.
            intent.setExtrasClassLoader(getClassLoader());
            // Posting lets the binder call return as soon as the work is queued, and runs the
            // override on the main thread.
            mMainHandler.post(() -> mService.onNotify(intent));
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        if (Objects.equals(intent.getAction(), "com.xiaomi.continuity.action.STATIC_CONFIG_ACTION")) {
            return mRemote;
        }
        Log.w(TAG, "Tried to bind to wrong intent (should be com.xiaomi.continuity.action.STATIC_CONFIG_ACTION): " + intent);
        return null;
    }

    /**
     * Called on the main thread when a static config notification arrives.
     * The default implementation is empty; override it to handle the notification.
     */
    public void onNotify(Intent intent) {

    }
}
