/*
 * Bound service that hands out one TapShareBinder for the tap-share action. The binder is created
 * on the first bind with that action and reused for later ones. Any other action gets an empty
 * Binder, and a null intent gets null.
 */
package com.miui.mishare.connectivity;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.util2.MiShareLogger;

public class TapShareSdkService extends Service {
    private final Binder defaultBinder = new Binder();
    private TapShareBinder tapShareBinder;

    @Override
    public IBinder onBind(Intent intent) {
        MiShareLogger.debug("TapShareSdkService", "onBind");

        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        MiShareLogger.debug("TapShareSdkService", "onBind action: " + action);

        if ("com.miui.mishare.action.APP_BIND_TAP_SHARE".equals(action)) {
            MiShareLogger.info("TapShareSdkService", "return tap share service!");
            // Kept for the service's lifetime, so every client bound with this action shares the
            // binder's single registration slot.
            if (tapShareBinder == null) {
                tapShareBinder = new TapShareBinder(this);
            }
            return tapShareBinder;
        }
        return defaultBinder;
    }

    @Override
    public void onCreate() {
        MiShareLogger.debug("TapShareSdkService", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        MiShareLogger.debug("TapShareSdkService", "onDestroy");
        super.onDestroy();
    }
}
