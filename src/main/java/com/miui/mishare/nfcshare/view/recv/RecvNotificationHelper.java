package com.miui.mishare.nfcshare.view.recv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;
import com.miui.mishare.file.FileInfo;

import app.util2.FileUtils;
import app.util2.MiShareLogger;
import app.util2.TransferErrorMessages;
import notification.NotificationIntentFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The notification that stands in for the receive dialog while the dialog is hidden: it asks the
 * user to accept (wait/confirm), shows the progress, and reports the result. One instance owns one
 * notification id; each state replaces the previous one. Its buttons go to the receive service
 * through the intent factory, keyed by the job id.
 */
public class RecvNotificationHelper {
    private static final String TAG = "RecvNotificationHelper";
    private static final String CHANNEL = "mishare_files_notification";
    /** Progress redraws closer together than this are dropped. */
    private static final long MIN_PROGRESS_INTERVAL_MS = 500L;

    private final Context context;
    private final NotificationManager notificationManager;
    private final NotificationIntentFactory intentFactory;
    private final int notificationId;

    private String deviceName;
    private String jobId;
    private List<FileInfo> files;
    private float progress;
    /** True while a notification of this helper is posted. */
    private boolean active;
    /** True while the posted notification is the progress one. */
    private boolean showingProgress;
    private long lastProgressTime;

    public RecvNotificationHelper(Context context, int notificationId, NotificationIntentFactory intentFactory) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationId = notificationId;
        this.intentFactory = intentFactory;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public boolean isActive() {
        return active;
    }

    public void setTransferInfo(String deviceName, String jobId, List<FileInfo> files) {
        this.deviceName = deviceName;
        this.jobId = jobId;
        this.files = files;
    }

    private Notification.Builder newBuilder(Context ctx) {
        return new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_small_icon)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
    }

    private String buildFromText(Context ctx) {
        return TextUtils.isEmpty(deviceName) ? ""
                : ctx.getString(R.string.share_notification_receive_confirm_content, deviceName);
    }

    private String buildTitle(Context ctx) {
        int count = files == null ? 0 : files.size();
        if (count > 0) {
            return FileUtils.getReceivedFileDesc(ctx, count, 2);
        }
        return ctx.getString(R.string.onehop_recv_tips);
    }

    private void post(Notification notification) {
        notificationManager.notify(notificationId, notification);
        active = true;
    }

    /**
     * Asks the user to accept while the dialog is hidden; tapping it brings the dialog back.
     */
    public void showWaitNotification(Context ctx) {
        MiShareLogger.info(TAG, "showWaitNotification");
        showingProgress = false;
        Notification.Builder builder = newBuilder(ctx)
                .setContentTitle(buildTitle(ctx))
                .setContentText(buildFromText(ctx))
                .setSubText(ctx.getString(R.string.share_waiting_recv))
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(intentFactory.createDismissIntent(ctx, notificationId, jobId))
                .addAction(new Notification.Action.Builder(null, ctx.getString(R.string.refuse_file),
                        intentFactory.createCancelIntent(ctx, notificationId, jobId)).build())
                .addAction(new Notification.Action.Builder(null, ctx.getString(R.string.receive_file),
                        intentFactory.createOpenIntent(ctx, notificationId, jobId)).build());
        post(builder.build());
    }

    /**
     * The sending device is known: records it and asks the user to accept.
     */
    public void showConfirmNotification(Context ctx, String jobId, String deviceName) {
        this.jobId = jobId;
        if (!TextUtils.isEmpty(deviceName)) {
            this.deviceName = deviceName;
        }
        showWaitNotification(ctx);
    }

    private Notification buildProgressNotification(Context ctx) {
        int percent = Math.max(0, Math.min(100, (int) (progress * 100)));
        return newBuilder(ctx)
                .setContentTitle(buildTitle(ctx))
                .setContentText(buildFromText(ctx))
                .setSubText(ctx.getString(R.string.notification_progress_text, percent))
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(intentFactory.createDismissIntent(ctx, notificationId, jobId))
                .setDeleteIntent(intentFactory.createRejectIntent(ctx, notificationId, jobId))
                .addAction(new Notification.Action.Builder(null, ctx.getString(R.string.cancel),
                        intentFactory.createCancelIntent(ctx, notificationId, jobId)).build())
                .build();
    }

    /**
     * Shows the transfer's progress in the notification while the dialog is hidden.
     */
    public void showProgressNotification(Context ctx) {
        MiShareLogger.info(TAG, "showProgressNotification " + progress);
        showingProgress = true;
        lastProgressTime = SystemClock.elapsedRealtime();
        post(buildProgressNotification(ctx));
    }

    /**
     * progress is a 0..1 fraction; it is redrawn only while the progress notification is up, at
     * most every 500 ms, and always at the end.
     */
    public void updateProgress(float progress) {
        this.progress = progress;
        if (!showingProgress || !active) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (progress < 1.0f && now - lastProgressTime < MIN_PROGRESS_INTERVAL_MS) {
            return;
        }
        lastProgressTime = now;
        post(buildProgressNotification(context));
    }

    /**
     * Reports the received files; tapping the notification opens them.
     */
    public void onReceiveComplete(Context ctx, FileInfo[] received) {
        MiShareLogger.info(TAG, "onReceiveComplete " + (received == null ? 0 : received.length));
        showingProgress = false;
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.FOCUS_NOTIFICATION_RECEIVE_CLICK");
        intent.setClass(ctx, LyraShareListenerService.class);
        bundle.putInt("notification_id", notificationId);
        if (received != null) {
            bundle.putParcelableArrayList("file_info", new ArrayList<>(Arrays.asList(received)));
        }
        intent.putExtras(bundle);
        PendingIntent open = PendingIntent.getService(ctx, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = newBuilder(ctx)
                .setContentTitle(ctx.getString(R.string.receive_complete))
                .setContentText(buildFromText(ctx))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build();
        post(notification);
    }

    /**
     * Reports a failed receive. errType and errCode come from MiShareErrors.toErrorPair; compact
     * shows the title alone.
     */
    public void onReceiveError(Context ctx, Integer errType, Integer errCode, boolean compact) {
        MiShareLogger.info(TAG, "onReceiveError type=" + errType + " code=" + errCode);
        showingProgress = false;
        Notification.Builder builder = newBuilder(ctx)
                .setContentTitle(ctx.getString(R.string.receive_error))
                .setAutoCancel(true);
        if (!compact && errType != null && errCode != null) {
            builder.setContentText(TransferErrorMessages.getReceiveErrorMsg(ctx, errType, errCode, false));
        } else {
            builder.setContentText(buildFromText(ctx));
        }
        post(builder.build());
    }

    public void cancelNotification() {
        MiShareLogger.info(TAG, "cancelNotification active=" + active);
        notificationManager.cancel(notificationId);
        active = false;
        showingProgress = false;
    }
}
