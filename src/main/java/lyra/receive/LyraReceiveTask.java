/*
 * Runs one incoming share as a task. doStart builds a task record, a notification view, an
 * NfcShareReceiver and a ReceiveCallback for the configured service name, and stores them in three
 * maps keyed by that name. The receiver reports to both the view and the callback. The callback
 * feeds the watchdog, updates the shared ShareTaskState, and completes the task on error, failure
 * or completion. User actions arrive through notification actions and the view's ViewCallback, and
 * end in confirmReceive, stopReceive or a cancel dialog. receivingService picks the map entry that
 * the "current" getters return, so those getters give null until ViewCallback.onAccept or
 * ReceiveCallback.onFileList sets it.
 */
package lyra.receive;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.Diagnostics;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.nfcshare.view.recv.CancelReceiveDialog;
import com.miui.mishare.nfcshare.view.recv.LyraShareReceiveUI;
import com.miui.mishare.nfcshare.view.recv.ReceiveActionListener;
import com.miui.mishare.tap.TapRecvData;

import app.task.ShareTaskState;
import app.task.TaskManager;

import app.util2.FocusNotificationHelper;
import app.util2.MiShareLogger;

import java.util.HashMap;
import java.util.List;

import app.channel.dispatch.ChannelDispatcherRegistry;

import errorcodes.MiShareErrors;

import stats.StatTracker;

import nfc.task.ShareTask;

public class LyraReceiveTask extends ShareTask {
    /**
     * Receivers keyed by service name; startReceive fills it, and onTaskComplete, onTimeout and
     * onRelease walk every entry.
     */
    private final HashMap<String, NfcShareReceiver> receiverMap;
    private final int channelId;
    private final String serviceName;
    private final String LOG_TAG = "LyraReceiveTask";
    /**
     * Cancel confirmation from the latest onStateChanged(false); hideDialog dismisses it when the
     * task completes.
     */
    private CancelReceiveDialog dialog;
    /**
     * Service whose entries the current getters return; the first onAccept or onFileList sets it,
     * and later calls leave it unchanged once it is non-null.
     */
    private String receivingService;
    /**
     * Task record made in startReceive; its created-at mark guards confirmReceive against a second
     * user decision, and the callbacks report the transfer outcome through it.
     */
    public ShareTaskState task;
    private final HashMap<String, LyraShareReceiveUI> viewMap;
    private final HashMap<String, ReceiveCallback> callbackMap;

    public LyraReceiveTask(String serviceName, int channelId) {
        super(MiShareApplication.getInstance(), 1);
        this.receiverMap = new HashMap<>(2);
        this.viewMap = new HashMap<>(2);
        this.callbackMap = new HashMap<>(2);
        this.serviceName = serviceName;
        this.channelId = channelId;
    }


    private NfcShareReceiver getReceiver(String serviceName) {
        return receiverMap.get(serviceName);
    }

    /**
     * When receivingService is unset this logs a warning and still does the lookup, this time with
     * a null key.
     */
    private NotificationUICallback getCallback() {
        if (receivingService == null) {
            MiShareLogger.warn(LOG_TAG, "Should set ReceivingService first");
        }
        return callbackMap.get(receivingService);
    }

    private NfcShareReceiver getCurrentReceiver() {
        if (receivingService == null) {
            MiShareLogger.warn(LOG_TAG, "Should set ReceivingService first");
        }
        return getReceiver(receivingService);
    }

    private LyraShareReceiveUI getCurrentView() {
        if (receivingService == null) {
            MiShareLogger.warn(LOG_TAG, "Should set ReceivingService first");
        }
        return getView(receivingService);
    }

    private LyraShareReceiveUI getView(String serviceName) {
        return viewMap.get(serviceName);
    }

    /**
     * Forwards the user's accept or refuse to the current receiver once. A nonzero created-at time
     * means a decision was already taken, so a repeated tap is dropped. Marking the task before
     * setAccepted is what makes the guard hold. With no task record the decision is forwarded
     * unguarded.
     */
    private void confirmReceive(boolean accept) {
        NfcShareReceiver receiver = getCurrentReceiver();
        if (receiver == null) {
            MiShareLogger.error(LOG_TAG, "should not happen");
            return;
        }
        if (task != null) {
            if (task.getCreatedAt() != 0) {
                MiShareLogger.warn(LOG_TAG, "ignore duplicated user operation");
                return;
            }
            task.markCreated();
        }
        receiver.setAccepted(accept);
    }

    private void hideDialog() {
        CancelReceiveDialog cancelReceiveDialog = dialog;
        if (cancelReceiveDialog != null) {
            cancelReceiveDialog.dismiss();
        }
    }

