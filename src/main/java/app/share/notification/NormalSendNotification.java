/*
 * Shows a standard Android notification for an outgoing share. Each lifecycle callback sets the
 * title, text, progress and actions on a builder and posts it. Click and cancel intents go to
 * LyraShareListenerService when sendData is set and to MiShareService otherwise. Progress updates
 * reuse one long-lived builder. The success notification, and any error notification, are posted
 * after a fixed 1 s delay on the handler.
 */
package app.share.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.ToastUtil;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;

import app.mishare.util.ShareFileUtils;
import app.task.ShareTaskState;
import app.tap.TapDataUtil;
import app.util2.MiShareLogger;
import app.util2.DeviceUtil;
import app.util2.FileUtils;
import app.util2.FocusNotificationHelper;
import app.util2.TransferErrorMessages;

import java.util.List;

import region.RegionFlags;

public class NormalSendNotification extends BaseSendNotification {
    /**
     * The progress builder is created on the first onProgress call. All other states build a fresh
     * notification.
     */
    public Notification.Builder builder;

    public NormalSendNotification(Context context, NotificationManager manager, Handler handler, int notificationId, ShareTaskState shareTaskState) {
        super(context, manager, handler, notificationId, shareTaskState);
    }

    private void notifyNow(Notification.Builder builder) {
        postNotification(builder);
    }

    @Override
    public void onProgress(long size, float progress) {
        MiShareLogger.info("SendNormalNotification", "updateProgress:" + progress);
        boolean isImageFile = task.isSupportedFile();
        boolean isVideoFile = task.isAllVideo();
        String deviceName = getDeviceName();
        // The bar's maximum is the size in kilobytes as returned by bytesToKb, and the filled part
        // is that total times the fraction, truncated. For example, a total of 2048 at 0.5 gives
        // 1024.
        int total = ShareFileUtils.bytesToKb(size);
        int index = (int) (total * progress);
        // The progress builder is created once and reused for later updates
        if (builder == null) {
            builder = buildNotificationWithPriority(false);
            FocusNotificationHelper.addProgressExtra(builder);
            // Only the first post of this builder alerts the user; the repeated progress updates
            // stay silent.
            builder.setOnlyAlertOnce(true);
        }
        String title = contentTitle(isVideoFile, isImageFile, task.getItemCount(), deviceName);
        builder.setContentTitle(title);
        builder.setProgress(total, index, false);
        // The percent subtext truncates the fraction: 0.5 shows 50.
        builder.setSubText(context.getString(R.string.progress_ratio, (int) (progress * 100)));
        builder.setActions(cancelAction(getNotificationId(), task.getTask(), deviceName));
        // While data is moving, the content tap reports task_status 2, with -1 for both error
        // fields.
        builder.setContentIntent(contentIntent(2, -1, -1, false));
        builder.setOngoing(true);
        postNotification(builder);
    }

    @Override
    public void onProgressDelete() {

    }

    /**
     * Unlike the island variant, the cancel action is built with confirmed set to false.
     */
    protected Notification.Action cancelAction(int notifyId, MiShareTask miShareTask, String deviceName) {
        return new Notification.Action.Builder(R.drawable.focus_notification_button_cancel,
                context.getString(R.string.cancel_task),
                createCancelIntent(notifyId, miShareTask, deviceName, false)).build();
    }

