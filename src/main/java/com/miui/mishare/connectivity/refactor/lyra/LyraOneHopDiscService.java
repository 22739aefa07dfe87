/*
 * Receives continuity discovery events and forwards them to OneHopShareService as foreground
 * service starts, but only when one-hop is supported and the device is provisioned. Device-found
 * intents are held in a map keyed by device id. They are sent in one batch after a 200 ms quiet
 * period, driven by a main-looper handler. Received-data, changed and lost events first send any
 * found intent still waiting for that device, then their own intent. The delegate stops the
 * service once no found intent is left waiting.
 */
package com.miui.mishare.connectivity.refactor.lyra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.ShareDisableManager;
import com.miui.mishare.nfcshare.service.OneHopShareService;
import com.xiaomi.continuity.ContinuityListenerService;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;

import app.lyra.LyraForegroundServiceDelegate;
import app.lyra.OneHopShareManager;

import app.util2.DiscoveryDataUtil;
import app.util2.MiShareLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LyraOneHopDiscService extends ContinuityListenerService {

    private static final String LOG_TAG_ONE_HOP_DISC = "LyraOneHopNfcDiscService";

    /**
     * Holds at most one intent per device id, so a repeat found event replaces the older one.
     * Entries leave only through notifyDeviceFound, from the handler thread or from onNotify.
     */
    private final ConcurrentHashMap<String, Intent> pendingIntents = new ConcurrentHashMap<>(1);

    // Message 1 flushes the found devices collected during the debounce delay.
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                notifyPendingDevices();
            }
        }
    };

    /**
     * Sends every waiting found intent without discovery data, then lets the service stop because
     * the map is now empty.
     */
    private void notifyPendingDevices() {
        for (String deviceId : pendingIntents.keySet()) {
            notifyDeviceFound(deviceId, null);
        }
        stopIfIdle();
    }

    /**
     * Removes the intent so it is sent only once; a null id, or an id with nothing waiting, only
     * logs. Example: A is found and receive-data for A arrives within 200 ms, so A's found intent
     * goes out with the data attached and the later batch skips A.
     */
    private void notifyDeviceFound(String deviceId, DiscoveryData discoveryData) {
        Intent intent = deviceId != null ? pendingIntents.remove(deviceId) : null;
        MiShareLogger.info(LOG_TAG_ONE_HOP_DISC, "notifyDeviceFoundEvent, deviceId=" + deviceId + ", intent=" + intent);
        if (intent != null) {
            intent.setClass(this, OneHopShareService.class);
            intent.putExtra("need_foreground", true);
            if (discoveryData != null) {
                intent.putExtra("remote_discovery_data", discoveryData);
            }
            startForegroundService(intent);
        }
    }

    private LyraForegroundServiceDelegate oneHopManager;

    /**
     * While intents still wait, the scheduled batch needs the service alive, so stopping is
     * skipped.
     */
    private void stopIfIdle() {
        if (pendingIntents.isEmpty()) {
            oneHopManager.stopSelfIfIdle();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MiShareLogger.info(LOG_TAG_ONE_HOP_DISC, "onCreate");
        oneHopManager = new LyraForegroundServiceDelegate(this);
    }

    @Override
    public void onDestroy() {
        MiShareLogger.info(LOG_TAG_ONE_HOP_DISC, "onDestroy");
        super.onDestroy();
        oneHopManager.onDestroyed();
    }

    @Override
    public void onNotify(Intent intent) {
        super.onNotify(intent);
        String action = intent.getAction();
        String serviceId = intent.getStringExtra("com.xiaomi.continuity.NETBUS_DISC_SERVICE_ID");

        boolean isOneHopSupported = OneHopShareManager.isOneHopSupported();
        if (!isOneHopSupported) {
            MiShareLogger.info(LOG_TAG_ONE_HOP_DISC, "current device not support one hop, ignore!");
            oneHopManager.stopSelfIfIdle();
            return;
        }

        // Continues only when isDeviceProvisioned returns true; otherwise the event is dropped and
        // the service may stop.
        boolean isInSetupWizard = SettingsUtils.isDeviceProvisioned(this);
        if (!isInSetupWizard) {
            MiShareLogger.warn(LOG_TAG_ONE_HOP_DISC, "current is in setup wizard page, ignore!");
            oneHopManager.stopSelfIfIdle();
            return;
        }

        String deviceId = intent.getStringExtra("com.xiaomi.continuity.NETBUS_DISC_DEVICE_ID");
        Bundle extras = intent.getExtras();
        // Some events carry the id only inside the DeviceInfo parcel, so it is read from there.
        if (TextUtils.isEmpty(deviceId)) {
            DeviceInfo deviceInfo = 
                    extras != null ? (DeviceInfo) extras.getParcelable("com.xiaomi.continuity.NETBUS_DISC_DEVICE_INFO") : null;
            if (deviceInfo != null) {
                deviceId = deviceInfo.getDeviceId();
            }
        }
        MiShareLogger.debug(LOG_TAG_ONE_HOP_DISC, "onNotify() called with: intent = [" + intent + "], serviceId=" + serviceId + ", deviceId=" + deviceId);
        // Runs for every event that passes both checks, before the action is examined.
        ShareDisableManager.getInstance().cancelDisable();
        if ("com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_FOUND".equals(action) && !TextUtils.isEmpty(deviceId)) {
            pendingIntents.put(deviceId, intent);
            // Each found event restarts the 200 ms timer. Example: A arrives at 0 ms and B at 150
            // ms, so one batch at 350 ms sends both.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 200L);
            // Returns before stopIfIdle, since the map has just gained an entry.
            return;
        } else if ("com.xiaomi.continuity.action.NETBUS_DISC_RECEIVE_DATA".equals(action)) {
            DiscoveryData discoveryData =
                    extras != null ? (DiscoveryData) extras.getParcelable("com.xiaomi.continuity.NETBUS_DISC_DISCOVERY_DATA") : null;
            MiShareLogger.debug(LOG_TAG_ONE_HOP_DISC, "onNotify() receive data, discoveryData = " + discoveryData);
            // Any waiting found intent for this device is sent first, with the received data
            // attached.
            notifyDeviceFound(deviceId, discoveryData);
            // The received-data intent itself is forwarded only when both DiscoveryDataUtil checks
            // pass.
            if (discoveryData != null
                    && DiscoveryDataUtil.isFlag0Set(discoveryData)
                    && DiscoveryDataUtil.isTargetMedium(discoveryData)) {
                intent.setClass(this, OneHopShareService.class);
                intent.putExtra("need_foreground", true);
                startForegroundService(intent);
            }
        } else {
            if ("com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_CHANGED".equals(action) || 
                    "com.xiaomi.continuity.action.NETBUS_DISC_DEVICE_LOST".equals(action)) {
                // A waiting found intent for the device goes out before the changed or lost event,
                // so OneHopShareService sees them in order.
                notifyDeviceFound(deviceId, null);
                intent.setClass(this, OneHopShareService.class);
                intent.putExtra("need_foreground", true);
                startForegroundService(intent);
            } else {
                // Any other action neither forwards anything nor tries to stop.
                return;
            }
        }
        stopIfIdle();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MiShareLogger.info(LOG_TAG_ONE_HOP_DISC, "onStartCommand");
        // A null intent leads to a stop request tied to this startId.
        if (intent == null) {
            oneHopManager.stopSelfIfIdleById(startId);
            return super.onStartCommand(null, flags, startId);
        } else {
            MiShareLogger.debug(LOG_TAG_ONE_HOP_DISC, "onStartCommand action " + intent.getAction());
            if (!oneHopManager.handleForegroundIntent(intent)) {
                // Intents the delegate does not handle skip the superclass.
                return START_STICKY;
            } else {
                return super.onStartCommand(intent, flags, startId);
            }
        }
    }
}
