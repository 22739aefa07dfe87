/*
 * Turns the events of a one-hop send session into updates for three views: a send notification, an
 * optionally bound device list view, and an optional progress dialog. Notification changes go
 * through postNotify, which runs them at once while OneHopInteraction reports that a file is being
 * received, and otherwise queues them with that interaction's file-receive callbacks.
 * onFilesPrepared stores fileInfos and tapData, and onConnected sets the connected flag.
 * updateSendNotification reads all three to decide between the confirm notification and the plain
 * send notification. When the tap data is Wi-Fi, most notification updates are skipped, but the
 * device view and the dialog are still updated.
 */
package app.share.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.tap.TapSendData;

import app.mishare.util.HapticUtils;
import app.onehop.SendEventListener;
import app.share.ui.TaskProgressPresenter;
import app.tap.TapDataUtil;
import app.task.ShareTaskState;
import app.task.TaskManager;
import app.util2.MiShareLogger;
import app.util2.FocusNotificationHelper;
import errorcodes.MiShareErrors;
import stats.StatTracker;
import notification.NotificationFactory;

import java.util.List;

public class OneHopSendUi implements SendEventListener {
    private final Context context;
    private final BaseSendNotification notifier;
    /**
     * Set to true once by onConnected and never reset here. updateSendNotification uses it to
     * choose which notification to show.
     */
    private volatile boolean connected = false;
    private final boolean autoSend;
    private final String taskId;
    /**
     * Set together with tapData in onFilesPrepared. Either one being non-null counts as pending
     * files.
     */
    private List fileInfos;
    private TapSendData tapData;
    private SendUi deviceView;
    /**
     * Non-null only from showProgressDialog until the presenter reports onClosed.
     */
    private TaskProgressPresenter progressDialog;

    public OneHopSendUi(Context context, ShareTaskState state, boolean autoSend) {
        this.context = context;
        taskId = state.getTaskId();
        this.autoSend = autoSend;
        // The notification is created once per instance, using the UI style that applies at
        // construction time.
        int notificationId = FocusNotificationHelper.getNotificationUiStyle(context);
        notifier = NotificationFactory.getSecondaryInstance().createSendNotification(context, notificationId, state);
    }

    /**
     * Example: while a file is being received, a progress update runs at once. Otherwise it is
     * added to the file-receive callbacks. When cancelImmediately is true, the callback added is
     * notifier::cancel rather than the runnable, so a deferred failure only clears the
     * notification.
     */
    private void postNotify(Runnable runnable, boolean cancelImmediately) {
        boolean ready = isReady();
        MiShareLogger.debug("OneHopSendUI", "doNotify:" + ready);
        if (ready) {
            runnable.run();
        } else {
            if (cancelImmediately) {
                OneHopInteraction.getInstance().addFileRecvCallback(notifier::cancel);
            } else {
                OneHopInteraction.getInstance().addFileRecvCallback(runnable);
            }
        }
    }

    private boolean isReady() {
        return OneHopInteraction.getInstance().isFileReceiving();
    }

    private void setFailedState(int type, int reason, boolean peerStopped) {
        this.notifier.setTaskError(type, reason, peerStopped);
    }

    /**
     * Makes the same setTaskError call as setFailedState and setSendFailed, so a cancel appears on
     * the notification the same way as an error.
     */
    private void setCanceled(int type, int reason, boolean peerStopped) {
        this.notifier.setTaskError(type, reason, peerStopped);
    }

    /**
     * Used at completion when the tap data is Wi-Fi but not shareable. It shows the Wi-Fi
     * notification with code 4 and the network name taken from tapData.
     */
    private void onSendDone() {
        HapticUtils.performLightTap(context);
        this.notifier.showWifiNotification(4, TapDataUtil.getWifiName(tapData));
    }

    private void clearSendState() {
        HapticUtils.performLightTap(context);
        this.notifier.setTaskSuccess();
    }

    private void setSendFailed(int type, int reason, boolean peerStopped) {
        this.notifier.setTaskError(type, reason, peerStopped);
    }

    private void setSendProgress(long sentBytes, long totalBytes) {
        this.notifier.updateProgress(sentBytes, totalBytes);
    }

    private void notifyDevices() {
        this.notifier.showConfirmNotification(this.fileInfos);
    }

