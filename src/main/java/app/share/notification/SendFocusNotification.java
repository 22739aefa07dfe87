/*
 * Builds and posts the sending side's notification for one share task, one builder per state:
 * waiting for the access point, preparing, waiting for the receiver, confirm, Wi-Fi, progress,
 * success, status and failure. Each builder carries a JSON focus parameter extra and a compact
 * RemoteViews from the shared notifyViewBuilder. That view appears as the custom content view, or,
 * when FocusNotificationHelper.useNormalStyle() holds, the standard title, text and actions are
 * used in most states. Every post goes through postNotification, which stamps lastShowTime;
 * postNotificationThrottled reads that stamp to space posts at least 500 ms apart. progressDeleted
 * gates progress updates, and floatController is shown on progress and dismissed on success or
 * error.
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
import android.widget.RemoteViews;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;

import app.notification.ProgressFloatManager;
import app.notification.RemoteViewBuilder;
import app.status.GlobalStatusManager;
import app.tap.TapDataUtil;
import app.task.ShareTaskState;
import app.util2.MiShareLogger;
import app.util2.FileUtils;
import app.util2.FocusNotificationHelper;
import app.util2.TransferErrorMessages;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFocusNotification extends BaseSendNotification {
    private static final String TAG = "SendFocusNotification";

    /**
     * Built on the same handler the base class holds. onProgress shows it, and setTaskSuccess and
     * setTaskError dismiss it; isActive() is one of the conditions for enableFloat in the progress
     * and success builders.
     */
    protected final ProgressFloatManager floatController;
    protected final RemoteViewBuilder notifyViewBuilder;
    /**
     * Set by onProgressDelete. Once true, onProgress drops every later update, and nothing in this
     * class clears it.
     */
    private boolean progressDeleted;
    /**
     * SystemClock.elapsedRealtime() of the last post, stamped in postNotification.
     * postNotificationThrottled reads it to keep posts at least 500 ms apart.
     */
    protected long lastShowTime;

    public SendFocusNotification(Context context, NotificationManager manager, RemoteViewBuilder builder,
                                 Handler handler, int notificationId, ShareTaskState shareTaskState) {
        super(context, manager, handler, notificationId, shareTaskState);

        this.notifyViewBuilder = builder;
        this.floatController = new ProgressFloatManager(this.handler);
    }

    /**
     * progress is the whole percent computed in onProgress, and fileSize is the total passed with
     * it; the delete intent lets a dismissed progress notification report back through
     * createDeleteIntent.
     */
    private Notification.Builder createProgressBuilder(Context context, int progress, long fileSize) {
        MiShareLogger.debug(TAG, "send progress: " + progress);
        Notification.Builder builder = buildNotification();
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setDeleteIntent(createDeleteIntent());

        // The same formatted percent text feeds the ticker, the AOD title, the normal-style
        // subtext and the accessibility description below.
        String progressText = context.getResources().getString(R.string.progress_ratio, progress);
        FocusNotificationHelper.addProgressExtra(builder);

        // Focus
        Bundle focusExtra = new Bundle();
        JSONObject jsonParam = new JSONObject();
        // Floating is allowed only when the float controller is active, the device list view isn't
        // showing and the screen is on; any one of them failing posts the update without a float.
        try {
            // 是否允许显示悬浮通知
            boolean enableFloat = floatController.isActive() && !GlobalStatusManager.getInstance().isDeviceListViewShowing() && !MiShareUtils.isScreenOff(context);
            MiShareLogger.debug(TAG, "enableFloat: " + enableFloat);

            jsonParam.put("enableFloat", enableFloat);
            jsonParam.put("updatable", true);
            jsonParam.put("filterWhenNoPermission", false);
            jsonParam.put("reopen", "reopen");
            jsonParam.put("ticker", progressText);
            jsonParam.put("aodTitle", progressText);
        } catch (JSONException e) {
            // JSONObject.put throws only for a null name or a non-finite number, and neither
            // occurs with these literal keys and values; the wrap just satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }

        focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
        // Float time is given in milliseconds, so the float stays 5 s.
        focusExtra.putInt("miui.floatTime", 5000);
        focusExtra.putBoolean("miui.floatWhenDnd", true);
        builder.addExtras(focusExtra)
                .setTicker(progressText);

        String title = getSendDescription(task.getMimeTypes());

        // One PendingIntent serves both the compact view's progress control and the normal-style
        // Cancel action, so both send the same cancel request.
        PendingIntent cancelIntent = createCancelIntent(getNotificationId(), task.getTask(), null, true);
        // The size shown goes through getEffectiveDuration, so contact data is shown with 0
        // instead of its real size.
        RemoteViewBuilder rvBuilder = notifyViewBuilder
                .useTransferLayout()
                .setProgress(progress)
                .setProgressIntent(cancelIntent)
                .setTitle(title)
                .hideDescription()
                .setFileSize(getEffectiveDuration(fileSize));
        // Only an exact 100 swaps the bar for the finish button; for example progress 0.995f
        // becomes 99 after the cast in onProgress and still shows the bar.
        if (progress == 100) {
            rvBuilder.hideProgress().showFinishButton();
        } else {
            rvBuilder.hideButtons().showProgress();
        }
        RemoteViews smallView = rvBuilder.buildCompactView();

        // At 0 percent the layout keeps its default content description.
        if (progress > 0) {
            smallView.setContentDescription(R.id.focus_notification_layout, progressText);
        }

        // The compact view is stored under the focus RemoteViews extra in both styles; only the
        // visible content below depends on the style.
        builder.getExtras().putParcelable("miui.focus.rv", smallView);
        // Normal style shows a standard determinate bar (max 100) with a Cancel action; otherwise
        // the compact view is the content.
        if (FocusNotificationHelper.useNormalStyle()) {

            builder.setContentTitle(title)
                    .setContentIntent(createSendIntent())
                    .addAction(new Notification.Action.Builder(R.drawable.ic_notification_small_icon,
                            context.getString(R.string.cancel), cancelIntent).build())
                    .setProgress(100, progress, false)
                    .setSubText(progressText);
        } else {
            builder.setCustomContentView(smallView);
        }

        return builder;
    }

    /**
     * Unlike the progress builder, this one auto-cancels on tap, sets no delete intent, puts an
     * empty ticker and no DnD float flag, and uses the compact view as content in both styles.
     */
    private Notification.Builder createSuccessBuilder(Context context) {
        MiShareLogger.debug(TAG, "createSuccessBuilder");
        Notification.Builder builder = buildNotification();
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setAutoCancel(true);

        // Focus
        Bundle focusExtra = new Bundle();
        JSONObject jsonParam = new JSONObject();
        try {
            boolean enableFloat = floatController.isActive() && !GlobalStatusManager.getInstance().isDeviceListViewShowing() && !MiShareUtils.isScreenOff(context);
            MiShareLogger.debug(TAG, "enableFloat: " + enableFloat);

            jsonParam.put("enableFloat", enableFloat);
            jsonParam.put("updatable", true);
            jsonParam.put("filterWhenNoPermission", false);
            jsonParam.put("reopen", "reopen");

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
        focusExtra.putInt("miui.floatTime", 5000);

        builder.addExtras(focusExtra)
                .setTicker("");

        String title = this.context.getString(R.string.share_complete);
        String description = getSendSummary();

        RemoteViews smallView = notifyViewBuilder.useTransferLayout()
                .setTitle(title)
                .showFinishButton()
                .hideFileSize()
                .setDescription(description)
                .buildCompactView();

        builder.getExtras().putParcelable("miui.focus.rv", smallView);

        builder.setCustomContentView(smallView);

        return builder;
    }

    /**
     * States 0 to 4 each pick their own title, and the connecting and connected titles include
     * networkName; any other state leaves the title empty. Floating here depends only on the
     * device list view.
     */
    private Notification.Builder createWifiBuilder(Context context, int state, String networkName) {
        String title;
        switch (state) {
            case 0:
                title = context.getString(R.string.tap_share_connecting_wifi, networkName);
                break;
            case 1:
                title = context.getString(R.string.tap_share_wifi_connected, networkName);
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

        String content = this.context.getResources().getString(R.string.share_send_notification_describe, this.getDeviceName());

        MiShareLogger.info(TAG, "createWifiNotification title: " + title + " content: " + content);
        Notification.Builder delegate = buildNotification()
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        Bundle focusExtra = new Bundle();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("enableFloat", !GlobalStatusManager.getInstance().isDeviceListViewShowing());
            jsonParam.put("updatable", true);
            jsonParam.put("filterWhenNoPermission", false);
            jsonParam.put("reopen", "reopen");

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
        delegate.addExtras(focusExtra);

        // The thumbnail is set before the layout is chosen, the same order used by the other
        // builders that show one.
        RemoteViews smallView = notifyViewBuilder.setThumb(task.getThumbnail(), task.getNotificationFileType())
                .useTransferLayout()
                .setTitle(title)
                .setDescription(content)
                .hideFileSize()
                .hideProgress()
                .hideButtons()
                .buildCompactView();
        delegate.getExtras().putParcelable("miui.focus.rv", smallView);
        if (FocusNotificationHelper.useNormalStyle()) {
            delegate.setContentTitle(title)
                    .setContentText(content);
        } else {
            delegate.setCustomContentView(smallView);
        }

        return delegate;
    }

    /**
     * The request code is the notification id, shared with the cancel intent, but the two don't
     * collide because PendingIntent matching also compares action and component.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing match, so the latest task id is what
     * the service receives.
     */
    private PendingIntent createDeleteIntent() {
        Bundle extras = new Bundle();
        Intent cancelIntent = new Intent(context, getServiceClass());
        cancelIntent.setAction("com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE");
        extras.putString("task_id", task.getTaskId());
        extras.putString("job_id", task.getTitle());
        // The action is the progress delete action, and it carries the task id plus the task title
        // as job id.
        cancelIntent.putExtras(extras);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getService(context, getNotificationId(), cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Posts immediately; used as the target of postNotificationThrottled's delayed runnable.
     */
    private void showBuilder(Notification.Builder builder) {
        postNotification(builder);
    }

    /**
     * Goes through postNotificationThrottled so the success view lands at least 500 ms after the last
     * progress post.
     */
    private void showSuccess() {
        postNotificationThrottled(createSuccessBuilder(context));
    }

    private void showCanceled() {
        showStatus(R.string.share_canceled);
    }

    /**
     * @param errorCode 发生错误时的ErrorCode
     * @param remote    true：由对方设备发出的取消指令或发生错误 false：由本地设备发出的取消指令或发生错误
     */
    private void showErrorOrRefused(int errorCode, boolean remote) {
        // Only remote errors with code 1 or 2 get a status notification; a local error, or a
        // remote one with any other code, falls through to cancel().
        if (remote) {
            if (1 == errorCode) {
                showRefused();
                return;
            } else if (2 == errorCode) {
                showCanceled();
                return;
            }
        }

        cancel();
    }

    /**
     * Shared by the canceled and refused paths: a view with no buttons, bar or size, which then
     * goes through finishTask.
     */
    private void showStatus(int resId) {
        Notification.Builder builder = buildNotification();
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setContentIntent(createSendIntent());

        Bundle focusExtra = new Bundle();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("enableFloat", !GlobalStatusManager.getInstance().isDeviceListViewShowing());
            jsonParam.put("updatable", true);
            jsonParam.put("filterWhenNoPermission", false);
            jsonParam.put("reopen", "reopen");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
        focusExtra.putBoolean("miui.floatWhenDnd", true);

        builder.addExtras(focusExtra);

        String title = this.context.getResources().getString(resId);
        String content = this.context.getResources().getString(R.string.share_send_notification_describe, this.getDeviceName());

        RemoteViews remoteViews = notifyViewBuilder.useTransferLayout()
                .setTitle(title)
                .setDescription(content)
                .hideFileSize()
                .hideButtons()
                .hideProgress()
                .buildCompactView();

        builder.getExtras().putParcelable("miui.focus.rv", remoteViews);

        if (FocusNotificationHelper.useNormalStyle()) {
            builder.setContentTitle(title);
            builder.setContentText(content);
        } else {
            builder.setCustomContentView(remoteViews);
        }

        finishTask(builder);
    }

    /**
     * The dismissal is scheduled before the post, and the post itself may wait up to 500 ms in
     * postNotificationThrottled. With the screen on, cancel() runs 5000 ms later on the handler;
     * with the screen off the helper dismisses it instead.
     */
    private void finishTask(Notification.Builder builder) {
        MiShareLogger.debug(TAG, "setTaskOver, is screen off: " + MiShareUtils.isScreenOff(context));
        if (!MiShareUtils.isScreenOff(context)) {
            handler.postDelayed(this::cancel, 5000);
        } else {
            FocusNotificationHelper.dismissNotificationDelayed(notificationId);
        }

        // The throttle is reset before the final post.
        throttle.reset();
        postNotificationThrottled(builder);
    }

    private void showRefused() {
        showStatus(R.string.share_refuse);
    }

    @Override
    public void onProgress(long total, float progress) {
        // After a delete, updates are dropped here, so the progress notification isn't reposted.
        if (progressDeleted) {
            return;
        }

        // Called on every update before the post, so the float controller is active when
        // createProgressBuilder checks it.
        floatController.show();

        // The float fraction becomes a truncated percent; for example 0.456f times 100 gives 45.6,
        // and the cast gives 45.
        postNotification(createProgressBuilder(context, (int) (progress * 100), total));
    }

    /**
     * Posts the notification no sooner than 500 ms after the last one.
     *
     * @see #lastShowTime
     */
    protected void postNotificationThrottled(Notification.Builder builder) {
        // Worked example: lastShowTime 10000 and now 10200 gives a delay of 300, so the post runs
        // at 10500; now 10600 gives -100, so the post is immediate. With the default stamp of 0, a
        // post is immediate once elapsedRealtime passes 500.
        long delay = lastShowTime + 500 - SystemClock.elapsedRealtime();
        if (delay <= 0) {
            postNotification(builder);
        } else {
            MiShareLogger.info(TAG, String.format("need delay %dms to show notification", delay));
            // The delayed runnable posts through showBuilder, so lastShowTime is stamped when the
            // post really happens. A second throttled call made before then still computes its
            // delay from the old stamp.
            handler.postDelayed(() -> SendFocusNotification.this.showBuilder(builder), delay);
        }
    }

    /**
     * Used for the size shown in the progress view: TapDataUtil.isContact(sendData) gives 0, and
     * anything else passes through unchanged.
     */
    protected long getEffectiveDuration(long duration) {
        return TapDataUtil.isContact(sendData) ? 0 : duration;
    }

    /**
     * Overridable target for the delete intent only; cancel intents always go to
     * LyraShareListenerService.
     */
    protected Class getServiceClass() {
        return MiShareService.class;
    }

    @Override
    public void showWaitingAp() {
        MiShareLogger.info(TAG, "showWaitingAp");
        String title = context.getString(R.string.onehop_wait_for_connect_ap);
        String content = this.context.getResources().getString(R.string.share_send_notification_describe, this.getDeviceName());

        // Posted through the throttle, so it can't replace a notification posted less than 500 ms
        // earlier.
        Notification.Builder builder = buildNotification().setWhen(System.currentTimeMillis()).setShowWhen(true);
        Bundle focusExtra = new Bundle();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("enableFloat", !GlobalStatusManager.getInstance().isDeviceListViewShowing());
            jsonParam.put("updatable", true);
            jsonParam.put("filterWhenNoPermission", false);
            jsonParam.put("reopen", "reopen");

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
        builder.addExtras(focusExtra);

        // This intent is also the delete intent, so dismissing the waiting notification sends the
        // same cancel as tapping Cancel.
        PendingIntent cancelIntent = createCancelIntent(getNotificationId(), task.getTask(), getDeviceName(), true);
        RemoteViews smallView = notifyViewBuilder.useTransferLayout()
                .setTitle(title)
                .setDescription(content)
                .hideButtons()
                .hideProgress()
                .hideFileSize()
                .showCancelButton()
                .setCancelIntent(cancelIntent)
                .buildCompactView();
        builder.setDeleteIntent(cancelIntent);

        builder.getExtras().putParcelable("miui.focus.rv", smallView);

        if (FocusNotificationHelper.useNormalStyle()) {
            builder.setContentTitle(title)
                    .setContentText(content)
                    .addAction(new Notification.Action.Builder(R.drawable.ic_notification_small_icon,
                            this.context.getString(R.string.cancel), cancelIntent).build());
        } else {
            builder.setCustomContentView(smallView);
        }

        postNotificationThrottled(builder);
    }

    @Override
    public void onProgressDelete() {
        MiShareLogger.info(TAG, "onProgressDelete");
        // Only raises the flag; the notification already posted is left as is.
        progressDeleted = true;
    }

    @Override
    public void showNotification() {
        MiShareLogger.debug(TAG, "showNotification");
        String deviceName = getDeviceName();
        Object[] content = new Object[]{deviceName};

        // This builder sets no when time, and floating is always off for it.
        Notification.Builder builder = buildNotification();
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Bundle focusExtra = new Bundle();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("enableFloat", false);
            jsonParam.put("updatable", true);
            jsonParam.put("filterWhenNoPermission", false);
            jsonParam.put("reopen", "reopen");

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
        focusExtra.putBoolean("miui.floatWhenDnd", true);
        builder.addExtras(focusExtra);

        String title = this.context.getResources().getString(R.string.wait_receive_file);
        // content is passed as the varargs array itself, so the format receives deviceName as its
        // first argument.
        String description = this.context.getResources().getString(R.string.share_send_notification_describe, content);

        RemoteViews smallView = notifyViewBuilder.setThumb(task.getThumbnail(), task.getNotificationFileType())
                .useTransferLayout()
                .setTitle(title)
                .setDescription(description)
                .hideFileSize()
                .hideProgress()
                .showCancelButton()
                .setCancelIntent(createCancelIntent(getNotificationId(), task.getTask(), null, true))
                .buildCompactView();

        builder.getExtras().putParcelable("miui.focus.rv", smallView);

        if (FocusNotificationHelper.useNormalStyle()) {
            builder.setContentTitle(title)
                    .setContentText(description);
        } else {
            builder.setCustomContentView(smallView);
        }

        // Posted directly, without the throttle.
        postNotification(builder);
    }

    @Override
    public void showConfirmNotification(List files) {
        MiShareLogger.debug(TAG, "showConfirmNotification");
        String deviceName = getDeviceName();

        Notification.Builder builder = buildNotification();
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Bundle focusExtra = new Bundle();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("enableFloat", !GlobalStatusManager.getInstance().isDeviceListViewShowing());
            jsonParam.put("updatable", true);
            jsonParam.put("filterWhenNoPermission", false);
            jsonParam.put("reopen", "reopen");

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
        builder.addExtras(focusExtra)
                .setTicker("");

        // The file description is built from the given list with 9 passed through to FileUtils,
        // and from sendData.
        String title = FileUtils.getFileDescForTapShare(this.context, files, 9, sendData);
        String description = this.context.getResources().getString(R.string.share_send_notification_describe, deviceName);

        RemoteViews smallView = notifyViewBuilder.setThumb(task.getThumbnail(), task.getNotificationFileType())
                .useTransferLayout()
                .setTitle(title)
                .setDescription(description)
                .hideFileSize()
                .hideProgress()
                .showButtons()
                .setCancelIntent(createCancelIntent(getNotificationId(), task.getTask(), deviceName, true))
                .setFinishIntent(createConfirmIntent(getNotificationId(), task, deviceName, true))
                .buildCompactView();

        builder.getExtras().putParcelable("miui.focus.rv", smallView);

        if (FocusNotificationHelper.useNormalStyle()) {
            builder.setContentTitle(title)
                    .setContentText(description);
        } else {
            builder.setCustomContentView(smallView);
        }

        postNotification(builder);
    }

    @Override
    public void setTaskSuccess() {
        // The float is dismissed before the success view is queued, so it doesn't stay over the
        // result.
        floatController.dismiss();
        MiShareLogger.info(TAG, "setTaskSuccess");
        // showSuccess is handed to the throttle, and it in turn posts through
        // postNotificationThrottled.
        throttle.completeOrReset(true, this::showSuccess);
    }

    @Override
    public void showWifiNotification(int type, String name) {
        // Wi-Fi updates post directly and skip the 500 ms spacing.
        postNotification(createWifiBuilder(context, type, name));
        MiShareLogger.info(TAG, "show showWifiNotification!");
    }

    @Override
    public void setTaskError(int errorType, int errorCode, boolean isRemote) {
        floatController.dismiss();
        MiShareLogger.debug(TAG, "setTaskError| errorType: " + errorType + ", errorCode: " + errorCode + " isRemote: " + isRemote);
        // errorType 2 goes through the remote code checks in showErrorOrRefused, errorType 0 with
        // code 3 cancels without a toast, and every other pair gets a possible toast plus a
        // failure notification.
        if (errorType == 2) {
            showErrorOrRefused(errorCode, isRemote);
        } else if (errorType == 0 && errorCode == 3) {
            cancel();
        } else {
            // TransferErrorMessages decides whether this pair shows a toast; the notification
            // below is built either way.
            TransferErrorMessages.showToastIfNeeded(context, errorType, errorCode);
            // 以错误状态更新已有通知
            Notification.Builder builder = buildNotification();
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            builder.setContentIntent(createSendIntent());

            Bundle focusExtra = new Bundle();
            JSONObject jsonParam = new JSONObject();

            try {
                jsonParam.put("enableFloat", !GlobalStatusManager.getInstance().isDeviceListViewShowing());
                jsonParam.put("updatable", true);
                jsonParam.put("filterWhenNoPermission", false);
                jsonParam.put("reopen", "reopen");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
            focusExtra.putBoolean("miui.floatWhenDnd", true);
            builder.addExtras(focusExtra);

            String title = this.context.getResources().getString(R.string.share_failed);
            String description = this.context.getResources().getString(R.string.share_send_notification_describe, this.getDeviceName());

            RemoteViews smallView = notifyViewBuilder.useTransferLayout()
                    .setTitle(title)
                    .setDescription(description)
                    .hideFileSize()
                    .hideButtons()
                    .hideProgress()
                    .buildCompactView();
            builder.getExtras().putParcelable("miui.focus.rv", smallView);

            if (FocusNotificationHelper.useNormalStyle()) {
                builder.setContentTitle(title);
                builder.setContentText(description);
            } else {
                builder.setCustomContentView(smallView);
            }

            // Like the status views, the failure view is dismissed by finishTask's schedule and
            // posted through the throttle.
            finishTask(builder);
        }
    }

    @Override
    public void showPreparingNotification() {
        MiShareLogger.debug(TAG, "showPreparingNotification");
        String deviceName = getDeviceName();

        Notification.Builder builder = buildNotification();
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Bundle focusExtra = new Bundle();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("enableFloat", !GlobalStatusManager.getInstance().isDeviceListViewShowing());
            jsonParam.put("updatable", true);
            jsonParam.put("filterWhenNoPermission", false);
            jsonParam.put("reopen", "reopen");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        focusExtra.putString("miui.focus.param.custom", jsonParam.toString());
        builder.addExtras(focusExtra)
                .setTicker("");

        // Used for the compact Cancel button, the normal-style action and the delete intent, so
        // every way out sends the same cancel.
        PendingIntent cancelIntent = createCancelIntent(getNotificationId(), task.getTask(), deviceName, true);
        String title = this.context.getResources().getString(R.string.tap_share_preparing_file);
        String description = this.context.getResources().getString(R.string.share_send_notification_describe, deviceName);

        RemoteViews smallView = notifyViewBuilder.setThumb(task.getThumbnail(), task.getNotificationFileType())
                .useTransferLayout()
                .setTitle(title)
                .setDescription(description)
                .hideFileSize()
                .hideProgress()
                .showCancelButton()
                .setCancelIntent(cancelIntent)
                .buildCompactView();

        builder.getExtras().putParcelable("miui.focus.rv", smallView);
        builder.setDeleteIntent(cancelIntent);

        if (FocusNotificationHelper.useNormalStyle()) {
            builder.setContentTitle(title)
                    .setContentText(description)
                    .addAction(new Notification.Action.Builder(R.drawable.ic_notification_small_icon,
                            this.context.getString(R.string.cancel), cancelIntent).build());
        } else {
            builder.setCustomContentView(smallView);
        }

        postNotification(builder);
    }

    @Override
    protected PendingIntent createCancelIntent(int notificationId, MiShareTask task, String deviceName, boolean isInteractive) {
        Bundle extras = new Bundle();
        Intent cancelIntent = new Intent(context, LyraShareListenerService.class);
        cancelIntent.setAction("com.miui.mishare.action.NOTIFICATION_CANCEL_SEND_CLICK");
        extras.putParcelable("task", task);
        extras.putString("job_id", this.task.getTitle());
        extras.putBoolean("confirmed", isInteractive);
        cancelIntent.putExtras(extras);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getService(context, notificationId, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void postNotification(Notification.Builder builder) {
        super.postNotification(builder);
        // The stamp comes after the post, so the throttle measures from when the notification
        // actually went out.
        lastShowTime = SystemClock.elapsedRealtime();
    }
}
