/*
 * Listens for task events from TaskManager and turns them into notifications, broadcasts, haptic
 * feedback and removal of ended tasks. Each callback reads the task's status. Sending tasks go to
 * a ShareSendNotifier that is created on first use and to the DeviceListUi tracker. Receiving
 * tasks go to the Notifier, unless the task state's handled check returns true. Cancel, failure
 * and success share a common tail: a NO_NEED_CANCEL broadcast, a haptic, clearing the global
 * foreground flag for unhandled tasks, and removal of the task. The state field records the last
 * UI phase, so that onTaskFileProcessSuccess starts the send notification only after
 * showAdvanceState.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.miui.mishare.file.FileInfo;

import app.task.ShareTaskState;
import app.task.TaskInfo;
import app.task.TaskManager;

import app.notification2.Notifier;

import broadcast.LocalBroadcastHelper;

import app.share.notification.ShareSendNotifier;
import app.share.notification.DeviceListUi;
import app.share.notification.SendUi;

import stats.StatTracker;

import app.util2.DeviceUtil;

import app.util2.MiShareLogger;

import app.mishare.util.HapticUtils;

import app.status.GlobalStatusManager;

public class TransferUiDomain implements TaskManager.TaskListener {
    // 1: 初始, 2: 传输中, 3: 出错, 4: 成功, 5: 预提示
    private int state = 1;
    /**
     * Created on first use by getUiNotifier; every send-side notification goes through it.
     */
    private ShareSendNotifier uiNotifier;
    private final Context context;
    private final Notifier notificationHelper;
    private final DeviceListUi progressTracker;

    public TransferUiDomain(Context context) {
        this.context = context;
        this.notificationHelper = Notifier.create(getContext());
        progressTracker = new DeviceListUi();
    }

    /**
     * Progress goes out through LocalBroadcastHelper on the same action that sendFinishedBroadcast
     * uses, so receivers tell the two apart by the finished extra.
     */
    private void sendProgressBroadcast(String taskId, long sent, long total) {
        Intent intent = new Intent("com.miui.mishare.UPDATE_PROGRESS");
        intent.putExtra("task_id", taskId);
        intent.putExtra("current", sent);
        intent.putExtra("total", total);
        LocalBroadcastHelper.getInstance(getContext()).sendBroadcast(intent);
    }

    private Context getContext() {
        return this.context;
    }

    private ShareSendNotifier getUiNotifier() {
        if (this.uiNotifier == null) {
            this.uiNotifier = new ShareSendNotifier(this.context);
        }
        return this.uiNotifier;
    }

    private void updateTracker(ShareTaskState taskState, long sent, long total) {
        progressTracker.updateDeviceState(getContext(), taskState, sent, total);
    }

    /**
     * Unlike the other broadcasts, this one goes through Context.sendBroadcast; each of the
     * cancel, failure and success callbacks sends it.
     */
    private void sendNoNeedCancelBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.miui.mishare.NO_NEED_CANCEL");
        getContext().sendBroadcast(intent);
    }

    /**
     * The isFinish argument is stored under is_remote; callers pass errorType 2 for cancel, 1 for
     * failure and -1 for success, and files is null except on success.
     */
    private void sendCompletedBroadcast(String taskId, FileInfo[] files, int errorType, int errorCode, boolean isFinish, boolean hasRecvCompleted) {
        Intent intent = new Intent();
        intent.setAction("com.miui.mishare.ACTION.RECEIVE_TASK_COMPLETED");
        intent.putExtra("error_type", errorType);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("is_remote", isFinish);
        intent.putExtra("file_paths", files);
        intent.putExtra("has_file_completed", hasRecvCompleted);
        intent.putExtra("task_id", taskId);
        LocalBroadcastHelper.getInstance(getContext()).sendBroadcast(intent);
    }

    private void sendFinishedBroadcast(String taskId, int error, int errorCode, boolean isRemote) {
        Intent intent = new Intent("com.miui.mishare.UPDATE_PROGRESS");
        intent.putExtra("task_id", taskId);
        intent.putExtra("error_type", error);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("is_remote", isRemote);
        intent.putExtra("finished", true);
        LocalBroadcastHelper.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Changes the state field, which is read only by onTaskFileProcessSuccess, and mirrors the
     * same value into the tracker's device state; callers pass 2, 3, 4 or 5.
     */
    private void setState(ShareTaskState taskState, int transferState) {
        this.state = transferState;
        progressTracker.setDeviceState(getContext(), taskState, transferState);
    }

    public Notifier getNotificationHelper() {
        return this.notificationHelper;
    }

    /**
     * Exposes the DeviceListUi through its SendUi type.
     */
    public SendUi getProgressTracker() {
        return this.progressTracker;
    }

    public void updateTitle(String taskId, boolean isControllableNotification) {
        this.notificationHelper.setFlag(taskId, isControllableNotification);
    }

    public void handleServiceEvent(Context context, Intent intent, IBinder binder, boolean isFgServiceNotificationOn) {
        this.notificationHelper.onReceiveIntent(context, intent, binder, isFgServiceNotificationOn);
    }

    /**
     * 取消任务
     */
    public void dismissTask(String taskId) {
        // Null or empty ids are ignored rather than passed to the notifier.
        if (!TextUtils.isEmpty(taskId)) {
            this.getUiNotifier().deleteProgress(taskId);
        }
    }

    public void showAdvanceState(ShareTaskState taskState) {
        // Sets state 5; onTaskFileProcessSuccess starts the notification only while this value is
        // still held.
        this.setState(taskState, 5);
    }

    public void showTaskStarted(ShareTaskState ts) {
        this.getUiNotifier().startNotification(this.getContext(), ts);
    }

    /**
     * 创建预提示通道时清除该任务的通知
     */
    @Override
    public void onCreateAdvanceChannel(ShareTaskState taskState) {
        this.getUiNotifier().clearNotification(taskState.getTaskId());
    }

    @Override
    public void onTaskCancelled(ShareTaskState taskState) {
        TaskInfo taskInfo = taskState.getStatus();
        String taskId = taskState.getTaskId();
        // Throughout this method, the status's finished field serves as the remote flag and
        // failCount as the error code.
        boolean isRemote = taskInfo.finished;
        int err = taskInfo.failCount;
        MiShareLogger.debug("UiDomain", String.format("onTaskCancelled(%s, %s, %d)", taskId, isRemote, err));
        // 任务正在进行中 ...
        if (taskInfo.send) {
            // Sending tasks get an error notification with type 2, state 3, a finished broadcast
            // and a result report. Receiving tasks get the cancel notification and a completed
            // broadcast only when the handled check is false.
            this.getUiNotifier().notifyError(this.getContext(), taskId, DeviceUtil.isPcManagerDevice(taskState.getDevice()), 2, err, isRemote);
            this.setState(taskState, 3);
            sendFinishedBroadcast(taskId, 2, err, isRemote);
            MiShareLogger.debug("UiDomain", "onTaskCancelled isConnected:" + taskState.isFlagged());
            StatTracker.reportTransferResult(taskInfo, taskState.isHandledByLyra(), isRemote ?
                    "receive" : "send", taskState.isFlagged());
        } else if (!taskState.isHandledByLyra()) {
            this.notificationHelper.showCancel(this.getContext(), taskId, err, isRemote);
            this.sendCompletedBroadcast(taskId, null, 2, err, isRemote, false);
        }
        this.sendNoNeedCancelBroadcast();
        // Here the heavy haptic fires only in the remote case, whereas failures always trigger it.
        if (isRemote) {
            HapticUtils.performHeavyClick(getContext());
        }
        if (!taskState.isHandledByLyra()) {
            GlobalStatusManager.getInstance().setForeground(false);
        }
        // 错误码为8时不移除任务
        if (err != 8) {
            TaskManager.getInstance().removeTask(taskId);
        }
    }

    @Override
    public void onTaskFailure(ShareTaskState ts, int error, boolean isRemote) {
        TaskInfo taskInfo = ts.getStatus();
        String taskId = ts.getTaskId();
        boolean finished = taskInfo.finished;
        int errCode = taskInfo.error;
        int recvCount = taskInfo.count;
        // Code 0x27 is reported as a receive result before any branching, so the report happens
        // for sending tasks too.
        if (errCode == 0x27) {
            StatTracker.reportTransferResult(taskInfo, ts.isHandledByLyra(), "receive", ts.isFlagged());
        }
        MiShareLogger.debug("UiDomain", String.format("onTaskFailure(%s, %d, %d, %d, %s)", taskId, error, errCode, recvCount, isRemote));
        // The send branch passes the error argument as the type and the status's finished field as
        // the remote flag; the isRemote argument is only logged.
        if (taskInfo.send) {
            this.getUiNotifier().notifyError(this.getContext(), taskId, DeviceUtil.isPcManagerDevice(ts.getDevice()), error, errCode, finished);
            this.setState(ts, 3);
            this.sendFinishedBroadcast(taskId, error, errCode, finished);
        } else if (!ts.isHandledByLyra()) { //is not 在Lyra上的任务
            boolean hasRecvCompleted = true;
            // For example, a count of 3 gives has_file_completed true, while 0 or a negative count
            // gives false.
            if (recvCount <= 0) { //count大于0时has_file_completed为true
                hasRecvCompleted = false;
            }
            notificationHelper.showError(this.getContext(), taskId, errCode, hasRecvCompleted);
            this.sendCompletedBroadcast(taskId, null, 1, errCode, finished, hasRecvCompleted);
        }
        sendNoNeedCancelBroadcast();
        // Unlike cancellation, failure always vibrates and always removes the task.
        HapticUtils.performHeavyClick(this.getContext());
        if (!ts.isHandledByLyra()) {
            GlobalStatusManager.getInstance().setForeground(false);
        }
        TaskManager.getInstance().removeTask(taskId);
    }

    @Override
    public void onTaskFileProcessSuccess(ShareTaskState taskState) {
        MiShareLogger.debug("UiDomain", "onTaskFileProcessSuccess:" + state);
        // Only state 5 starts the notification here; in any other state the event is just logged.
        if (state == 5) {
            this.getUiNotifier().startNotification(this.getContext(), taskState);
        }
    }

    @Override
    public void onTaskProgressChanged(ShareTaskState taskState, long currentBytes, long totalBytes) {
        TaskInfo taskInfo = taskState.getStatus();
        MiShareLogger.debug("UiDomain", "onTaskProgress: " + currentBytes);
        // Send progress updates both the notifier and the device tracker; receive progress reaches
        // the Notifier only when the handled check is false.
        if (taskInfo.send) {
            this.getUiNotifier().updateProgress(
                    getContext(),
                    taskState.getTaskId(), currentBytes, totalBytes);
            updateTracker(taskState, currentBytes, totalBytes);
        } else if (!taskState.isHandledByLyra()) {
            notificationHelper.showProgress(
                    getContext(),
                    taskState.getTaskId(), currentBytes, totalBytes);
        }
        // The progress broadcast goes out for every task, including those skipped above.
        this.sendProgressBroadcast(taskState.getTaskId(), currentBytes, totalBytes);
    }

    @Override
    public void onTaskSuccess(ShareTaskState taskState) {
        MiShareLogger.debug("UiDomain", "onTaskSuccess:" + taskState.getTaskId());
        TaskInfo taskInfo = taskState.getStatus();
        if (taskInfo.send) {
            getUiNotifier().notifySuccess(
                    getContext(),
                    taskState.getTaskId());
            this.setState(taskState, 4);
            // Passing -1 for both type and code marks success to receivers of the finished
            // broadcast.
            sendFinishedBroadcast(taskState.getTaskId(), -1, -1, false);
        } else if (!taskState.isHandledByLyra()) {
            // Only success passes the received file list on, both to the notification and to the
            // broadcast.
            notificationHelper.showFilesReceived(getContext(), taskState.getTaskId(), taskInfo.files);
            sendCompletedBroadcast(taskState.getTaskId(), taskInfo.files, -1, -1, false, false);
        }
        sendNoNeedCancelBroadcast();
        // Success uses the confirm haptic instead of the heavy click used for cancel and failure.
        HapticUtils.performConfirm(this.getContext());
        if (!taskState.isHandledByLyra()) {
            GlobalStatusManager.getInstance().setForeground(false);
        }
        TaskManager.getInstance().removeTask(taskState.getTaskId());
    }

    @Override
    public void onTaskWorking(ShareTaskState taskState) {
        TaskInfo taskInfo = taskState.getStatus();
        // A sending task only gets a soft tap and keeps its state; a receiving task shows progress
        // and moves to state 2.
        if (taskInfo.send) {
            HapticUtils.performSoftTap(this.getContext());
        } else {
            if (!taskState.isHandledByLyra()) {
                // Passes 0 as the current bytes and the status's transferredBytes as the total.
                this.notificationHelper.showProgress(
                        this.getContext(),
                        taskState.getTaskId(),
                        0L, taskInfo.transferredBytes);
            }
            // State 2 is set even when the handled check skipped the notification.
            this.setState(taskState, 2);
        }
    }
}
