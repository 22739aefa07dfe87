/*
 * Posts and updates the notification shown while a share is being sent; subclasses draw it in
 * onProgress. updateProgress turns byte counts into a fraction and passes it to a ProgressHelper,
 * which schedules its callbacks on the shared Handler and calls onProgress with the total and
 * fraction. buildNotification picks a high- or low-priority channel from global UI and task state,
 * and postNotification publishes the result under this object's fixed id. loadIcons copies
 * sendData from the task, and the summary and description helpers read that field, so loadIcons
 * should run before them. cancel clears the notification at once, while cancelLater leaves the
 * timing to the helper.
 */
package app.share.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;
import com.miui.mishare.tap.TapSendData;

import app.mishare.util.ProgressHelper;
import app.status.GlobalStatusManager;
import app.tap.TapDataUtil;
import app.task.ShareTaskState;
import app.task.TaskManager;
import app.util2.MiShareLogger;
import app.util2.BitmapUtil;
import app.util2.DeviceUtil;
import app.util2.FileUtils;

import java.util.List;

public abstract class BaseSendNotification implements SendStateListener {
    public final Context context;
    protected final Handler handler;
    protected final int notificationId;
    public NotificationManager notificationManager;
    protected final ShareTaskState task;
    /**
     * Null until loadIcons copies it from the task; the tap-share checks in the description
     * helpers read it.
     */
    protected TapSendData sendData;
    /**
     * Paces progress updates through the handler, so onProgress runs on the handler's thread.
     */
    protected final ProgressHelper throttle;

    public BaseSendNotification(Context callerContext, NotificationManager manager, Handler mainHandler, int id, ShareTaskState shareTaskState) {
        this.context = callerContext;
        this.notificationManager = manager;
        this.handler = mainHandler;
        this.notificationId = id;
        this.task = shareTaskState;
        // The callback ties the helper to the handler for scheduling and removal, and forwards
        // each update to onProgress.
        this.throttle = new ProgressHelper(new ProgressHelper.ProgressCallback() {
            @Override
            public void removeCallbacks(Runnable runnable) {
                BaseSendNotification.this.handler.removeCallbacks(runnable);
            }

            @Override
            public void onProgressUpdate(float progress, long totalBytes, boolean finished) {
                // Arguments are reordered to fit onProgress, and the finished flag is not passed
                // on.
                BaseSendNotification.this.onProgress(totalBytes, progress);
            }

            @Override
            public void postCallback(Runnable runnable, int delayMillis) {
                BaseSendNotification.this.handler.postDelayed(runnable, (long) delayMillis);
            }
        });
    }

    private void cancelNotification() {
        this.notificationManager.cancel(this.notificationId);
    }

    public void updateProgress(long sentBytes, long totalBytes) {
        // A zero or negative total skips the update, which also keeps the division safe; 512 of
        // 2048 bytes gives a fraction of 0.25.
        if (totalBytes > 0) {
            this.throttle.setProgress(((float) sentBytes) / ((float) totalBytes), totalBytes);
        }
    }

    protected abstract void onProgress(long totalBytes, float progress);

    /**
     * Removes the notification right away, unlike cancelLater.
     */
    public void cancel() {
        this.throttle.reset();
        this.notificationManager.cancel(this.notificationId);
    }

    public void cancelLater() {
        // Cancellation is handed to the helper as a callback, so the notification goes away when
        // showSuccess runs it, not at this call.
        this.throttle.showSuccess(new Runnable() {
            public void run() {
                BaseSendNotification.this.cancelNotification();
            }
        });
    }

    protected Notification.Builder buildNotification() {
        Notification.Builder builderLow;
        boolean isDeviceListShowing = GlobalStatusManager.getInstance().isDeviceListViewShowing();
        boolean isTaskWorkingBackground = TaskManager.getInstance().isTaskActive(this.task.getTaskId());
        MiShareLogger.debug("BaseSendNotification","isDeviceListViewShowing: " + isDeviceListShowing + " isTaskWorkingBackground: " + isTaskWorkingBackground);
        // The low-priority channel is used only when the device list is showing and the task is
        // not active; list hidden, or task active, gives the high-priority channel.
        if (!isDeviceListShowing || isTaskWorkingBackground) {
            builderLow = buildNotificationWithPriority(true);
        } else {
            builderLow = buildNotificationWithPriority(false);
        }
        return builderLow;
    }

    protected Notification.Builder buildNotificationWithPriority(boolean isHighPriority) {
        // The channel id alone sets the priority; both builders get the same icon and are not
        // auto-cancelled.
        Notification.Builder builder = new Notification.Builder(this.context, isHighPriority ? "mishare_files_notification" : "mishare_files_notification_low_priority");
        builder.setSmallIcon(R.drawable.ic_notification_small_icon).setAutoCancel(false);
        return builder;
    }

