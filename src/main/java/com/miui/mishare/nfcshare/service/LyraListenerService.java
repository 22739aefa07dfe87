/*
 * Reacts to continuity notifications: a connection request for the "miNfcShare" service passes a
 * new NFC share request to the shared connection manager, and the service then stops itself.
 */
package com.miui.mishare.nfcshare.service;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.continuity.ContinuityListenerService;
import com.xiaomi.continuity.ServiceName;

import app.util2.MiShareLogger;

import x1.ConnectionManager;

import z1.NfcShareRequest;

public class LyraListenerService extends ContinuityListenerService {
    @Override
    public void onNotify(Intent intent) {
        super.onNotify(intent);
        String action = intent.getAction();
        Bundle options = intent.getExtras();
        MiShareLogger.info("LyraListenerService", "onNotify");
        if (options != null) {
            if ("com.xiaomi.continuity.action.REQUEST_CONNECTION".equals(action)) {
                // The target service name comes from the extras; a name other than "miNfcShare" is
                // only logged.
                com.xiaomi.continuity.ServiceName serviceName = (com.xiaomi.continuity.ServiceName) options.getParcelable("com.xiaomi.continuity.EXTRA_SERVICE_NAME");
                if (serviceName != null) {
                    MiShareLogger.info("LyraListenerService", "connect:" + serviceName.toMergeString());
                    if (TextUtils.equals(serviceName.getName(), "miNfcShare")) {
                        ConnectionManager.getInstance().handle(new NfcShareRequest());
                    }
                } else {
                    // A connection request without a service name returns early and skips the
                    // stopSelf below.
                    return;
                }
            }
            // Stops the service for other actions and other service names too; null extras never
            // reach here.
            stopSelf();
        }
    }
}