    /**
     * Builds one receive pipeline. The task record takes this task's uuid as id and title, and the
     * view is tied to both. The receiver gets the view first and the callback second as listeners,
     * then starts. All three are stored under serviceName.
     */
    private void startReceive(String serviceName) {
        MiShareTask miShareTask = new MiShareTask();
        miShareTask.taskId = getUuid();
        task = TaskManager.getInstance().createTask(miShareTask, false);
        task.setTitle(getUuid());
        LyraShareReceiveUI view = new LyraShareReceiveUI(getContext(), getUuid(), task.getTaskId());
        view.setStateCallback(new ViewCallback(serviceName));
        NfcShareReceiver receiver = new NfcShareReceiver(this, serviceName);
        receiver.addListener(view);
        ReceiveCallback receiveCallback = new ReceiveCallback(serviceName);
        receiver.addListener(receiveCallback);
        receiver.start();
        viewMap.put(serviceName, view);
        receiverMap.put(serviceName, receiver);
        callbackMap.put(serviceName, receiveCallback);
    }

    @Override
    public void onStateChanged(boolean finished) {
        NfcShareReceiver receiver = getCurrentReceiver();
        if (receiver == null) {
            MiShareLogger.error(LOG_TAG, "should not happen! cancel by user when no receiver");
            return;
        }
        if (finished) {
            receiver.stopReceive();
            return;
        }
        dialog = new CancelReceiveDialog(getContext())
                .setConfirmAction(receiver::stopReceive)
                .show();
    }

    @Override
    public boolean isSameAs(ShareTask task) {
        return task.getUuid().equals(getUuid());
    }