    /**
     * Example: connected with autoSend true shows nothing new, connected with autoSend false shows
     * the confirm notification for fileInfos, and not connected shows the plain notification.
     */
    private void updateSendNotification() {
        MiShareLogger.debug("OneHopSendUI", "updateSendNotification");
        // Nothing to show until onFilesPrepared has supplied file infos or tap data.
        if ((fileInfos == null || fileInfos.isEmpty()) && tapData == null) {
            return;
        }

        // The task must still be registered with TaskManager. Wi-Fi tap data never gets these
        // notifications.
        ShareTaskState state = TaskManager.getInstance().findTask(taskId);
        if (state == null || TapDataUtil.isWifi(tapData)) {
            return;
        }

        MiShareLogger.debug("OneHopSendUI", "mIsConnected:" + connected + ", mIsAutoSend:" + this.autoSend);
        if (connected) {
            if (!autoSend) {
                postNotify(this::notifyDevices, false);
            }
        } else {
            postNotify(notifier::showNotification, false);
        }
    }

    public void onSessionReady(int mode) {
    }

    /**
     * Session errors reach this UI through onFailed, which the task calls with the task id.
     */
    @Override
    public void onSessionError(int mode) {
        MiShareLogger.debug("OneHopSendUI", "onSessionError " + mode);
    }

    /**
     * A release ends in onFailed, onPeerStatus or onPeerError, which update the notification.
     */
    @Override
    public void onConnectReleased(int reason) {
        MiShareLogger.debug("OneHopSendUI", "onConnectReleased " + reason);
    }

    /**
     * Local progress in percent; the notification follows the peer's byte counts (onPeerProgress),
     * so only the progress dialog, when open, takes this.
     */
    @Override
    public void onSendProgress(int requestId, int percent) {
        // Negative percentages are ignored. The value is reported against a total of 100.
        if (progressDialog != null && percent >= 0) {
            progressDialog.onProgress(percent, 100);
        }
    }

