/*
 * Limits floating progress notifications to a short window. The manager starts active. The first
 * show() posts a runnable that clears the active flag after 5000 ms on the given handler.
 * dismiss() cancels that runnable and lets the next show() schedule again, but it never sets the
 * flag back to active.
 */
package app.notification;

import android.os.Handler;

import app.util2.MiShareLogger;

public class ProgressFloatManager {
    private static final String TAG = "ProgressNotificationFloatManager";

    private boolean isScheduled;
    private boolean isActive;
    private final Handler handler;

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            isActive = false;
        }
    };

    public ProgressFloatManager(Handler handler) {
        this.handler = handler;
        isActive = true;
    }

    //是否应该发送浮窗通知
    public boolean isActive() {
        return isActive;
    }

    //浮窗通知消失时，停掉计时器并重置isScheduled
    public void dismiss() {
        MiShareLogger.debug(TAG, "onProgressNotificationDismiss");
        handler.removeCallbacks(dismissRunnable);
        isScheduled = false;
    }

    public void show() {

        MiShareLogger.debug(TAG, "onProgressNotificationShow");
        if (!isScheduled) {
            isScheduled = true;
            //5秒后不再发送浮窗通知
            handler.postDelayed(dismissRunnable, 5 * 1000);
        }


    }
}