    @Override
    protected void doStart() {
        startReceive(serviceName);
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onBusy() {
        MiShareLogger.warn(LOG_TAG, "onLastTaskOngoing, reject channelId=" + channelId + ", serviceName=" + serviceName);
        if (channelId >= 0) {
            int errCode = Diagnostics.checkAppBusy();
            if (errCode == 0) {
                errCode = 2;
            }
            ChannelDispatcherRegistry.getDispatcher(serviceName).confirmChannel(this.channelId, errCode);
        }
    }

    @Override
    public void onNotificationAction(String action, Bundle data) {
        if ("com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK".equals(action)) {
            onStateChanged(data.getBoolean("confirmed"));
        } else if ("com.miui.mishare.action.NOTIFICATION_RECEIVE_CLICK".equals(action)) {
            LyraShareReceiveUI view = getCurrentView();
            if (view == null) {
                MiShareLogger.error(LOG_TAG, "receive click when no view");
                return;
            }
            view.resetNotification();
            view.enableProgressNotification();
        } else if ("com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE".equals(action)) {
            LyraShareReceiveUI view = getCurrentView();
            if (view == null) {
                MiShareLogger.error(LOG_TAG, "receive click when no view");
                return;
            }
            view.disableProgressNotification();
        } else {
            boolean accept;
            if ("com.miui.mishare.action.REFUSE_TASK".equals(action)) {
                accept = false;
                // With accessibility on, the refusal is also announced using the refuse_file
                // string.
                AccessibilityManager am = (AccessibilityManager) getContext().getSystemService("accessibility");
                if (am != null && am.isEnabled()) {
                    AccessibilityEvent event = AccessibilityEvent.obtain();
                    event.setEventType(16384);
                    event.getText().add(getContext().getString(R.string.refuse_file));
                    am.sendAccessibilityEvent(event);
                }
            } else if ("com.miui.mishare.action.RECEIVE_TASK".equals(action)) {
                accept = true;
                int notificationId = data.getInt("notification_id");
                // Bundle.getInt gives 0 for a missing key, so only a real positive id is
                // dismissed.
                if (notificationId > 0) {
                    FocusNotificationHelper.dismissNotification(notificationId);
                }
            } else {
                return;
            }
            confirmReceive(accept);
        }
    }

    @Override
    public void onTaskComplete(ShareTask task) {
        super.onTaskComplete(task);
        runOnMainThread(() -> hideDialog());
        for (NfcShareReceiver receiver : receiverMap.values()) {
            if (receiver != getCurrentReceiver()) {
                MiShareLogger.debug(LOG_TAG, "Manual release not receive !" + receivingService);
                receiver.doRelease();
            } else {
                receiver.removeListener(getCurrentView());
                receiver.removeListener(getCallback());
            }
        }
    }

    @Override
    public boolean isStartable() {
        int errCode;
        MiShareLogger.info(LOG_TAG, "onTaskPreHandle");
        if ((errCode = checkNetwork()) != 0) {
            MiShareLogger.debug(LOG_TAG, "onTaskPreHandle| check fail, errCode:" + errCode);
            return false;
        }
        return super.isStartable();
    }

    @Override
    public void onTaskReady(ShareTask task) {
        super.onTaskReady(task);
        // The watchdog is armed here. onConnected, onFileList and onProgress feed it.
        feedWatchDog();
    }

    @Override
    public void onTimeout() {
        NfcShareReceiver receiver = getCurrentReceiver();
        if (receiver != null) {
            receiver.onFailed(-1002);
            return;
        }
        for (NfcShareReceiver value : receiverMap.values()) {
            value.onFailed(-1002);
        }
    }

    @Override
    public void onRelease() {
        NfcShareReceiver receiver = getCurrentReceiver();
        if (receiver != null) {
            receiver.doRelease();
            return;
        }
        for (NfcShareReceiver value : receiverMap.values()) {
            value.doRelease();
        }
    }

    /**
     * Handles one service's view actions; view lookups still go through receivingService, not this
     * serviceName.
     */
    private class ViewCallback implements ReceiveActionListener {

        private final String serviceName;

        ViewCallback(String serviceName) {
            this.serviceName = serviceName;
        }

        @Override
        public void onView() {
            LyraShareReceiveUI view = getCurrentView();
            if (view == null) {
                MiShareLogger.error(LOG_TAG, "view file when no view");
                return;
            }
            view.updateNotification();
        }

        @Override
        public void onCancel() {
            onStateChanged(false);
        }

        @Override
        public void onHide() {
            LyraShareReceiveUI view = getCurrentView();
            if (view == null) {
                MiShareLogger.error(LOG_TAG, "dialog hide when no view");
                return;
            }
            view.pauseNotification();
        }

        @Override
        public void onAccept(boolean autoAccept, boolean isFirstReceivePitchedUpOrSpeechInitiate) {
            if (receivingService == null) {
                receivingService = serviceName;
            }
            if (!isFirstReceivePitchedUpOrSpeechInitiate) {
                if (autoAccept) {
                    StatTracker.trackAccept();
                } else {
                    StatTracker.trackRefuse();
                }
            }
            confirmReceive(autoAccept);
        }
    }

    /**
     * Listener for one service's receiver that keeps the task record and the watchdog in step with
     * the transfer.
     */
    private class ReceiveCallback implements NotificationUICallback {

        private final String serviceName;

        /**
         * Number of files announced by onFileList, passed to the task in onComplete.
         */
        private int fileCount;

        ReceiveCallback(String serviceName) {
            this.serviceName = serviceName;
        }

        @Override
        public void onDeviceUpdated(String serviceName, RemoteDevice device) {
        }

        @Override
        public void onPrepared() {
        }

        @Override
        public void onError(int code) {
            onTaskComplete(LyraReceiveTask.this);
            Pair<Integer, Integer> errPair = MiShareErrors.toErrorPair(code);
            if (task != null) {
                if (code == -2009) {
                    task.markFailed(true, 2);
                } else if (code == -2008) {
                    task.markFailed(false, 2);
                } else {
                    task.onRemoteResult(MiShareErrors.isKnownError(code), true, errPair.first, errPair.second);
                }
            }
        }

        @Override
        public void onFailed(int code) {
            onTaskComplete(LyraReceiveTask.this);
            MiShareLogger.error("LyraReceiveTask", "sendCallback, onFailed " + code);
            Pair<Integer, Integer> errPair = MiShareErrors.toErrorPair(code);
            ShareTaskState task = LyraReceiveTask.this.task;
            if (task != null) {
                if (code == -2008) {
                    task.markFailed(false, 2);
                    return;
                }
                if (code == -2009) {
                    task.markFailed(true, 2);
                    return;
                }
                if (code == -2006) {
                    task.markFailed(true, 1);
                    return;
                }
                task.onRemoteResult(MiShareErrors.isKnownError(code), true, errPair.first, errPair.second);
            }
        }

        @Override
        public void onConnected(RemoteDevice device, boolean isWifi) {
            if (LyraReceiveTask.this.task != null) {
                TaskManager.getInstance().updateDevice(LyraReceiveTask.this.task, device);
            }
            onTaskRunning(LyraReceiveTask.this);
            feedWatchDog();
            MiShareLogger.debug(LOG_TAG, "onConnected jobId=" + getUuid());
            OneHopInteraction.getInstance().cancelUnstartedReceive();
        }

        @Override
        public void onFileList(List<FileInfo> files, long totalSize, Bitmap thumbnail, TapRecvData tapRecvData, boolean sameAccount) {
            if (receivingService == null) {
                receivingService = serviceName;
            }
            fileCount = files.size();
            if (task != null) {
                task.getStatus().transferredBytes = totalSize;
            }
            feedWatchDog();
        }

        @Override
        public void onProgress(String path, String mimeType, int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred) {
            feedWatchDog();
        }

        @Override
        public void onComplete() {
            MiShareLogger.info(LOG_TAG, "onFileReceiveComplete");
            onTaskComplete(LyraReceiveTask.this);
            if (task != null) {
                task.onFilesSelected(null, fileCount);
            }
        }
    }
}
