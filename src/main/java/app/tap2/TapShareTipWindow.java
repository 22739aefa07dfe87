/*
 * Shows or hides a tap-share tips view by starting a UI service with one reused intent, after a
 * short delay on the main thread. A show request cancels a pending hide, and a hide cancels a
 * pending show, so quick toggles settle on the latest request. Because the intent is reused,
 * extras set for one request stay on it for later starts.
 */
package app.tap2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.miui.mishare.nfcshare.service.UiService;

import app.util2.MiShareLogger;

public class TapShareTipWindow {
    private final Context context;
    private final Handler handler;
    private final Intent intent;
    private String triggerSource;
    private final Runnable showTipsRunnable = new Runnable() {
        @Override
        public void run() {
            TapShareTipWindow windowHelper = TapShareTipWindow.this;
            // triggerSource is read when the runnable runs, so the source passed to the latest
            // triggerShow is the one sent.
            windowHelper.showTipsWindow(windowHelper.triggerSource);
        }
    };
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            TapShareTipWindow.this.dismissTipsWindow();
        }
    };

    public TapShareTipWindow(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.intent = new Intent(this.context, UiService.class);
        this.intent.setAction("com.miui.mishare.action.SHOW_TAP_SHARE_TIPS_VIEW");
    }

    private void startUiService(boolean showTips) {
        // The same action is sent in both cases; only this flag separates a show request (true)
        // from a dismiss request (false).
        this.intent.putExtra("showTipsView", showTips);
        try {
            this.context.startService(this.intent);
        } catch (Exception e) {
            MiShareLogger.error("TapShareTipWindowHelper", "start ui service failed!");
        }
    }

    public void triggerShow(String sourcePackage) {
        MiShareLogger.info("TapShareTipWindowHelper", "triggerShow, from: " + sourcePackage);
        this.triggerSource = sourcePackage;
        if (this.handler.hasCallbacks(this.dismissRunnable)) {
            this.handler.removeCallbacks(this.dismissRunnable);
        }
        // Example: a hide followed by a show within 150 ms cancels the hide, and the show starts
        // the service 200 ms after triggerShow.
        this.handler.postDelayed(this.showTipsRunnable, 200L);
    }

    public void triggerHide() {
        MiShareLogger.info("TapShareTipWindowHelper", "triggerHide, from: " + this.triggerSource);
        if (this.handler.hasCallbacks(this.showTipsRunnable)) {
            this.handler.removeCallbacks(this.showTipsRunnable);
        }
        this.handler.postDelayed(this.dismissRunnable, 150L);
    }

    private void showTipsWindow(String triggerSource) {
        MiShareLogger.info("TapShareTipWindowHelper", "showTipsWindow!");
        this.intent.putExtra("sourcePackage", triggerSource);
        startUiService(true);
    }

    private void dismissTipsWindow() {
        MiShareLogger.info("TapShareTipWindowHelper", "dismissTipsWindow!");
        startUiService(false);
    }
}
