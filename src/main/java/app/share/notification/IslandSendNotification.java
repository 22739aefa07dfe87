/*
 * Shows the island-style notification for one outgoing share task. Each lifecycle callback
 * (waiting for an access point, waiting for the receiver, confirm, preparing, progress, success,
 * error, Wi-Fi state) fills an IslandNotificationHelper template on a builder and posts it. The
 * overridden postNotification records lastNotifyTime, and notifyAfterInterval uses that stamp to
 * hold end states back until 500 ms after the previous post. Each end state goes through
 * setTaskOver, which also schedules removal of the notification. Progress updates stop once
 * progressDeleted is set, which happens on the progress-delete callback or on an error.
 */
package app.share.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;

import app.notification.IslandNotificationHelper;
import app.task.ShareTaskState;
import app.util2.MiShareLogger;
import app.util2.FileUtils;
import app.util2.FocusNotificationHelper;
import app.util2.TransferErrorMessages;

import java.util.List;

public class IslandSendNotification extends BaseSendNotification {
    /**
     * Passed to the progress template; true only until the first progress notification is actually
     * posted.
     */
    private boolean firstProgress = true;
    /**
     * elapsedRealtime of the most recent post. It starts at 0, so the first notifyAfterInterval
     * call normally posts at once.
     */
    protected long lastNotifyTime;
    private final IslandNotificationHelper islandNotifier;
    /**
     * Once true, onProgress ignores every later update; nothing in this class sets it back to
     * false.
     */
    private boolean progressDeleted;

    public IslandSendNotification(Context context, NotificationManager manager, Handler handler, int notificationId, ShareTaskState shareTaskState) {
        super(context, manager, handler, notificationId, shareTaskState);
        // The helper gets the same notification id and task state as the base class, and its
        // progress manager is given the base class's handler.
        islandNotifier = new IslandNotificationHelper(context, notificationId, shareTaskState);
        islandNotifier.initProgressManager(this.handler);
    }

    /**
     * The cancel action is marked confirmed and carries the device name; it goes through the
     * overridden createCancelIntent below.
     */
    private PendingIntent cancelPendingIntent() {
        return createCancelIntent(notificationId, task.getTask(), getDeviceName(), true);
    }