    /**
     * Always uses the high-priority channel and a separate small icon, skipping the visibility
     * check in buildNotification.
     */
    protected Notification.Builder buildIslandNotification() {
        Notification.Builder builder = new Notification.Builder(this.context, "mishare_files_notification");
        builder.setSmallIcon(R.drawable.ic_notification_island_small_icon).setAutoCancel(false);
        return builder;
    }

    /**
     * Targets MiShareService; the extras carry the task, its id and isSender as "confirmed".
     * FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same requestCode.
     */
    protected PendingIntent createCancelIntent(int requestCode, MiShareTask miShareTask, String taskId, boolean isSender) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this.context, MiShareService.class);
        intent.setAction("com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK");
        bundle.putParcelable("task", miShareTask);
        bundle.putString("task_id", miShareTask.taskId);
        bundle.putBoolean("confirmed", isSender);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getService(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The notification id is also the request code, so each notification has its own
     * PendingIntent, and a repeat call refreshes its extras.
     */
    protected PendingIntent createSendIntent() {
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.miui.mishare.action.NOTIFICATION_SEND_CLICK");
        intent.setClass(this.context, LyraShareListenerService.class);
        bundle.putInt("notification_id", this.notificationId);
        intent.putExtras(bundle);
        return PendingIntent.getService(this.context, this.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected int getDeviceCount() {
        return this.task.getTask().count;
    }

    protected String getDeviceName() {
        return DeviceUtil.getDeviceDisplayName(this.context, this.task.getDevice());
    }

    protected int getNotificationId() {
        return this.notificationId;
    }

    /**
     * Browser, contact, sound record and note data take the tap-share text with mode 13. Anything
     * else is described from the task's clip URIs and the given MIME types with mode 1.
     */
    protected String getSendDescription(List mimeTypes) {
        if (TapDataUtil.isBrowser(this.sendData) || TapDataUtil.isContact(this.sendData) || TapDataUtil.isSoundRecord(this.sendData) || TapDataUtil.isNote(this.sendData)) {
            return FileUtils.getDescForTapShare(this.context, 13, this.sendData, getDeviceCount());
        }
        return FileUtils.getFileDescForNotification(this.context, FileUtils.getClipUris(this.task.getTask()), mimeTypes, 1, this.task);
    }

    protected String getDescribeText() {
        return this.context.getString(R.string.share_send_notification_describe, new Object[]{getDeviceName()});
    }

    /**
     * Sent to LyraShareListenerService; the task title travels as "job_id", beside the task and
     * the isSender flag.
     */
    protected PendingIntent createConfirmIntent(int requestCode, ShareTaskState taskState, String action, boolean isSender) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this.context, LyraShareListenerService.class);
        intent.setAction("com.miui.mishare.action.NOTIFICATION_CONFIRM_SEND_CLICK");
        bundle.putParcelable("task", taskState.getTask());
        bundle.putString("job_id", taskState.getTitle());
        bundle.putBoolean("confirmed", isSender);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getService(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected String getSendSummary() {
        // Same split as getSendDescription, but with modes 10 and 6, and the task's own MIME types
        // for files.
        if (TapDataUtil.isBrowser(this.sendData) || TapDataUtil.isContact(this.sendData) || TapDataUtil.isSoundRecord(this.sendData) || TapDataUtil.isNote(this.sendData)) {
            return FileUtils.getDescForTapShare(this.context, 10, this.sendData, getDeviceCount());
        }
        return FileUtils.getFileDescForNotification(this.context, FileUtils.getClipUris(this.task.getTask()), this.task.getMimeTypes(), 6, this.task);
    }

    protected void postNotification(Notification.Builder builder) {
        MiShareLogger.debug("BaseSendNotification","send notification call notify!");
        // Notifying again with the same id replaces the earlier notification rather than adding
        // one.
        this.notificationManager.notify(this.notificationId, builder.build());
    }

    /**
     * Only Wi-Fi and contact data get built-in day and night icons at the notification icon size.
     * Other kinds return early and leave the task's thumbnails unchanged.
     */
    public void loadIcons() {
        Bitmap iconBitmap;
        Bitmap iconNightBitmap;
        this.sendData = this.task.sendData;
        if (TapDataUtil.isWifi(this.sendData)) {
            int iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
            iconBitmap = BitmapUtil.loadVectorBitmap(this.context, R.drawable.ic_island_wifi_app, iconSize);
            iconNightBitmap = BitmapUtil.loadVectorBitmap(this.context, R.drawable.ic_island_wifi_app_dark, iconSize);
        } else if (TapDataUtil.isContact(this.sendData)) {
            int iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
            iconBitmap = BitmapUtil.loadVectorBitmap(this.context, R.drawable.ic_island_contact, iconSize);
            iconNightBitmap = BitmapUtil.loadVectorBitmap(this.context, R.drawable.ic_island_contact_dark, iconSize);
        } else {
            return;
        }
        this.task.setThumbnails(iconBitmap, iconNightBitmap);
    }
}
