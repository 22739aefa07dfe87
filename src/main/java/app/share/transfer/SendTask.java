/*
 * Runs one send as a share task. On start it builds a FileShareSender from its SendParams,
 * registers itself and any listener taken from the params, and starts sending. The sender's
 * connection, handshake and progress events keep the task's watchdog fed. Completion or connection
 * release ends the task, which also dismisses any cancel dialog and removes both listeners. A
 * cancel state change either cancels at once or through a confirmation dialog.
 */
package app.share.transfer;

import android.os.BaseBundle;
import android.text.TextUtils;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.Diagnostics;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.ToastUtil;
import com.miui.mishare.tap.TapSendData;

import nfc.task.ShareTask;

import mishare.transfer2.TransferInfo;

import stats.StatTracker;

import app.task.ShareTaskState;

import app.share.notification.CancelConfirmDialog;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.List;
import java.util.function.Consumer;

public class SendTask extends ShareTask implements SendListener {
    private final SendParams params;
    private SendListener listener;
    private FileShareSender taskSender;
    private CancelConfirmDialog cancelTimer;

    /**
     * TransferInfo view over a ShareTaskState plus the file list, listener and source name. Most
     * getters read taskInfo, so setTaskInfo must be called before them. The setters return this so
     * they can be chained.
     */
    public static class SendParams implements TransferInfo {
        private List files;
        private SendListener listener;
        private final String sourceName;
        private ShareTaskState taskInfo;

        public SendParams(String sourceName) {
            this.sourceName = sourceName;
        }

        public List getFiles() {
            return this.files;
        }

        @Override
        public RemoteDevice getDevice() {
            return this.taskInfo.getDevice();
        }

        @Override
        public ShareTaskState getConfig() {
            return this.taskInfo;
        }

        public String getFileName() {
            return this.taskInfo.getLabel();
        }

        public String getSourceName() {
            return this.sourceName;
        }

        public TapSendData getTapData() {
            return this.taskInfo.getSendData();
        }

        @Override
        public String getJobId() {
            return this.taskInfo.getTitle();
        }

        @Override
        public String getTaskId() {
            return this.taskInfo.getTaskId();
        }

        public int getFileCount() {
            return this.taskInfo.getSpeedModeType();
        }

        public boolean isCancelable() {
            return this.taskInfo.isSupportedFile();
        }

        public boolean isMiNfc() {
            return DeviceUtil.isPcManagerDevice(this.taskInfo.getDevice());
        }

        public SendParams setFiles(List files) {
            this.files = files;
            return this;
        }

        public SendParams setListener(SendListener listener) {
            this.listener = listener;
            return this;
        }

        public SendParams setTaskInfo(ShareTaskState config) {
            this.taskInfo = config;
            return this;
        }
    }

    /**
     * Private. Instances come from create.
     */
    private SendTask(SendParams params) {
        super(MiShareApplication.getInstance(), 0);
        this.params = params;
    }

    private void cancelTimer() {
        if (this.cancelTimer != null) {
            this.cancelTimer.dismiss();
            this.cancelTimer = null;
        }
    }

    /**
     * The params listener is also stored in a field so that onTaskComplete can remove it from the
     * sender later.
     */
    private void initTask() {
        onTaskRunning(this);
        this.taskSender = new FileShareSender(this, this.params);
        this.taskSender.addListener(this);
        if (this.params.listener != null) {
            this.listener = this.params.listener;
            this.taskSender.addListener(this.listener);
        }
        this.taskSender.startSendingFiles();
    }

    @Override
    protected void doStart() {
        initTask();
    }

    @Override
    public boolean isStartable() {
        // When the app is busy, error 6 is posted to the params listener on the main thread and a
        // toast is shown. Otherwise the base class decides.
        int result = 0;
        int checkResult = Diagnostics.checkAppBusy();
        if (checkResult != 0) {
            result = 6;
            StatTracker.trackError("互传正在传输", "send");
            ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.file_transferring, 0);
        }
        if (result != 0) {
            int errorCode = result;
            notifyListeners((Consumer<SendListener>) target -> notifyListenerError(errorCode, target));
            return false;
        }
        return super.isStartable();
    }

    @Override
    protected String getLogTag() {
        return "LyraSendTask";
    }

    public static SendTask create(SendParams params) {
        return new SendTask(params);
    }

    @Override
    public void onConnected(RemoteDevice device, boolean isAdvanceChannel) {
        BaseBundle extras = device.getExtras();
        // Statistics are recorded only when the source name equals "miNfcShare". The "sameAccount"
        // extra defaults to false when missing.
        if (TextUtils.equals(this.params.getSourceName(), "miNfcShare")) {
            StatTracker.trackNfcShare(this.params.getFileName(), this.params.isMiNfc(), extras.getBoolean("sameAccount"));
        }
    }

    @Override
    public void onConnecting(String sessionId, RemoteDevice device) {
        feedWatchDog();
    }

    @Override
    public void onFilesProcessed(List files) {
    }

    @Override
    public void onConnectReleased(int reason) {
        onTaskComplete(this);
    }

    @Override
    public void onHandshakeSuccess() {
        feedWatchDog();
    }

    /**
     * Reports the limit to the params listener as error 6, the same code used for a busy app.
     */
    @Override
    public void onLimitExceeded() {
        super.onLimitExceeded();
        notifyListeners((Consumer<SendListener>) target -> notifyListenerCancelled(target));
        ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.file_transferring, 0);
    }

    @Override
    public void onSendComplete() {
        onTaskComplete(this);
    }

    @Override
    public void onSendProgressed(long current, long total) {
        feedWatchDog();
    }

    @Override
    public void onStateChanged(boolean cancel) {
        MiShareLogger.debug("LyraSendTask", "cancel:" + cancel);
        if (this.taskSender != null) {
            if (cancel) {
                cancelTaskSender();
            } else {
                this.cancelTimer = new CancelConfirmDialog(getContext()).setCancelCallback(() -> {
                    cancelTaskSender();
                }).show(this.params.isCancelable());
            }
        }
    }

    @Override
    public void onTaskComplete(ShareTask task) {
        super.onTaskComplete(task);
        // The dialog is dismissed on the main thread because it is UI.
        runOnMainThread(() -> {
            cancelTimer();
        });
        if (this.taskSender != null) {
            this.taskSender.removeListener(this);
            this.taskSender.removeListener(this.listener);
        }
    }

    @Override
    public void onTimeout() {
        StatTracker.trackError("任务发送超时", "send");
        this.taskSender.onFailed(-1002);
    }

    @Override
    public boolean isSameAs(ShareTask shareTask) {
        if (shareTask instanceof SendTask) {
            return getUuid().equals(shareTask.getUuid());
        }
        return false;
    }

    private void cancelTaskSender() {
        this.taskSender.cancelSend();
    }

    /**
     * Only the listener from the params is notified, not every sender listener, and the call is
     * posted to the main thread. Nothing happens when no listener was set.
     */
    private void notifyListeners(Consumer consumer) {
        SendListener listener = this.params.listener;
        if (listener != null) {
            runOnMainThread(() -> acceptListener(consumer, listener));
        }
    }

    private static void notifyListenerCancelled(SendListener sendListener) {
        sendListener.onSendError(6);
    }

    private static void notifyListenerError(int errorCode, SendListener sendListener) {
        sendListener.onSendError(errorCode);
    }

    private static void acceptListener(Consumer consumer, SendListener sendListener) {
        consumer.accept(sendListener);
    }
}