    /**
     * Fired when the progress notification is swiped away. It carries the task id to
     * MiShareService, and it uses the notification id as the request code, so a later call
     * replaces the extras of the earlier intent.
     */
    private PendingIntent deleteIntent() {
        Bundle extras = new Bundle();
        Intent intent = new Intent(context, MiShareService.class);
        intent.setAction("com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE");
        extras.putString("task_id", task.getTaskId());
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getService(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void notifyNow(Notification.Builder builder) {
        postNotification(builder);
    }

    /**
     * Only remote cancels with reason 1 (refused) or 2 (interrupted) leave a visible end-state
     * notification. Any other remote reason, and every local cancel, just removes the
     * notification.
     */
    private void showCancelReason(int reason, boolean isRemote) {
        String tip;
        if (isRemote) {
            if (1 == reason) {
                tip = "REASON_USER_REFUSE";
                MiShareLogger.debug("IslandSendFocusNotification", tip);
                setTaskException(R.string.onehop_remote_refuse, R.string.refused);
            } else if (2 == reason) {
                tip = "REASON_USER_INTERRUPT";
                MiShareLogger.debug("IslandSendFocusNotification", tip);
                setTaskException(R.string.onehop_remote_cancel, R.string.canceled);
            } else {
                MiShareLogger.debug("IslandSendFocusNotification", "兜底逻辑不展示通知");
                cancel();
            }
        } else {
            MiShareLogger.debug("IslandSendFocusNotification", "发送端拒绝或者取消都不展示通知");
            cancel();
        }
    }

    /**
     * Builds a plain notification with no buttons, stamped with the current time, with title and
     * AOD title taken from the two resource ids. setTaskOver then schedules its removal and posts
     * it.
     */
    private void setTaskException(int title, int aodTitle) {
        MiShareLogger.debug("IslandSendFocusNotification", "setTaskException| title: " + context.getString(title) + ", aodTitle: " + context.getString(aodTitle));
        Notification.Builder builder = buildNotification();
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        islandNotifier.buildTemplate12NoButton(builder, title, getDescribeText(), aodTitle, R.drawable.ic_notification_island_small_icon);
        setTaskOver(builder);
    }

    private void setTaskOver(Notification.Builder builder) {
        MiShareLogger.debug("IslandSendFocusNotification", "setTaskOver, is screen off: " + MiShareUtils.isScreenOff(context));
        // With the screen on, the notification is cancelled on the handler 10.5 s later. With the
        // screen off, removal is left to FocusNotificationHelper's delayed dismiss.
        if (!MiShareUtils.isScreenOff(context)) {
            handler.postDelayed(this::cancel, 10500L);
        } else {
            FocusNotificationHelper.dismissNotificationDelayed(notificationId);
        }
        notifyAfterInterval(builder);
    }

    @Override
    public void updateProgress(long progress, long size) {
        MiShareLogger.debug("IslandSendFocusNotification", "set Progress: size: " + size);
        // Sizes of zero or less are dropped, which also avoids dividing by zero. For example, 256
        // of 1024 bytes becomes a fraction of 0.25.
        if (size > 0) {
            onProgress(size, (float) progress / size);
        }
    }

    @Override
    protected void onProgress(long size, float progress) {
        if (!progressDeleted) {
            MiShareLogger.debug("IslandSendFocusNotification", "send progress: " + progress + ", size: " + size);
            // Truncates the fraction to a whole percent: 0.25 gives 25, and 0.999 gives 99.
            int progressInt = (int) (progress * 100);
            // A notification is built and posted only when the helper accepts the new percent
            // value.
            if (islandNotifier.updateValue(progressInt)) {
                Notification.Builder builder = buildIslandNotification();
                FocusNotificationHelper.addProgressExtra(builder);
                // The swipe-delete intent is attached here, and the cancel button's intent has no
                // device name.
                islandNotifier.buildTemplate12Progress(builder, getSendDescription(task.getMimeTypes()), progressInt, size, firstProgress, deleteIntent(), createCancelIntent(notificationId, task.getTask(), null, true));
                postNotification(builder);
                firstProgress = false;
            }
        }
    }

    @Override
    public void onProgressDelete() {
        MiShareLogger.info("IslandSendFocusNotification", "onProgressDelete");
        progressDeleted = true;
    }

    protected void notifyAfterInterval(Notification.Builder builder) {
        // Keeps at least 500ms between posted notifications
        long delayTime = (lastNotifyTime + 500L) - SystemClock.elapsedRealtime();
        // Example: last post at 10,000 ms and now 10,200 ms gives a delay of 300, so the post is
        // deferred by 300 ms. At 10,600 ms the delay is -100, so it posts immediately.
        if (delayTime <= 0) {
            postNotification(builder);
        } else {
            MiShareLogger.info("IslandSendFocusNotification", "need delay " + delayTime + "ms to show notification");
            // A deferred post still runs through postNotification, so lastNotifyTime is updated
            // when the post fires, not when it is scheduled.
            handler.postDelayed(() -> notifyNow(builder), delayTime);
        }
    }

    @Override
    public void showWaitingAp() {
        MiShareLogger.info("IslandSendFocusNotification", "showWaitingAp");
        // The island builder is time-stamped so the waiting state shows when it began.
        Notification.Builder builder = buildIslandNotification().setWhen(System.currentTimeMillis()).setShowWhen(true);
        PendingIntent cancelPendingIntent = cancelPendingIntent();
        islandNotifier.buildTemplate12TextButton(
                builder,
                context.getString(R.string.onehop_wait_for_connect_ap),
                getDescribeText(),
                R.string.share_waiting_connect,
                R.drawable.ic_notification_island_small_icon,
                cancelPendingIntent,
                720,
                -1
        );
        // Swiping the notification away fires the same cancel intent as the button, so dismissing
        // it also cancels the task.
        builder.setDeleteIntent(cancelPendingIntent);
        notifyAfterInterval(builder);
    }

    @Override
    public void showNotification() {
        // The waiting-for-receiver state gets a picture cancel button with light and dark icons,
        // and it is posted at once without throttling.
        MiShareLogger.debug("IslandSendFocusNotification", "showStartNotification");
        Notification.Builder builder = buildIslandNotification();
        PendingIntent cancelPendingIntent = cancelPendingIntent();
        islandNotifier.buildTemplate12PicButton(
                builder,
                context.getString(R.string.share_waiting_other_recv),
                getDescribeText(),
                R.string.share_waiting_recv,
                R.drawable.ic_notification_island_cancel_light,
                R.drawable.ic_notification_island_cancel_dark,
                cancelPendingIntent,
                true,
                2,
                60,
                R.drawable.ic_notification_island_small_icon_done,
                false,
                context.getString(R.string.cancel)
        );
        builder.setDeleteIntent(cancelPendingIntent);
        postNotification(builder);
    }

    @Override
    public void showConfirmNotification(List list) {
        MiShareLogger.debug("IslandSendFocusNotification", "showConfirmNotification");
        Notification.Builder builder = buildIslandNotification();
        PendingIntent cancelPendingIntent = cancelPendingIntent();
        // The title describes the file list, and the two text buttons send cancel or a confirmed
        // confirm intent for this task.
        islandNotifier.buildTemplate18TwoTextButton(
                builder,
                FileUtils.getFileDescForTapShare(context, list, 9, sendData),
                getDescribeText(),
                R.string.share_to_be_sent,
                R.drawable.ic_notification_island_small_icon_done,
                2,
                false,
                R.string.cancel,
                cancelPendingIntent,
                R.string.confirm,
                createConfirmIntent(notificationId, task, getDeviceName(), true)
        );
        // Dismissing the confirm prompt counts as cancelling.
        builder.setDeleteIntent(cancelPendingIntent);
        postNotification(builder);
    }

    @Override
    public void setTaskSuccess() {
        MiShareLogger.info("IslandSendFocusNotification", "setTaskSuccess");
        // The island helper is told to end before the final notification is built, the same as in
        // setTaskError.
        islandNotifier.onDismiss();
        // Uses a plain notification rather than the island builder, the same as setTaskException.
        Notification.Builder builder = buildNotification();
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        // No cancel icons or intent (-1, -1, null) and an empty button label, since the task has
        // finished.
        islandNotifier.buildTemplate12PicButton(
                builder,
                context.getString(R.string.share_complete),
                getDescribeText(),
                R.string.share_complete,
                -1,
                -1,
                null,
                false,
                720,
                10,
                R.drawable.ic_notification_island_small_icon_done,
                true,
                ""
        );
        setTaskOver(builder);
    }

    @Override
    public void showWifiNotification(int wifiState, String ssid) {
        MiShareLogger.info("IslandSendFocusNotification", "show showWifiNotification!");
        // Only wifiState 4 (the Wi-Fi network cannot share) produces a notification here; every
        // other state is ignored.
        if (wifiState == 4) {
            MiShareLogger.info("IslandSendFocusNotification", "show showWifiNotification! 当前连接wifi不支持分享");
            Notification.Builder builder = buildIslandNotification();
            islandNotifier.buildTemplate12NoButton(
                    builder,
                    R.string.tap_share_wifi_cannot_share,
                    getDescribeText(),
                    R.string.share_not_supported,
                    R.drawable.ic_notification_island_wifi
            );
            setTaskOver(builder);
        }
    }

    @Override
    public void setTaskError(int errorType, int errorCode, boolean isRemote) {
        islandNotifier.onDismiss();
        // Setting the flag stops progress callbacks that arrive late from repainting progress over
        // the error state.
        progressDeleted = true;
        MiShareLogger.debug("IslandSendFocusNotification", "setTaskError| errorType: " + errorType + ", errorCode: " + errorCode + " isRemote: " + isRemote);
        // Error type 2 is handled as a cancel. Type 0 with code 3 is removed silently. Every other
        // case may show a toast and then an end-state notification: type 0 with code 39 uses the
        // remote-cancel text, any other type 0 uses the Wi-Fi-failure text, and all other types
        // use the generic failure text.
        if (errorType == 2) {
            MiShareLogger.debug("IslandSendFocusNotification", "ERROR_TYPE_CANCEL");
            showCancelReason(errorCode, isRemote);
        } else if (errorType == 0 && errorCode == 3) {
            MiShareLogger.debug("IslandSendFocusNotification", "REASON_TIMEOUT && errorCode == 3");
            cancel();
        } else {
            TransferErrorMessages.showToastIfNeeded(context, errorType, errorCode);
            if (errorType == 0) {
                MiShareLogger.debug("IslandSendFocusNotification", "ERROR_TYPE_CANCEL");
                int resId = errorCode == 39 ? R.string.onehop_remote_cancel : R.string.tap_share_wifi_fail;
                setTaskException(resId, resId);
            } else {
                setTaskException(R.string.share_failed, R.string.share_failed);
            }
        }
    }

    @Override
    public void showPreparingNotification() {
        // Same layout as showNotification, with the preparing-file strings and its own numeric
        // template arguments.
        MiShareLogger.debug("IslandSendFocusNotification", "showPreparingNotification");
        Notification.Builder builder = buildIslandNotification();
        PendingIntent cancelPendingIntent = cancelPendingIntent();
        islandNotifier.buildTemplate12PicButton(
                builder,
                context.getString(R.string.tap_share_preparing_file),
                getDescribeText(),
                R.string.tap_share_preparing,
                R.drawable.ic_notification_island_cancel_light,
                R.drawable.ic_notification_island_cancel_dark,
                cancelPendingIntent,
                true,
                720,
                3600,
                R.drawable.ic_notification_island_small_icon_done,
                false,
                context.getString(R.string.cancel)
        );
        builder.setDeleteIntent(cancelPendingIntent);
        postNotification(builder);
    }

    @Override
    protected PendingIntent createCancelIntent(int notifyId, MiShareTask miShareTask, String deviceName, boolean confirmed) {
        // When sendData is set, the cancel click goes to LyraShareListenerService with the task,
        // its title as the job id and the confirmed flag. deviceName is not used in this branch.
        // Otherwise the base implementation builds the intent.
        if (sendData != null) {
            Bundle extras = new Bundle();
            Intent intent = new Intent(context, LyraShareListenerService.class);
            intent.setAction("com.miui.mishare.action.NOTIFICATION_CANCEL_SEND_CLICK");
            extras.putParcelable("task", miShareTask);
            extras.putString("job_id", task.getTitle());
            extras.putBoolean("confirmed", confirmed);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getService(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return super.createCancelIntent(notifyId, miShareTask, deviceName, confirmed);
    }

    @Override
    protected void postNotification(Notification.Builder builder) {
        super.postNotification(builder);
        MiShareLogger.info("IslandSendFocusNotification", "notify");
        // The timestamp is taken after the real post, so both direct and deferred posts count
        // toward the 500 ms gap.
        lastNotifyTime = SystemClock.elapsedRealtime();
    }
}
