/*
 * Bound service for the system share flow. Its stub forwards cancel, callback registration and URI
 * sending straight to OneHopInteraction. A bind with a non-null intent and any unbind with a
 * non-null intent also notify OneHopInteraction, then call stopSelf. A bound service keeps running
 * until its clients unbind even after stopSelf, so it ends once nothing is bound.
 */
package com.miui.mishare.connectivity;

import android.app.Service;
import android.content.Intent;

import com.miui.mishare.ISystemTapShareSendCallback;
import com.miui.mishare.ISystemTapShareService;

import app.util2.MiShareLogger;

import java.util.List;

public class TapShareService extends Service {

    /**
     * One stub instance is returned for every bind, so all system clients call the same forwarding
     * object.
     */
    private final ISystemTapShareService.Stub serviceStub = new ISystemTapShareService.Stub() {
        @Override
        public void cancelSendTapShareData() {
            MiShareLogger.debug("SystemShareTapShareService", "cancelSendTapShareData");
            OneHopInteraction.getInstance().cancelTaskByDefault();
        }

        @Override
        public void registerSystemTapShareCallback(ISystemTapShareSendCallback cb) {
            MiShareLogger.debug("SystemShareTapShareService", "registerSystemTapShareCallback  callback " + cb);
            OneHopInteraction.getInstance().registerSystemCallback(cb);
        }

        @Override
        public void sendSystemTapShareData(List uris) {
            MiShareLogger.debug("SystemShareTapShareService", "sendSystemTapShareData");
            OneHopInteraction.getInstance().sendSystemTapData(uris);
        }

        @Override
        public void unregisterSystemTapShareCallback(ISystemTapShareSendCallback cb) {
            MiShareLogger.debug("SystemShareTapShareService", "unregisterSystemTapShareCallback  callback " + cb);
            OneHopInteraction.getInstance().unregisterSystemCallback(cb);
        }
    };

    @Override
    public ISystemTapShareService.Stub onBind(Intent intent) {
        MiShareLogger.debug("SystemShareTapShareService", "onBind");
        if (intent == null) {
            return null;
        }
        MiShareLogger.debug("SystemShareTapShareService", "onBind action: " + intent.getAction());
        // Bind handling runs before the stub is returned, so OneHopInteraction sees the intent
        // before the client can make any stub call.
        OneHopInteraction.getInstance().handleSystemShareBind(this, intent);
        stopSelf();
        return serviceStub;
    }

    @Override
    public void onCreate() {
        MiShareLogger.debug("SystemShareTapShareService", "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        MiShareLogger.debug("SystemShareTapShareService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // The start action only adds a log line; the default onStartCommand result is returned for
        // every intent.
        if ("com.miui.mishare.action.START_TAP_SHARE_SERVICE".equals(action)) {
            MiShareLogger.info("SystemShareTapShareService", "grant uri permission from system share");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MiShareLogger.debug("SystemShareTapShareService", "onUnbind");
        if (intent != null) {
            MiShareLogger.debug("SystemShareTapShareService", "onUnbind action: " + intent.getAction());
            OneHopInteraction.getInstance().handleSystemShareUnbind(this, intent);
        }
        // stopSelf runs on every unbind, including one with a null intent, while
        // handleSystemShareUnbind runs only when the intent is non-null.
        stopSelf();
        return super.onUnbind(intent);
    }
}
