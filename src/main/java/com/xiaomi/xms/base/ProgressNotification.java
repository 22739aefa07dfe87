/*
 * Shows a download-style progress notification per id and cancels it five seconds after
 * completion. One builder and one channel serve all ids; both are created with the singleton on
 * first getInstance().
 */
package com.xiaomi.xms.base;

import com.miui.mishare.connectivity.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import app.util2.MiShareLogger;

public class ProgressNotification {

    private static final String TAG = "ProgressNotification";

    private static final String NOTIFICATION_CHANNEL_ID =
            "com.xiaomi.xms.base.notification_channel_id";

    /**
     * Delay between showing the completed state and cancelling the notification.
     */
    private static final Long DISMISS_DELAY_MS = 5 * 1000L;

    private final NotificationManager notificationManager;

    private final Notification.Builder builder;

    private ProgressNotification() {
        Context context = XmsBase.getContext();
        String contentTitle = context.getString(R.string.notification_title);

        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        builder = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.stat_sys_download_done);

        notificationManager.createNotificationChannel(
                new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        contentTitle,
                        NotificationManager.IMPORTANCE_DEFAULT
                )
        );

        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
    }

    public static ProgressNotification getInstance() {
        return NotificationHolder.INSTANCE;
    }

    /**
     * Values below 1 show a percentage: 0.456 becomes (int) 45.6 = 45, and negatives are clamped
     * to 0. At 1 or above the bar is removed, the completion text shown and a dismissal scheduled.
     * The shared builder is mutated on each call, so each notify carries only this call's values.
     */
    public void showProgress(int id, float progress) {
        try {
            Context context = XmsBase.getContext();
            String contentText;
            if (progress < 1f) {
                int progressInt = Math.max(0, (int) (progress * 100));
                contentText = String.format(context.getString(R.string.notification_progress_text), progressInt);
                builder.setProgress(100, progressInt, false);
            } else {
                contentText = context.getString(R.string.notification_complete_text);
                builder.setProgress(0, 0, false);

                scheduleDismiss(id);
            }
            builder.setContentText(contentText);

            notificationManager.notify(id, builder.build());
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "show error", e);
        }
    }

    /**
     * Failures are ignored because cancelling is only cleanup.
     */
    public void cancelNotification(int id) {
        try {
            notificationManager.cancel(id);
        } catch (Exception ignore) { }
    }

    /**
     * Each dismissal gets its own DelayedTask, which quits itself after cancelling the
     * notification.
     */
    private void scheduleDismiss(final int id) {
        final DelayedTask task = new DelayedTask("delay_dismiss_progress_notification");
        task.postDelayed(new Runnable() {
            @Override
            public void run() {
                runDismiss(id, task);
            }
        }, DISMISS_DELAY_MS);
    }

    private void runDismiss(int id, DelayedTask task) {
        cancelNotification(id);
        task.quit();
    }

    private abstract static class NotificationHolder {

        private static final ProgressNotification INSTANCE = new ProgressNotification();
    }
}