    /**
     * Packs the task, its title as the job id, the send flag, the status and the error details.
     * The request code is the notification id, so each new content intent replaces the extras of
     * the previous one.
     */
    protected PendingIntent contentIntent(int taskState, int errorCode, int errorType, boolean isRemote) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(context, targetServiceClass());
        intent.setAction("com.miui.mishare.action.NOTIFICATION_SEND_CLICK");
        extras.putParcelable("task", task.getTask());
        extras.putString("job_id", task.getTitle());
        extras.putBoolean("is_send", true);
        extras.putInt("task_status", taskState);
        extras.putInt("error_type", errorType);
        extras.putInt("error_code", errorCode);
        extras.putBoolean("is_remote", isRemote);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getService(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected String contentTitle(boolean isVideoFile, boolean isImageFile, int itemCount, String deviceName) {
        String title;
        // Browser, contact, sound-record and note shares get a description from FileUtils.
        // Everything else picks a plural resource by checking all-video first, then supported
        // images, then files.
        if (TapDataUtil.isBrowser(sendData)
                || TapDataUtil.isContact(sendData)
                || TapDataUtil.isSoundRecord(sendData)
                || TapDataUtil.isNote(sendData)) {
            title = FileUtils.getDescForTapShare(context, 13, sendData, getDeviceCount());
            return title;
        } else {
            int titleRes;
            if (isVideoFile) {
                titleRes = R.plurals.start_send_files_to_device_live_photos;
            } else if (isImageFile) {
                titleRes = R.plurals.start_send_files_to_device_images;
            } else {
                titleRes = R.plurals.start_send_files_to_device_files;
            }
            // The plural form is chosen by itemCount, and the format arguments here are the device
            // name followed by the count.
            return context.getResources().getQuantityString(titleRes, itemCount, deviceName, itemCount);
        }
    }

    /**
     * The confirm action is also built with confirmed set to false.
     */
    protected Notification.Action confirmAction(int notifyId, ShareTaskState taskState, String deviceName) {
        return new Notification.Action.Builder(R.drawable.focus_notification_button_done,
                context.getString(R.string.btn_sure),
                createConfirmIntent(notifyId, taskState, deviceName, false)).build();
    }

    protected String successDetail(boolean isVideoFile, boolean isImageFile, int itemCount, String deviceName) {
        String contentText;
        if (TapDataUtil.isBrowser(sendData)
                || TapDataUtil.isContact(sendData)
                || TapDataUtil.isSoundRecord(sendData)
                || TapDataUtil.isNote(sendData)) {
            contentText = FileUtils.getDescForTapShare(context, 10, sendData, getDeviceCount());
        } else {
            int textRes;
            if (isVideoFile) {
                textRes = R.plurals.send_file_success_detail_live_photos_content;
            } else if (isImageFile) {
                textRes = R.plurals.send_file_success_detail_images_content;
            } else {
                textRes = R.plurals.send_file_success_detail_files_content;
            }
            // Here the format arguments are the count followed by the device name, the reverse of
            // contentTitle.
            contentText = context.getResources().getQuantityString(textRes, itemCount, itemCount, deviceName);
        }
        return contentText;
    }

    protected Class targetServiceClass() {
        // Decides where every content and cancel intent in this class is delivered.
        return sendData != null ? LyraShareListenerService.class : MiShareService.class;
    }

    @Override
    public void showWaitingAp() {
        String deviceName = getDeviceName();
        String title = context.getResources().getString(R.string.onehop_wait_for_connect_ap);
        String desc = context.getResources().getString(R.string.share_send_notification_describe, deviceName);

        // Offers both cancel and confirm actions and sets no content intent; setProgress(0, 0,
        // false) hides any progress bar.
        Notification.Builder builder = buildNotification();
        builder.setOngoing(true);
        builder.setContentTitle(title);
        builder.setContentText(desc);
        builder.setProgress(0, 0, false);
        builder.setActions(cancelAction(getNotificationId(), task.getTask(), deviceName),
                confirmAction(getNotificationId(), task, deviceName));

        postNotification(builder);
    }

    @Override
    public void showNotification() {
        MiShareLogger.debug("SendNormalNotification", "showStartNotification.");
        boolean isImageFile = task.isSupportedFile();
        boolean isVideoFile = task.isAllVideo();
        String deviceName = getDeviceName();
        int itemCount = task.getItemCount();
        Notification.Builder builder = buildNotification();
        builder.setOngoing(true);
        int titleRes;
        if (isVideoFile) {
            titleRes = R.plurals.send_files_to_device_live_photos;
        } else if (isImageFile) {
            titleRes = R.plurals.send_files_to_device_images;
        } else {
            titleRes = R.plurals.send_files_to_device_files;
        }
        builder.setContentTitle(context.getResources().getQuantityString(titleRes, itemCount, deviceName, itemCount));
        // The waiting tip uses a different string for global and China builds.
        builder.setContentText(context.getString(RegionFlags.isGlobal ? R.string.wait_remote_receive_tips : R.string.wait_remote_receive_tips_china));
        builder.setProgress(0, 0, false);
        builder.setActions(cancelAction(getNotificationId(), task.getTask(), deviceName));
        builder.setContentIntent(contentIntent(1, -1, -1, false));
        postNotification(builder);
    }

    @Override
    public void showConfirmNotification(List files) {
        String deviceName = getDeviceName();
        // The title describes the files being confirmed, and the body names the target device.
        String title = FileUtils.getFileDescForTapShare(context, files, 9, sendData);
        String desc = context.getResources().getString(R.string.share_send_notification_describe, deviceName);
        Notification.Builder builder = buildNotification();
        builder.setOngoing(true);
        builder.setContentTitle(title);
        builder.setContentText(desc);
        builder.setProgress(0, 0, false);
        builder.setActions(cancelAction(getNotificationId(), task.getTask(), deviceName),
                confirmAction(getNotificationId(), task, deviceName));
        builder.setContentIntent(contentIntent(1, -1, -1, false));
        postNotification(builder);
    }

    protected void notifyDelayed(Notification.Builder builder) {
        // A fixed 1 s delay that does not look at when the last post happened.
        handler.postDelayed(() -> notifyNow(builder), 1000L);
    }

    @Override
    public void setTaskSuccess() {
        // Calls the base class's cancelLater before the success notification is built. The result
        // is not ongoing, clears itself when tapped, and is posted 1 s later.
        cancelLater();
        String deviceName = getDeviceName();
        boolean isImageFile = task.isSupportedFile();
        boolean isVideoFile = task.isAllVideo();
        int itemCount = task.getItemCount();
        Notification.Builder builder = buildNotification();
        builder.setOngoing(false);
        builder.setContentTitle(context.getString(R.string.send_files_to_remote_success_title));
        builder.setContentText(successDetail(isVideoFile, isImageFile, itemCount, deviceName));
        builder.setProgress(0, 0, false);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(contentIntent(3, -1, -1, false));
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        notifyDelayed(builder);
    }

    @Override
    public void showWifiNotification(int wifiState, String wifiName) {
        String title;
        // Maps Wi-Fi states 0 to 4 to connecting, connected, cancelled, failed and not-supported
        // titles. Any other state posts the notification with an empty title.
        switch (wifiState) {
            case 0:
                title = context.getString(R.string.tap_share_connecting_wifi, wifiName);
                break;
            case 1:
                title = context.getString(R.string.tap_share_wifi_connected, wifiName);
                break;
            case 2:
                title = context.getString(R.string.tap_share_wifi_connect_cancel);
                break;
            case 3:
                title = context.getString(R.string.tap_share_wifi_fail);
                break;
            case 4:
                title = context.getString(R.string.tap_share_wifi_cannot_share);
                break;
            default:
                title = "";
                break;
        }
        String desc = context.getResources().getString(R.string.share_send_notification_describe, getDeviceName());
        Notification.Builder builder = buildNotification();
        builder.setOngoing(true);
        builder.setContentTitle(title);
        builder.setContentText(desc);
        builder.setProgress(0, 0, false);
        postNotification(builder);
    }

    @Override
    public void setTaskError(int errorType, int errorCode, boolean isRemote) {
        // The current notification is cancelled first. A null errorInfo just clears it. An error
        // flagged for notification is posted 1 s later, and only when the device has extras.
        // Otherwise the error message is shown as a toast.
        cancel();
        TransferErrorMessages.ErrorInfo errorInfo = TransferErrorMessages.getErrorInfo(context, errorType, errorCode, isRemote, DeviceUtil.isPcManagerDevice(task.getDevice()));
        MiShareLogger.debug("SendNormalNotification", String.format("setTaskError(%s, %d, %d, %s) errorTip=%s", task.getTaskId(), errorType, errorCode, isRemote, errorInfo));
        if (errorInfo == null) {
            notificationManager.cancel(getNotificationId());
        } else if (errorInfo.notification) {
            Bundle extras = task.getDevice() != null ? task.getDevice().getExtras() : null;
            if (extras != null) {
                // The class loader is set on the device extras before they are used.
                extras.setClassLoader(getClass().getClassLoader());
                String deviceName = getDeviceName();
                Notification.Builder builder = buildNotification();
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setContentTitle(context.getString(R.string.transfer_intercept_to_remote, deviceName));
                builder.setContentText(errorInfo.message);
                builder.setProgress(0, 0, false);
                builder.setContentIntent(null);
                builder.setWhen(System.currentTimeMillis());
                // The content tap reports task_status 3, together with the actual error type,
                // error code and remote flag.
                builder.setContentIntent(contentIntent(3, errorCode, errorType, isRemote));
                builder.setShowWhen(true);
                notifyDelayed(builder);
            }
        } else {
            cancel();
            ToastUtil.showToast(context, errorInfo.message, 0);
        }
    }

    @Override
    public void showPreparingNotification() {
        // Same shape as showNotification, but with the preparing-file title and the device line as
        // the body.
        String deviceName = getDeviceName();
        String title = context.getResources().getString(R.string.tap_share_preparing_file);
        String desc = context.getResources().getString(R.string.share_send_notification_describe, deviceName);
        Notification.Builder builder = buildNotification();
        builder.setOngoing(true);
        builder.setContentTitle(title);
        builder.setContentText(desc);
        builder.setProgress(0, 0, false);
        builder.setActions(cancelAction(getNotificationId(), task.getTask(), deviceName));
        builder.setContentIntent(contentIntent(1, -1, -1, false));
        postNotification(builder);
    }
}
