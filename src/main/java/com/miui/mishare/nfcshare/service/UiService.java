/*
 * Hosts the tap-share tips window and gives each binding client a new ShaderBinder. A
 * SHOW_TAP_SHARE_TIPS_VIEW start shows or dismisses the tips for the given source package. When
 * the tips report that they were dismissed, the service stops itself unless a window is still
 * showing. Service creation and destruction are reported to UiProcessLifecycle.
 */
package com.miui.mishare.nfcshare.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import app.util2.MiShareLogger;

import com.miui.mishare.UiProcessLifecycle;

public class UiService extends Service {
    private TapShareTipsViewHandler mTipsView;
    private String mSourcePackage = "";

    /**
     * Used as the tips dismiss callback; stopSelf is skipped while the handler still reports the
     * window as showing.
     */
    private void onTipsDismissed() {
        if (mTipsView != null && mTipsView.isShowing()) {
            MiShareLogger.info("UiService", "tips still showing, skip stopSelf");
            return;
        }
        MiShareLogger.info("UiService", "tips dismissed, stopSelf");
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is built for every bind, so each client gets its own dialog and callback.
        return new ShaderBinder(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MiShareLogger.info("UiService", "onConfigurationChanged");
        // Only a visible window is updated, using the source package saved by the last show
        // request.
        if (mTipsView != null && mTipsView.isShowing()) {
            mTipsView.onConfigChanged(mSourcePackage, newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MiShareLogger.info("UiService", "onCreate");
        UiProcessLifecycle.getInstance().onServiceCreate();
        mTipsView = new TapShareTipsViewHandler(this);
        mTipsView.setDismissCallback(this::onTipsDismissed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MiShareLogger.info("UiService", "onDestroy");
        if (mTipsView != null) {
            mTipsView.onDestroy();
        }
        UiProcessLifecycle.getInstance().onServiceDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.miui.mishare.action.SHOW_TAP_SHARE_TIPS_VIEW".equals(action)) {
                // The package is stored even for a dismiss request, and it becomes the one later
                // configuration changes use.
                mSourcePackage = intent.getStringExtra("sourcePackage");
                boolean showTipsView = intent.getBooleanExtra("showTipsView", false);
                if (mTipsView == null) {
                    mTipsView = new TapShareTipsViewHandler(this);
                    mTipsView.setDismissCallback(this::onTipsDismissed);
                }
                if (showTipsView) {
                    mTipsView.showTipsWindow(mSourcePackage);
                } else {
                    mTipsView.dismissTipsWindow();
                }
            }
        }
        // START_NOT_STICKY means that if the process is killed, the service is not restarted
        // without a new start request.
        return Service.START_NOT_STICKY;
    }
}