    /**
     * The thumbnails of the files are ready: the notification reloads its icons when notifying is
     * enabled and files or tap data are pending.
     */
    @Override
    public void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List thumbs) {
        if (notifyEnabled && hasPendingFiles()) {
            notifier.loadIcons();
            updateSendNotification();
        }
    }

    @Override
    public void onConnecting(String taskId, RemoteDevice device) {
    }

    @Override
    public void onConnected(RemoteDevice device, boolean isAdvanceChannel) {
        // Only the first onConnected refreshes the notification, and later calls do nothing.
        if (!connected) {
            connected = true;
            updateSendNotification();
        }
    }

    /**
     * Not part of the listener contract. It switches the notification to the waiting-AP state
     * through the same deferral as the other updates.
     */
    public void onAdvanceChannel() {
        MiShareLogger.debug("OneHopSendUI", "onCreateAdvanceChannel");
        postNotify(notifier::showWaitingAp, false);
    }

    @Override
    public void onSendStart(int totalDevices) {
    }

    public void bindDeviceListView(SendUi ui) {
        MiShareLogger.debug("OneHopSendUI", "bindDeviceListView");
        deviceView = ui;
    }

    public void unbindDeviceListView(SendUi ui) {
        MiShareLogger.debug("OneHopSendUI", "unbindDeviceListView");
        // A view is unbound only if it is the one currently bound, so a late unbind from an older
        // view leaves a newer binding in place.
        if (deviceView == ui) {
            deviceView = null;
        }
    }

    @Override
    public void onFilesPrepared(int requestId, List thumbInfos, List fileInfos, long totalSize, TapSendData tapSendData) {
        MiShareLogger.debug("OneHopSendUI", "onFileProcessSuccess");
        // Needs file infos or tap data; if both are null, the previously stored values are kept.
        if (fileInfos == null && tapSendData == null) {
            return;
        }
        // Both fields are replaced together, so a call with tap data but null file infos clears
        // the stored file infos.
        this.fileInfos = fileInfos;
        this.tapData = tapSendData;
        // Icons are reloaded before the notification is refreshed, so the refreshed notification
        // can use them.
        notifier.loadIcons();
        updateSendNotification();
    }

    /**
     * Cancels now and also registers a cancel with the file-receive callbacks, so the notification
     * is cleared again when those callbacks run. dismissNotification cancels only once.
     */
    public void cancelSendNotification() {
        MiShareLogger.debug("OneHopSendUI", "cancelSendNotification");
        notifier.cancel();
        OneHopInteraction.getInstance().addFileRecvCallback(notifier::cancel);
    }

    public void dismissNotification() {
        notifier.cancel();
    }

    public boolean hasPendingFiles() {
        // Either file infos or tap data is enough.
        return fileInfos != null || tapData != null;
    }

    @Override
    public void onPeerAck(String taskId, int requestId, int errorCode) {
        boolean peerStopped;
        int type;
        int reason;
        // The code logs -2006 as a remote refusal and maps it to fixed values: type 2, reason 1,
        // peerStopped true. Other codes are mapped through MiShareErrors.
        if (errorCode == -2006) {
            MiShareLogger.info("OneHopSendUI", "remote refused!");
            type = 2;
            reason = 1;
            peerStopped = true;
        } else {
            MiShareLogger.info("OneHopSendUI", "send failed!");
            // For other codes, peerStopped is true only when MiShareErrors recognises the code.
            Pair errorPair = MiShareErrors.toErrorPair(errorCode);
            peerStopped = MiShareErrors.isKnownError(errorCode);
            type = (Integer) errorPair.first;
            reason = (Integer) errorPair.second;
        }

        boolean finalPeerStopped = peerStopped;
        // With Wi-Fi tap data the notification is not touched, but the device view and the
        // progress dialog still get the failure.
        if (!TapDataUtil.isWifi(tapData)) {
            postNotify(() -> this.setSendFailed(type, reason, finalPeerStopped), true);
        }
        if (deviceView != null) {
            deviceView.notifyFailed(context, taskId, false, type, reason, peerStopped);
        }
        if (this.progressDialog != null) {
            // The progress dialog receives the mapped reason.
            this.progressDialog.updateState(type, reason, peerStopped);
        }
    }

    @Override
    public void onPeerProgress(String taskId, int requestId, long progress, long total) {
        // The byte counts are passed unchanged to the notification, the device view and the
        // progress dialog.
        MiShareLogger.info("OneHopSendUI", "onSendProgress: " + progress + ", " + total);
        if (!TapDataUtil.isWifi(tapData)) {
            postNotify(() -> setSendProgress(progress, total), false);
        }
        if (deviceView != null) {
            deviceView.setCurrentTaskProgress(context, taskId, progress, total);
        }
        if (progressDialog != null) {
            progressDialog.onProgress(progress, total);
        }
    }

    @Override
    public void onPeerStatus(String taskId, int requestId, int reason) {
        MiShareLogger.debug("OneHopSendUI", "onSendCanceled reason: " + reason);
        int type;
        int peerStopped;
        // Example: -2011 gives type 0 and peerStopped 1. -2010 or -2006 give 1 and 2. Any other
        // reason gives 2 and 2. In every call below, the int named peerStopped is passed first and
        // type second.
        if (reason == -2011) {
            type = 0;
            peerStopped = 1;
        } else if (reason == -2010 || reason == -2006) {
            type = 1;
            peerStopped = 2;
        } else {
            type = 2;
            peerStopped = 2;
        }

        // -2009, -2010 and -2006 count as stops on the peer side and are reported as "receive".
        // -2009 still falls into the default branch above.
        boolean peerStoppedState = reason == -2009 || reason == -2010 || reason == -2006;
        ShareTaskState state = TaskManager.getInstance().findTask(taskId);
        if (state != null) {
            // The report needs the task to be registered. A missing task skips it, but the views
            // below are still updated.
            StatTracker.reportCancel(state.getStatus(), state.isHandledByLyra(), peerStoppedState ? "receive" : "send", connected);
        }
        if (!TapDataUtil.isWifi(tapData)) {
            postNotify(() -> this.setCanceled(peerStopped, type, peerStoppedState), true);
        }
        if (deviceView != null) {
            deviceView.notifyFailed(context, taskId, false, peerStopped, type, peerStoppedState);
        }
        if (this.progressDialog != null) {
            this.progressDialog.updateState(peerStopped, type, peerStoppedState);
        }
    }

    /**
     * Not part of the listener contract. For a task id that TaskManager does not know, it only
     * logs, and no view is updated.
     */
    public void onFailed(String taskId, int errorCode) {
        MiShareLogger.debug("OneHopSendUI", "onFailed taskId:" + taskId);
        ShareTaskState state = TaskManager.getInstance().findTask(taskId);
        if (state != null) {
            // Built the same way as in onPeerAck's general branch: the error pair gives type and
            // reason, and isKnownError gives peerStopped.
            boolean peerStopped = MiShareErrors.isKnownError(errorCode);
            Pair errorPair = MiShareErrors.toErrorPair(errorCode);

            int type = (Integer) errorPair.first;
            int reason = (Integer) errorPair.second;
            if (!TapDataUtil.isWifi(tapData)) {
                postNotify(() -> setFailedState(type, reason, peerStopped), true);
            }
            if (deviceView != null) {
                deviceView.notifyFailed(context, taskId, false, type, reason, peerStopped);
            }
            if (this.progressDialog != null) {
                this.progressDialog.updateState(type, reason, peerStopped);
            }
        } else {
            MiShareLogger.debug("OneHopSendUI", "onFailed task is null taskId:" + taskId);
        }
    }

    public void onFilePreparing(String taskId) {
        MiShareLogger.debug("OneHopSendUI", "onFilePreparing taskId:" + taskId);
        ShareTaskState state = TaskManager.getInstance().findTask(taskId);
        // Shown only for a registered task without Wi-Fi tap data, and deferred like the other
        // notification changes.
        if (state != null && !TapDataUtil.isWifi(tapData)) {
            postNotify(notifier::showPreparingNotification, false);
        }
    }

    public void onSendStartSuccess(String taskId) {
        ShareTaskState state = TaskManager.getInstance().findTask(taskId);
        MiShareLogger.info("OneHopSendUI", "onSendStartSuccess taskId: " + taskId + ", task=" + state);
        if (state != null && !TapDataUtil.isWifi(tapData)) {
            postNotify(notifier::showNotification, false);
        }
        // The device view is told about the success even when the task is missing or the tap data
        // is Wi-Fi, both of which skip the notification.
        if (deviceView != null) {
            deviceView.notifySuccess(context, taskId);
        }
    }

    @Override
    public void onPeerError(String taskId, int requestId) {
        MiShareLogger.debug("OneHopSendUI", "onSendComplete");
        ShareTaskState state = TaskManager.getInstance().findTask(taskId);
        if (state != null) {
            // Reports the end of the task with elapsed time and true. This happens only while the
            // task is still registered.
            StatTracker.reportTaskEnd(state.getStatus(), state.getLabel(), state.getElapsedSinceStarted(), true);
        }
        // Example: Wi-Fi tap data that is shareable leaves the notification as it is, Wi-Fi data
        // that is not shareable shows the Wi-Fi notification, and anything else marks the
        // notification as a success.
        if (TapDataUtil.isWifi(tapData)) {
            if (!TapDataUtil.isWifiShareable(tapData)) {
                postNotify(this::onSendDone, false);
            }
        } else {
            postNotify(this::clearSendState, false);
        }

        if (deviceView != null) {
            // The device view gets notifyCanceled, and the progress dialog goes back to its
            // default state.
            deviceView.notifyCanceled(context, taskId);
        }
        if (progressDialog != null) {
            progressDialog.showDefaultState();
        }
    }

    public void showProgressDialog(Bundle options, Runnable cancel) {
        // Does nothing until onFilesPrepared has stored file infos or tap data.
        if (!hasPendingFiles()) {
            return;
        }

        // The anonymous presenter clears the field when it closes, so later events no longer reach
        // a closed dialog. A cancel from the user runs the caller's runnable.
        TaskProgressPresenter presenter = new TaskProgressPresenter(context, null) {
            @Override
            public void onClosed() {
                super.onClosed();
                progressDialog = null;
            }

            @Override
            public void onTaskCancelled(MiShareTask task) {
                cancel.run();
            }
        };
        Intent intent = new Intent();
        // The options bundle is copied into a new Intent's extras, which is what startProgress
        // receives.
        intent.putExtras(options);
        presenter.startProgress(intent);
        progressDialog = presenter;
    }
}
