/*
 * Runs one tap-to-share transfer, on either the send side or the receive side, by connecting a
 * OneHopSenderAndReceiver session to the activity callback, the send-side notification presenter,
 * the receive UI and the shader dialog. doStart builds the session. Payloads passed to
 * enqueueSession wait in pendingSessions until that session exists, then each is prepared on a
 * single-thread executor and handed to the session on the task thread once the shader allows it
 * and the payload is set. Session events come back through the listener methods here. These pass
 * each event to whichever of activityCallback, devicePresenter and receiveUi exist, and update the
 * task status and the watchdog. Cancel and reject requests are posted to the task thread.
 * onSessionStopped tears the task down and nulls the session, so later session actions do nothing.
 */
package app.onehop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.OneHopInteraction;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.ToastUtil;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.file.ThumbInfo;
import com.miui.mishare.nfcshare.service.ShaderDialogProxy;
import com.miui.mishare.nfcshare.view.recv.CancelReceiveDialog;
import com.miui.mishare.nfcshare.view.recv.LyraShareReceiveUI;
import com.miui.mishare.nfcshare.view.recv.OneHopReceiveUI;
import com.miui.mishare.nfcshare.view.recv.ReceiveActionListener;
import com.miui.mishare.tap.TapPreviewBean;
import com.miui.mishare.tap.TapRecvData;
import com.miui.mishare.tap.TapSendData;

import app.share.notification.CancelConfirmDialog;
import app.share.notification.OneHopSendUi;
import app.share.notification.SendUi;
import app.status.GlobalStatusManager;
import app.task.ShareTaskState;
import app.task.TaskManager;
import app.lyra.OneHopShareManager;
import app.tap.ThumbnailUtil;
import app.util2.AppUtils;
import app.util2.DeviceUtil;
import app.util2.FileUtils;
import app.util2.MiShareLogger;
import app.util2.VibrateUtil;
import app.mishare.util.SoundPoolUtils;
import app.onehop2.MessageManager;
import stats.StatTracker;
import app.res.ResourceDrawables;
import mishare.transfer2.SendCallback;
import mishare.transfer2.SendReceiveSession;
import mishare.transfer2.TransferInfo;
import nfc.task.NfcShareTaskManager;
import nfc.task.ShareTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class OneHopTask extends ShareTask implements SessionEventListener {
    /**
     * Shader dialog shown from bindUi and dismissed in finishSession and onSessionStopped.
     * createSession and startReceiveUi hand their next step to its runWhenReady, and
     * onFilesReceived calls markReady on it.
     */
    private final ShaderDialogProxy shader = new ShaderDialogProxy();
    /**
     * A single thread, so queued PendingSend preparations run one after another. doStart passes
     * the same executor to the session.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by bindUi. finishSession and onSessionStopped null it after notifying it, so it hears
     * each of those two events at most once.
     */
    private TapSession activityCallback;
    /**
     * Set by bindUi. On the send side doStart calls it without a null check, so bindUi has to run
     * first there.
     */
    private TaskDataCallBack progressCallback;
    private final TaskParam taskParam;
    private OneHopReceiveUI receiveUi;
    /**
     * Created in doStart and nulled in onSessionStopped. Readers copy it into a local first,
     * because the task thread, the executor and the main thread all touch it.
     */
    private OneHopSenderAndReceiver session;
    /**
     * Holds PendingSend items queued before doStart created the session. doStart swaps in a fresh
     * list and drains the old one on the executor. cancelTask, cancelSendSession and
     * rejectWithCode clear it.
     */
    private List pendingSessions = new ArrayList();
    /**
     * The first onSendThumbsReady call clears this flag, so only the first set of thumbnails gets
     * through, even when no callback was bound to take it.
     */
    private boolean thumbsPending = true;
    private CancelConfirmDialog sendDialog;
    private OneHopSendUi devicePresenter;
    private CancelReceiveDialog receiveDialog;
    private final Context context3;
    /**
     * Becomes true in onFilesPrepared. Together with a ready channel, it lets
     * schedulePreparingTimeout post the start of the send.
     */
    private boolean fileProcessed = false;
    /**
     * Set when onPeerStatus sees reason -2013. After that, onConnectReleased, onPeerAck and
     * onFilesPrepared skip their send UI and result updates. The field is volatile so a write on
     * one thread is seen by event methods running on others.
     */
    private volatile boolean cancelledByRemote;

    /**
     * Runs on the main looper. On the send side, doStart posts message 1 one second after start,
     * and clearPreparingTimeout removes it. If it fires, neither the thumbnails nor an error or
     * peer status had arrived by then.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is the file preparing timeout posted when the send side starts
            if (msg.what == 1) {
                MiShareLogger.debug("OneHopTask", "fetch file timeout");
                // Once the session is gone, the timeout only logs.
                if (OneHopTask.this.session != null) {
                    if (!OneHopTask.this.taskParam.isSilent()) {
                        if (!OneHopTask.this.isNotSendSide()) {
                            OneHopTask.this.devicePresenter.onFilePreparing(OneHopTask.this.currentTaskId());
                        }
                        OneHopTask.this.closeShareDialog();
                    }
                    // File receiving stops even for silent tasks; only the UI steps above are
                    // skipped for them.
                    OneHopInteraction.getInstance().stopFileReceive();
                } else {
                    MiShareLogger.warn("OneHopTask", "sendAndReceiver not exist");
                }
            }
        }
    };

    private OneHopTask(Context context, TaskParam param) {
        // Direction 0 marks the send side and 1 the receive side; startSend tests for 0.
        super(context, !param.isSendSide() ? 1 : 0);
        // The uuid is stored as the task title, which getJobId reads back. currentTaskId reads
        // task.getTaskId instead, not this value.
        param.setTaskId(getUuid());
        this.taskParam = param;
        this.context3 = context;
        // Only the send side gets a devicePresenter; isNotSendSide tests for its absence
        // everywhere else.
        if (param.sendSide) {
            this.devicePresenter = new OneHopSendUi(context, param.task, param.isNotifyEnabled());
        }
    }

    /**
     * Reports to progressCallback if one is bound: 0 comes from onPeerError, 1 from onPeerAck and
     * from onConnectReleased.
     */
    private void notifySendResult(int res) {
        MiShareLogger.info("OneHopTask", "notifySdkSendResult: " + res + " callback is null " + (progressCallback == null));
        if (this.progressCallback != null) {
            this.progressCallback.notifySendResult(res);
        }
    }

    /**
     * Reads session once, so a concurrent onSessionStopped cannot null it between the check and
     * the call. When there is no session, the consumer is skipped with no log.
     */
    private void runOnSession(Consumer<OneHopSenderAndReceiver> consumer) {
        OneHopSenderAndReceiver local = this.session;
        if (local != null) {
            consumer.accept(local);
        }
    }

    /**
     * Runs on the main thread, posted by doStart on the receive side only.
     */
    private void startReceiveUi() {
        boolean showTapUi;
        boolean topIsHome;
        // The tap UI needs both a bound activity callback and a top activity whose package is one
        // of the two listed or this app itself; a null top component counts as not matching.
        // Example: top package com.miui.home with a callback gives the tap UI, and the same top
        // with no callback gives the notification-only UI.
        if (this.taskParam.getTopComponent() == null || !AppUtils.containsPackage(this.taskParam.getTopComponent().getPackageName(), Arrays.asList("com.miui.home", "com.mi.android.globallauncher", this.context3.getPackageName()))) {
            topIsHome = false;
        } else {
            topIsHome = true;
        }
        if (this.activityCallback == null || !topIsHome) {
            showTapUi = false;
        } else {
            showTapUi = true;
        }
        if (showTapUi) {
            createReceiveUi(true);
            // With the tap UI, showReceiveNotice waits until the shader lets runWhenReady work
            // through.
            shader.runWhenReady(() -> showReceiveNotice());
        } else {
            MiShareLogger.debug("OneHopTask", "show receive notification remind");
            // Without the tap UI, tap receiving is stopped first and only the notification-style
            // receive UI is built.
            OneHopInteraction.getInstance().stopTapReceive();
            createReceiveUi(false);
        }
        // createReceiveUi keeps an existing UI, so show uses whichever mode was created first.
        this.receiveUi.show(getContext(), this.taskParam.getDevice());
    }

    private void closeShareDialog() {
        try {
            Intent intent = new Intent("com.miui.mishare.action.CANCEL_SHARE_DIALOG");
            // The broadcast goes only to receivers holding the named permission. Any exception is
            // logged and swallowed so the caller carries on.
            context3.sendBroadcast(intent, "com.miui.mishare.PERMISSION.ALL");
        } catch (Exception e) {
            MiShareLogger.warnWithThrowable("OneHopTask", "sendCloseShareDialogBroadcast", e);
        }
    }

    private void showShader() {
        // A second call only logs; the dialog is not shown again.
        if (shader.isShowing()) {
            MiShareLogger.warn("OneHopTask", "showShader| shader dialog is showing");
        } else {
            shader.show(context3, 800);
        }
    }

    /**
     * Before doStart there is no session, so items wait in pendingSessions. Afterwards they go
     * straight to the executor.
     */
    private void queueSession(PendingSend pst) {
        if (this.session != null) {
            executor.execute(() -> doCreateSession(pst));
        } else {
            pendingSessions.add(pst);
        }
    }

    private void schedulePreparingTimeout() {
        // Posts scheduleStartSend after 500 ms once notification mode is on, the channel is ready
        // and the files are prepared. Both onConnected and onFilesPrepared call this, so whichever
        // of the two events comes last meets every condition. Message 1 is not touched here.
        if (this.taskParam.isNotifyEnabled() && isSessionReady() && this.fileProcessed) {
            handler.postDelayed(this::scheduleStartSend, 500);
        }
    }

    private void clearPreparingTimeout() {
        MiShareLogger.debug("OneHopTask", "clearPreparingTimeout");
        // Has no effect when no message 1 is queued.
        handler.removeMessages(1);
    }

    /**
     * Builds the receive UI only once; a later call keeps the first UI and its tap mode. The
     * listener captures that UI, so its callbacks still act on it after receiveUi is nulled.
     */
    private void createReceiveUi(boolean showTapUi) {
        if (this.receiveUi != null) {
            return;
        }
        this.receiveUi = new OneHopReceiveUI(getContext(), getUuid(), currentTaskId(), showTapUi);
        this.receiveUi.setActionListener(new ReceiveActionListener() {
            final OneHopReceiveUI ui = receiveUi;

            @Override
            public void onView() {
                this.ui.showDetail();
            }

            @Override
            public void onCancel() {
                // Cancel from the UI cancels the receive on the task thread through
                // continueReceiveAsync.
                continueReceiveAsync();
            }

            @Override
            public void onHide() {
                this.ui.hide();
            }

            @Override
            public void onAccept(boolean accept, boolean isGestureTriggered) {
                if (accept) {
                    this.ui.markAccepted();
                }
                // Both accept and reject reach the session as its receiver-suspended flag; only
                // acceptance also marks the UI.
                setReceiveAccepted(accept);
            }
        });
    }

    public static ListSendTask newFileListTask(List files, TapSendData tapData) {
        // Files are wrapped in a FileListSendTask, whose payload starts as null.
        return new FileListSendTask(files, tapData);
    }

    /**
     * Runs on the executor, so prepare builds thumbnails off the task thread. The hand-off to the
     * session then waits on the shader.
     */
    private void createSession(PendingSend pst) {
        MiShareLogger.info("OneHopTask", "createSession");
        pst.prepare(getContext());
        MiShareLogger.info("OneHopTask", "createSession prepare done");
        shader.runWhenReady(() -> onThumbsPrepared(pst));
    }

    public static TapSendTask newListTask(List list, TapSendData tapData) {
        return new ListSendTask(list, tapData);
    }

    public static PathSendTask newPathTask(String text, TapSendData tapData) {
        return new PathSendTask(text, tapData);
    }

    private void finishWithError(int errorCode) {
        // Message 1 is removed first so the handler timeout cannot fire after an error. The
        // activity callback is then told on the main thread.
        clearPreparingTimeout();
        runOnMainThread(() -> finishSession(errorCode));
    }

    private boolean isSessionReady() {
        OneHopSenderAndReceiver local = this.session;
        // False before doStart and after onSessionStopped, and also while the session exists but
        // its channel is not ready.
        return local != null && local.isChannelReady();
    }

    private boolean hasPreparingTimeout() {
        return handler.hasMessages(1);
    }

    private void dispatchSend(PendingSend pst) {
        queueSession(pst);
    }

    private void doCreateSession(PendingSend pst) {
        createSession(pst);
    }

    private void cancelOnTimeout() {
        // Used when no session exists: the cancel is reported as peer status -2008 with session id
        // 0. onPeerStatus then sets status 3 and removes the task, because session is null.
        onPeerStatus(currentTaskId(), 0, -2008);
    }

    /**
     * Runs on the task thread. Pending items are dropped first so none of them starts after the
     * cancel.
     */
    private void cancelTask() {
        this.pendingSessions.clear();
        this.taskParam.getConfig().getStatus().failCount = 1;
        OneHopSenderAndReceiver local = this.session;
        if (local != null) {
            // The watchdog gets 5000 before the session cancels.
            feedWatchDog(5000);
            local.cancel();
            return;
        }
        runOnMainThread(() -> cancelOnTimeout());
        MiShareLogger.warn("OneHopTask", "cancel| sendAndReceiver not exist");
    }

    /**
     * Without a ready channel, the whole session is cancelled under a 5000 watchdog feed; with
     * one, only the receive direction is cancelled.
     */
    private void acceptReceive(OneHopSenderAndReceiver local) {
        if (!isSessionReady()) {
            feedWatchDog(5000);
            local.cancel();
        } else {
            local.cancelReceive();
        }
    }

    private void continueReceive() {
        // failCount 1 marks a user cancel, while rejectWithCode records 3.
        this.taskParam.getConfig().getStatus().failCount = 1;
        runOnSession(sendReceive -> acceptReceive(sendReceive));
    }

    /**
     * Same readiness split as acceptReceive, but a ready channel cancels only the send direction.
     */
    private void continueSend(OneHopSenderAndReceiver local) {
        if (!isSessionReady()) {
            feedWatchDog(5000);
            local.cancel();
        } else {
            local.cancelSend();
        }
    }

    /**
     * Unlike continueReceive, this also drops pending send items so none of them starts later.
     */
    private void cancelSendSession() {
        this.pendingSessions.clear();
        this.taskParam.getConfig().getStatus().failCount = 1;
        runOnSession(sendReceive -> continueSend(sendReceive));
    }

    /**
     * Same readiness split as continueSend, but the error code travels with the cancel.
     */
    private void sendReceiveCode(int code, OneHopSenderAndReceiver local) {
        if (!isSessionReady()) {
            feedWatchDog(5000);
            local.cancel(code);
        } else {
            local.cancelSend(code);
        }
    }

    private void rejectWithCode(int errorCode) {
        this.pendingSessions.clear();
        // A reject records failCount 3, while other user cancels record 1. The code is passed to
        // the session in both branches.
        this.taskParam.getConfig().getStatus().failCount = 3;
        runOnSession(sendReceive -> sendReceiveCode(errorCode, sendReceive));
    }

    private static void cancelUnstartedReceive(OneHopSenderAndReceiver local) {
        // An incoming receive that already has a device counts as ongoing and is left alone; only
        // one without a device is cancelled.
        boolean res = local.hasDevice();
        MiShareLogger.info("OneHopTask", "cancelUnStartedReceiveTask, ongoing=" + res);
        if (!res) {
            local.cancelReceive();
        }
    }

    private void cancelUnstartedReceives() {
        runOnSession(sendReceive -> cancelUnstartedReceive(sendReceive));
    }

    /**
     * Runs on the task thread once the payload is set. If the session has stopped in the meantime,
     * the item is dropped with a log.
     */
    private void startSessionWhenReady(PendingSend pst) {
        OneHopSenderAndReceiver local = this.session;
        if (local != null) {
            feedWatchDog(30000);
            // The watchdog gets 30000 for the send session being added.
            local.addSendSession(pst, this);
        } else {
            MiShareLogger.debug("OneHopTask", "createSession runWhenDataReady | sendAndReceiver not exist");
        }
    }

    private void scheduleSessionStart(PendingSend pst) {
        NfcShareTaskManager.getInstance().runOnTaskThread(() -> startSessionWhenReady(pst));
    }

    private void onThumbsPrepared(PendingSend pst) {
        // hasData is false while the payload is still null, as for a FileListSendTask. The session
        // start then waits in whenDataReady until setData supplies the payload.
        onSendThumbsReady(pst.getData() != null, this.taskParam.isNotifyEnabled(), pst.getThumbs());
        pst.whenDataReady(() -> scheduleSessionStart(pst));
    }

    /**
     * Runs on the main thread after an early failure; nulling the callback stops a second error
     * report.
     */
    private void finishSession(int errorCode) {
        shader.dismiss();
        if (activityCallback != null) {
            activityCallback.onSessionError(errorCode);
            activityCallback = null;
        }
    }

    private void sendQueuedSessions(List tasks) {
        // Runs on the executor, so each queued item is prepared in order, off the task thread.
        for (PendingSend pst : (List<PendingSend>) tasks) {
            createSession(pst);
        }
    }

    private void forwardToSession() {
        // Posted from onConnected 1000 ms after the channel is ready; nothing happens if the
        // session has gone by then.
        runOnSession(OneHopSenderAndReceiver::sendBackgroundWait);
    }

    private void showReceiveNotice() {
        // Runs once the shader allows it. If a callback is bound while tap receiving is off, the
        // callback is made inactive; in every other case tap receiving is stopped.
        TapSession callback = this.activityCallback;
        if (callback != null && !OneHopInteraction.getInstance().isTapReceiving()) {
            callback.setActive(false);
        } else {
            OneHopInteraction.getInstance().stopTapReceive();
        }
    }

    /**
     * Runs on the main thread. If message 1 is still queued, it is removed and the callback made
     * active. If it already fired and there is data, file receiving stops. If it fired and there
     * is no data, the callback is made active. Example: a file list (hasData false) arriving after
     * the timeout leads to setActive(true).
     */
    private void finishThumbsReady(boolean hasData, boolean notifyEnabled, List thumbs) {
        if (activityCallback == null) {
            return;
        }
        if (hasPreparingTimeout()) {
            clearPreparingTimeout();
            activityCallback.setActive(true);
        } else if (hasData) {
            OneHopInteraction.getInstance().stopFileReceive();
            MiShareLogger.debug("OneHopTask", "onSendThumbsReady| timeout");
        } else {
            activityCallback.setActive(true);
        }
        closeShareDialog();
        // The share dialog is closed before the thumbnails reach the callback, then the watchdog
        // gets 30000.
        activityCallback.onSendThumbsReady(hasData, notifyEnabled, thumbs);
        feedWatchDog(30000);
    }

    private static void setSessionAccepted(boolean accepted, OneHopSenderAndReceiver local) {
        // The accepted flag is passed as the receiver-suspended value; the RECEIVE_TASK and
        // REFUSE_TASK actions set the same flag to true and false.
        local.setReceiverSuspended(accepted);
    }

    private void startSendUi() {
        // Runs on the main thread after a successful startSend.
        if (isNotSendSide()) {
            return;
        }
        this.devicePresenter.onSendStartSuccess(currentTaskId());
    }

    private void startSend() {
        // Runs on the task thread. onTaskRunning fires only for the send direction. A missing
        // session, or startSend returning false, only logs.
        OneHopSenderAndReceiver local = this.session;
        if (local != null) {
            if (local.startSend()) {
                if (this.getDirection() == 0) {
                    onTaskRunning(this);
                }
                runOnMainThread(() -> startSendUi());
                return;
            }
            MiShareLogger.warn("OneHopTask", "oneHopSend| start send fail");
            return;
        }
        MiShareLogger.warn("OneHopTask", "oneHopSend| not ready");
    }

    private boolean isNotSendSide() {
        // Logs every time it returns true.
        boolean noUi = this.devicePresenter == null;
        if (noUi) {
            MiShareLogger.info("OneHopTask", "checkSendUI| not send side");
        }
        return noUi;
    }

    private void notifyFinished() {
        // Called after each peer status, including the remote-cancel branch, so the bound data
        // callback stops sending.
        TaskDataCallBack task = this.progressCallback;
        if (task != null) {
            task.cancelSend();
        }
    }

    @Override
    public void onStateChanged(boolean cancelConfirmed) {
        MiShareLogger.debug("OneHopTask", "cancel confirmed: " + cancelConfirmed);
        OneHopSenderAndReceiver local = this.session;
        if (local == null) {
            return;
        }
        this.taskParam.getConfig().getStatus().failCount = 1;
        // With cancelConfirmed false and a transfer in progress, a confirm dialog defers the
        // cancel. In every other case the session is cancelled at once. failCount is set to 1 even
        // when only the dialog is shown.
        if (!cancelConfirmed) {
            // The send dialog confirms through cancelSendAsync and the receive dialog through
            // continueReceiveAsync; both run on the task thread.
            if (local.isSending()) {
                sendDialog = new CancelConfirmDialog(getContext())
                        .setCancelCallback(this::cancelSendAsync)
                        .show(taskParam.isCompressed());
                return;
            } else if (local.isReceiving()) {
                receiveDialog = new CancelReceiveDialog(getContext())
                        .setConfirmAction(this::continueReceiveAsync)
                        .show();
                return;
            }
        }
        feedWatchDog(5000);
        local.cancel();
    }

    @Override
    public void onProgress(int sessionId, int reason) {
        // The event goes to the activity callback only while it is active; an inactive callback
        // means tap receiving is stopped instead.
        TapSession cb = this.activityCallback;
        if (cb != null) {
            if (!cb.isActive()) {
                OneHopInteraction.getInstance().stopTapReceive();
            } else {
                this.activityCallback.onProgress(sessionId, reason);
            }
        }
        LyraShareReceiveUI ui = this.receiveUi;
        if (ui != null) {
            // The receive UI shows the reason as a cancelled receive and is then dropped, so later
            // events skip it.
            ui.onFileReceiveCanceled(reason);
            this.receiveUi = null;
        }
    }

    public void setReceiveAccepted(boolean isAccept) {
        // Runs on the caller's thread, not posted; with no session it does nothing.
        runOnSession(sendReceive -> setSessionAccepted(isAccept, sendReceive));
    }

    @Override
    public void onComplete(int sessionId, int error) {
        // Same routing as onProgress, except the receive UI shows a failure with the error code.
        MiShareLogger.info("OneHopTask", "onReceiveFailed, sessionId: " + sessionId + " error: " + error);
        TapSession cb = this.activityCallback;
        if (cb != null) {
            if (!cb.isActive()) {
                OneHopInteraction.getInstance().stopTapReceive();
            } else {
                this.activityCallback.onComplete(sessionId, error);
            }
        }
        LyraShareReceiveUI ui = this.receiveUi;
        if (ui != null) {
            ui.onFailed(error);
            this.receiveUi = null;
        }
    }

    public void scheduleStartSend() {
        // Called by the confirm-send notification action and, 500 ms after the conditions are met,
        // by schedulePreparingTimeout.
        NfcShareTaskManager.getInstance().runOnTaskThread(() -> startSend());
    }

    @Override
    public boolean isSameAs(ShareTask task) {
        // Tasks match by uuid, so two tasks with the same uuid count as the same even if their
        // sides differ.
        return task instanceof OneHopTask && this.getUuid().equals(task.getUuid());
    }

    @Override
    protected void doStart() {
        // A 60000 feed covers setup before the first connection event.
        feedWatchDog(60000);
        MiShareLogger.debug("OneHopTask", "jobId: " + this.getUuid());
        boolean isAdvanceChannel = this.taskParam.isAdvanceChannel();
        // The second argument is true when the device is not an advance-channel type.
        MessageManager messageManager = new MessageManager(false, !isAdvanceChannel);
        OneHopSenderAndReceiver senderAndReceiver = new OneHopSenderAndReceiver(this, this.taskParam, messageManager, executor);
        // The session is stored before the callbacks and session.start run, so events from start
        // already find it.
        this.session = senderAndReceiver;
        senderAndReceiver.setTaskCallback(this);
        // The top activity recorded here is read later by startReceiveUi and onFilesReceived.
        this.taskParam.setTopComponent(AppUtils.getTopActivity(this.context3));
        boolean isSendSide = this.taskParam.isSendSide();
        MiShareLogger.debug("OneHopTask", "setTaskCallBack isSendSide " + isSendSide);
        if (isSendSide) {
            // progressCallback is not null-checked here, so on the send side bindUi must run
            // before doStart.
            this.progressCallback.getSendData(this.taskParam.getDeviceId(), this.taskParam.getDeviceType());
            // This is the preparing timeout handled by the main-thread handler. finishThumbsReady,
            // finishWithError and onPeerStatus remove it if they run first.
            handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
        } else {
            runOnMainThread(() -> startReceiveUi());
        }
        this.session.start(this.taskParam.getDevice());
        if (!this.pendingSessions.isEmpty()) {
            // The list is swapped before draining, so the executor iterates a list that
            // queueSession no longer adds to.
            List copy = this.pendingSessions;
            this.pendingSessions = new ArrayList();
            executor.execute(() -> sendQueuedSessions(copy));
        } else {
            MiShareLogger.debug("OneHopTask", "doRun session is empty");
        }
    }

    public void bindUi(TapSession cb, TaskDataCallBack task) {
        // A later call replaces both callbacks; the sound, vibration, shader and block-window
        // request repeat each time.
        this.activityCallback = cb;
        this.progressCallback = task;
        SoundPoolUtils.playSound(this.getContext(), R.raw.connect);
        // This sounds and vibrates, shows the shader and requests the block window.
        // onTaskComplete releases that window.
        VibrateUtil.vibrate(400);
        this.showShader();
        RemoteDevice dev = this.taskParam.getDevice();
        OneHopShareManager.getInstance(this.context3).requestBlockWindow(dev);
    }

    public void enqueueSession(PendingSend pst) {
        // Callable from any thread; queueSession then reads session on the task thread.
        NfcShareTaskManager.getInstance().runOnTaskThread(() -> dispatchSend(pst));
    }

    public void attachDeviceList(SendUi view) {
        MiShareLogger.debug("OneHopTask", "bindDeviceListView for task");
        // Ignored on the receive side.
        if (this.isNotSendSide()) {
            return;
        }
        this.devicePresenter.unbindDeviceListView(view);
    }

    public void refreshDeviceList(SendUi view) {
        MiShareLogger.debug("OneHopTask", "bindDeviceListView for task");
        // Ignored on the receive side.
        if (this.isNotSendSide()) {
            return;
        }
        this.devicePresenter.bindDeviceListView(view);
    }

    @Override
    protected String getLogTag() {
        return "OneHopTask";
    }

    /**
     * Each of these wrappers only posts its work to the task thread and returns at once.
     */
    public void cancelTaskAsync() {
        NfcShareTaskManager.getInstance().runOnTaskThread(() -> cancelTask());
    }

    public void continueReceiveAsync() {
        NfcShareTaskManager.getInstance().runOnTaskThread(() -> continueReceive());
    }

    public void cancelSendAsync() {
        NfcShareTaskManager.getInstance().runOnTaskThread(() -> cancelSendSession());
    }

    public void rejectReceiveAsync(int errorCode) {
        NfcShareTaskManager.getInstance().runOnTaskThread(() -> rejectWithCode(errorCode));
    }

    public void cancelUnstartedAsync() {
        NfcShareTaskManager.getInstance().runOnTaskThread(() -> cancelUnstartedReceives());
    }

    @Override
    protected void onPermissionDenied() {
        super.onPermissionDenied();
        MiShareLogger.debug("OneHopTask", "onDenied");
        // Reports code 29 through finishWithError, after the base class handles the denial.
        finishWithError(29);
    }

    @Override
    public void onBusy() {
        super.onBusy();
        MiShareLogger.warn("OneHopTask", "onLastTaskOngoing");
        // Reports code 30 and shows the transferring toast.
        finishWithError(30);
        ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.file_transferring, 0);
    }

    @Override
    public void onNotificationAction(String action, Bundle bundle) {
        // All actions are ignored until doStart creates the session and after onSessionStopped;
        // unknown actions fall through and do nothing.
        OneHopSenderAndReceiver local = session;
        if (local == null) {
            MiShareLogger.warn("OneHopTask", "onNotificationViewClick| task not ready");
            return;
        }
        switch (action) {
            case "com.miui.mishare.action.NOTIFICATION_CONFIRM_SEND_CLICK":
                scheduleStartSend();
                return;
            case "com.miui.mishare.action.NOTIFICATION_SEND_CLICK":
                if (isNotSendSide()) {
                    return;
                }
                // Opens the progress dialog on the send side, with cancelSendAsync wired to its
                // cancel.
                devicePresenter.showProgressDialog(bundle, this::cancelSendAsync);
                return;
            case "com.miui.mishare.action.NOTIFICATION_CANCEL_SEND_CLICK":
                cancelSendAsync();
                return;
            case "com.miui.mishare.action.NOTIFICATION_PROGRESS_DELETE":
                // When the progress notification is removed, a receive UI stops showing progress;
                // without one, the send presenter dismisses its notification.
                if (receiveUi != null) {
                    receiveUi.disableProgressNotification();
                } else {
                    if (isNotSendSide()) {
                        return;
                    }
                    devicePresenter.dismissNotification();
                }
                return;
            case "com.miui.mishare.action.NOTIFICATION_RECEIVE_CLICK":
                // Restores the receive progress notification that NOTIFICATION_PROGRESS_DELETE
                // switched off.
                if (receiveUi != null) {
                    receiveUi.resetNotification();
                    receiveUi.enableProgressNotification();
                }
                return;
            case "com.miui.mishare.action.RECEIVE_TASK":
                // RECEIVE_TASK and REFUSE_TASK set the suspended flag directly on the calling
                // thread instead of posting to the task thread.
                local.setReceiverSuspended(true);
                return;
            case "com.miui.mishare.action.NOTIFICATION_CANCEL_CLICK":
                continueReceiveAsync();
                return;
            case "com.miui.mishare.action.REFUSE_TASK":
                MiShareLogger.debug("OneHopTask", "onNotificationViewClick | task refuse");
                local.setReceiverSuspended(false);
                return;
        }
    }

    @Override
    public void onTaskComplete(ShareTask task) {
        // onSessionStopped calls this before nulling session. It removes the task and releases the
        // block window that bindUi requested.
        super.onTaskComplete(task);
        TaskManager.getInstance().removeTask(this.currentTaskId());
        MiShareLogger.info("OneHopTask", "onTaskComplete");
        OneHopShareManager.getInstance(this.getContext()).releaseBlockWindow();
    }

    @Override
    public void onLimitExceeded() {
        super.onLimitExceeded();
        MiShareLogger.debug("OneHopTask", "onTaskOutOfLimit");
        // Reports code 6 with the same toast used for busy.
        finishWithError(6);
        ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.file_transferring, 0);
    }

    @Override
    public boolean isStartable() {
        int errType;
        MiShareLogger.info("OneHopTask", "onTaskPreHandle");
        // Example: a network check of 0 while a transfer is in the foreground or connected gives
        // code 6 and a toast. Failing that, a compatible device gives 128. A non-zero network code
        // goes to finishWithError with no toast from this method.
        errType = checkNetwork();
        if (errType == 0) {
            if (GlobalStatusManager.getInstance().isForeground()
                    || GlobalStatusManager.getInstance().isConnected()) {
                StatTracker.trackEvent("互传正在传输", "send");
                ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.file_transferring, 0);
                errType = 6;
            } else if (GlobalStatusManager.isCompatibleDevice()) {
                StatTracker.trackEvent("正在使用投屏", "send");
                ToastUtil.showToastById(MiShareApplication.getInstance(), R.string.error_ap_or_screen_already_hosting, 0);
                errType = 128;
            }
        }
        if (errType != 0) {
            MiShareLogger.debug("OneHopTask", "onTaskPreHandle| check fail, errCode:" + errType);
            finishWithError(errType);
            return false;
        }
        return super.isStartable();
    }

    @Override
    public void onTimeout() {
        MiShareLogger.debug("OneHopTask", "onTimeOut ");
        OneHopSenderAndReceiver local = this.session;
        // With no session there is nothing to cancel; otherwise the session picks its cancel from
        // its own state.
        if (local == null) {
            return;
        }
        local.cancelByState();
    }

    public String currentTaskId() {
        // Returns task.getTaskId, not the uuid stored as the title.
        return this.taskParam.getTaskId();
    }

    /**
     * A session of this task reported an error: handled like a released connection with that
     * code.
     */
    @Override
    public void onSessionError(int errorCode) {
        onConnectReleased(errorCode);
    }

    @Override
    public void onConnectReleased(int errorCode) {
        MiShareLogger.info("OneHopTask", "onFailed:" + errorCode);
        // After a remote cancel, the send presenter and the result report are skipped, but the
        // receive UI and the activity callback still hear of it.
        if (!isNotSendSide() && !cancelledByRemote) {
            this.devicePresenter.onFailed(this.currentTaskId(), errorCode);
        }
        if (!cancelledByRemote) {
            notifySendResult(1);
        }
        if (this.receiveUi != null) {
            // -2009 and -2008 reach the receive UI as cancellations, and any other code as a
            // failure; receiveUi is kept afterwards.
            if (errorCode == -2009 || errorCode == -2008) {
                this.receiveUi.onFileReceiveCanceled(errorCode);
            } else {
                this.receiveUi.onFailed(errorCode);
            }
        }
        SendCallback callback = this.activityCallback;
        if (callback != null) {
            callback.onConnectReleased(errorCode);
        }
    }

    @Override
    protected boolean isSelfScheduling() {
        return true;
    }

    @Override
    public void onPeerAck(String taskId, int sessionId, int error) {
        MiShareLogger.info("OneHopTask", "onSendFailed, sessionId: " + sessionId + " error: " + error);
        // Ignored after a remote cancel. Otherwise it reports result 1, sets status 2 and removes
        // the task.
        if (cancelledByRemote) {
            MiShareLogger.info("OneHopTask", "onSendFailed ignored, send already canceled by remote");
            return;
        }
        SendEventListener listener = this.activityCallback;
        if (listener != null) {
            listener.onPeerAck(taskId, sessionId, error);
        }
        if (!isNotSendSide()) {
            this.devicePresenter.onPeerAck(this.currentTaskId(), sessionId, error);
        }
        notifySendResult(1);
        taskParam.task.getStatus().status = 2;
        TaskManager.getInstance().removeTask(this.currentTaskId());
    }

    @Override
    public void onPeerError(String taskId, int sessionId) {
        MiShareLogger.debug("OneHopTask", "onSendComplete");
        SendEventListener listener = this.activityCallback;
        if (listener != null) {
            listener.onPeerError(taskId, sessionId);
        }
        if (!isNotSendSide()) {
            this.devicePresenter.onPeerError(taskId, sessionId);
        }
        notifySendResult(0);
        taskParam.task.getStatus().status = 2;
        TaskManager.getInstance().removeTask(this.currentTaskId());
    }

    @Override
    public void onSendStart(int sessionId) {
        // Each send start renews the watchdog with 30000.
        feedWatchDog(30000);
        MiShareLogger.debug("OneHopTask", "onSendHandshake");
        SendEventListener listener = this.activityCallback;
        if (listener != null) {
            listener.onSendStart(sessionId);
        }

        MiShareLogger.debug("OneHopTask", "noSendUi" + isNotSendSide());
        if (!isNotSendSide()) {
            this.devicePresenter.onSendStart(sessionId);
        }
    }

    @Override
    public void onSendProgress(int sessionId, int progress) {
        MiShareLogger.info("OneHopTask", "onSendVerified:" + progress);
        SendEventListener listener = this.activityCallback;
        if (listener != null) {
            listener.onSendProgress(sessionId, progress);
        }
    }

    @Override
    public void onDefault() {
        // Dismisses the send notification and the receive UI without nulling receiveUi.
        if (!isNotSendSide()) {
            this.devicePresenter.dismissNotification();
        }
        if (receiveUi != null) {
            this.receiveUi.onDismiss();
        }
        SendCallback callback = activityCallback;
        if (callback != null) {
            callback.onDefault();
        }
    }

    @Override
    public void onSessionStopped() {
        MiShareLogger.info("OneHopTask", "onConnectionClosed");
        // onTaskComplete runs first so the task is removed and the block window released while
        // the session still exists. Nulling session afterwards turns later runOnSession calls into
        // no-ops.
        onTaskComplete(this);
        this.session = null;
        if (sendDialog != null) {
            sendDialog.dismiss();
            sendDialog = null;
        }
        if (receiveDialog != null) {
            receiveDialog.dismiss();
            receiveDialog = null;
        }
        shader.dismiss();
        if (activityCallback != null) {
            activityCallback.onSessionStopped();
            activityCallback = null;
        }
        OneHopShareManager.getInstance(getContext()).notifyAllChannelDisconnected();
    }

    /**
     * Handshake from the peer; it is dropped unless the session exists and already has a device.
     */
    @Override
    public void onFilesReceived(int requestId, List fileInfos, long totalSize, List thumbInfos, TapRecvData data, boolean addToLogger) {
        boolean isRelativeScene;
        Bitmap thumbnail;
        MiShareLogger.debug("OneHopTask", "onHandshake----------");
        feedWatchDog(30000);

        OneHopSenderAndReceiver local = this.session;
        if (local == null || local.getDevice() == null) {
            MiShareLogger.error("OneHopTask", "onHandshake|illegal handshake");
            return;
        }
        this.shader.markReady();
        TapSession cb = this.activityCallback;
        boolean tapActive = cb != null && cb.isActive();
        // When neither a receive UI nor an active tap UI would show the handshake, tap receiving
        // stops and a tap-mode receive UI is created and told of the connection first.
        if (this.receiveUi == null && !tapActive) {
            OneHopInteraction.getInstance().stopTapReceive();
            createReceiveUi(true);
            this.receiveUi.onConnected(local.getDevice(), local.isAdvanceChannel());
        }
        // If either list is empty, the thumbnail is built from data alone, with an empty name and
        // no ThumbInfo.
        if (thumbInfos.isEmpty() || fileInfos.isEmpty()) {
            thumbnail = ThumbnailUtil.getOneHopThumbnail(this.context3, "", null, data);
        } else {
            String name = ((FileInfo) fileInfos.get(0)).name;
            ThumbInfo thumb = (ThumbInfo) thumbInfos.get(0);
            thumbnail = ThumbnailUtil.getOneHopThumbnail(this.context3, name, thumb, data);
        }
        ComponentName topComponent = this.taskParam.getTopComponent();
        // Example: a top package equal to the sending package gives true, the Wi-Fi settings
        // activity on top gives true, and a null top component or null data gives false.
        if (topComponent != null && data != null && (topComponent.getPackageName().equals(data.getPackageName()) || topComponent.getClassName().equals("com.android.settings.Settings$WifiSettingsActivity"))) {
            isRelativeScene = true;
        } else {
            isRelativeScene = false;
        }
        if (topComponent != null && data != null) {
            MiShareLogger.debug("OneHopTask", "topComponentName: " + topComponent.getPackageName() + "PkgName: " + data.getPackageName());
        }
        if (this.receiveUi != null) {
            this.receiveUi.onHandshake(fileInfos, totalSize, thumbnail, data, isRelativeScene);
        }
        if (this.activityCallback != null) {
            MiShareLogger.debug("OneHopTask", "mActivityUiCallback != null");
            this.activityCallback.onFilesReceived(requestId, fileInfos, totalSize, thumbInfos, data, isRelativeScene);
        }
        // Status 0 is set after every accepted handshake.
        this.taskParam.task.getStatus().status = 0;
    }

    @Override
    public void onBackgroundWait() {
        MiShareLogger.info("OneHopTask", "onBackgroundWait");
        ReceiveEventListener listenerTwo = this.activityCallback;
        if (listenerTwo != null) {
            listenerTwo.onBackgroundWait();
        }
    }

    @Override
    public void onConnected(RemoteDevice remoteDevice, boolean isAdvanceChannel) {
        MiShareLogger.debug("OneHopTask", "onConnected isAdvanceChannel" + isAdvanceChannel);

        SendReceiveSession local = this.session;
        // A connect that arrives after the session finished is ignored.
        if (local != null && local.isFinished()) {
            MiShareLogger.debug("OneHopTask", "already finished");
            return;
        }
        LyraShareReceiveUI ui = this.receiveUi;
        if (ui != null) {
            ui.onConnected(remoteDevice, isAdvanceChannel);
        }
        TaskManager.getInstance().updateDevice(this.taskParam.getConfig(), remoteDevice);
        OneHopShareManager.getInstance(getContext()).onChannelCreated(remoteDevice);
        // Stored so getDeviceId, getDeviceType and isAdvanceChannel see the connected device.
        this.taskParam.setDevice(remoteDevice);
        boolean isHyper = DeviceUtil.isHyperConnectType(remoteDevice);
        // Example: a hyper-connect device over a non-advance channel gives 78000; the same device
        // over an advance channel, or a device of any other type, gives 30000.
        int feedTime = isHyper && !isAdvanceChannel ? 78000 : 30000;
        feedWatchDog(feedTime);
        onTaskRunning(this);
        // The callbacks, the delayed sendBackgroundWait and the send scheduling run only once the
        // channel is ready.
        if (this.isSessionReady()) {
            if (this.activityCallback != null) {
                this.activityCallback.onConnected(remoteDevice, isAdvanceChannel);
            }
            handler.postDelayed(() -> forwardToSession(), 1000L);
            if (!this.isNotSendSide()) {
                this.devicePresenter.onConnected(remoteDevice, isAdvanceChannel);
            }
            this.schedulePreparingTimeout();
        }
    }

    @Override
    public void onSendThumbsReady(boolean hasData, boolean notifyEnabled, List thumbs) {
        // Only the first call gets through; the flag stays cleared even when no callback is bound.
        if (!thumbsPending ) {
            return;
        }
        thumbsPending = false;
        if (activityCallback != null) {
            // finishThumbsReady runs on the main thread.
            runOnMainThread(() -> finishThumbsReady(hasData, notifyEnabled, thumbs));
        } else {
            MiShareLogger.info("OneHopTask", " onSendThumbsReady| callback not ready");
        }
    }

    @Override
    public void onSessionChanged(int receiveLeft, int sendSessionCount) {
        // Forwarded only to the activity callback.
        SessionEventListener listenerTwo = this.activityCallback;
        if (listenerTwo != null) {
            listenerTwo.onSessionChanged(receiveLeft, sendSessionCount);
        }
    }

    @Override
    public void onFilesPrepared(int requestId, List thumbInfos, List fileInfos, long totalSize, TapSendData data) {
        MiShareLogger.info("OneHopTask", "onFileProcessSuccess");
        ShareTaskState shareTaskState = this.taskParam.task;
        MiShareLogger.info("OneHopTask", "-->onFileProcessSuccess, mSendTaskParam=" + taskParam + ", taskInner=" + shareTaskState);
        shareTaskState.setFileList(fileInfos);
        // Here the ThumbInfo entries come before the FileInfo entries, the reverse of
        // onReceiveHandshake. The thumbnail is updated even when the send was already cancelled by
        // the remote.
        if (!fileInfos.isEmpty() && !thumbInfos.isEmpty()) {
            shareTaskState.updateThumbnail(
                    context3,
                    ((FileInfo) fileInfos.get(0)).name,
                    (ThumbInfo) thumbInfos.get(0),
                    data);
        }
        if (cancelledByRemote) {
            MiShareLogger.info("OneHopTask", "onFileProcessSuccess ignored, send already canceled by remote");
            return;
        }
        SendEventListener listener = this.activityCallback;
        if (listener != null) {
            listener.onFilesPrepared(requestId, thumbInfos, fileInfos, totalSize, data);
        }
        if (!this.isNotSendSide()) {
            this.devicePresenter.onFilesPrepared(requestId, thumbInfos, fileInfos, totalSize, data);
        }
        // Marked even when the send UI was skipped because no presenter exists;
        // schedulePreparingTimeout then checks the remaining conditions.
        this.fileProcessed = true;
        this.schedulePreparingTimeout();
    }

    @Override
    public void onReceiveInfo(int sessionId, String path, String mimeType, int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred) {
        // Each progress event renews the watchdog with its default amount.
        feedWatchDog();
        LyraShareReceiveUI ui = this.receiveUi;
        if (ui != null) {
            ui.onReceiveProgress(path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred);
        }
        ReceiveEventListener listener = this.activityCallback;
        if (listener != null) {
            listener.onReceiveInfo(sessionId, path, mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred);
        }
    }

    @Override
    public void onPeerStatus(String taskId, int sessionId, int reason) {
        // Message 1 is removed first, on both branches.
        clearPreparingTimeout();
        MiShareLogger.info("OneHopTask", "onSendCanceled, sessionId: " + sessionId + " reason: " + reason);
        if (reason == -2013) {
            MiShareLogger.info("OneHopTask", "onSendCanceled by remote send, silent cancel send notification");
            // In this branch the activity callback and presenter status are skipped and the task
            // is not removed here.
            cancelledByRemote = true;
            if (!isNotSendSide()) {
                devicePresenter.cancelSendNotification();
            }
            notifyFinished();
            return;
        }
        SendEventListener listenerCb = this.activityCallback;
        if (listenerCb != null) {
            listenerCb.onPeerStatus(taskId, sessionId, reason);
        }
        if (!this.isNotSendSide()) {
            this.devicePresenter.onPeerStatus(taskId, sessionId, reason);
        }
        this.notifyFinished();
        // The task is removed here only when the session is already gone. Otherwise removal
        // happens through onSessionStopped and onTaskComplete.
        if (this.session == null) {
            this.taskParam.task.getStatus().status = 3;
            TaskManager.getInstance().removeTask(this.currentTaskId());
        }
    }

    @Override
    public void onPeerProgress(String taskId, int sessionId, long current, long total) {
        // Each progress event renews the watchdog and sets status 1.
        feedWatchDog();
        SendEventListener cb = this.activityCallback;
        if (cb != null) {
            cb.onPeerProgress(taskId, sessionId, current, total);
        }
        this.taskParam.task.getStatus().status = 1;
        if (!this.isNotSendSide()) {
            this.devicePresenter.onPeerProgress(taskId, sessionId, current, total);
        }
    }

    @Override
    public void onConnecting(String sessionId, RemoteDevice remoteDevice) {
        // Only the send side shows connecting progress.
        if (!this.isNotSendSide()) {
            this.devicePresenter.onConnecting(sessionId, remoteDevice);
        }
    }

    @Override
    public void onDataReceived(int sessionId, TapRecvData data) {
        ReceiveEventListener listener = this.activityCallback;
        if (listener != null) {
            listener.onDataReceived(sessionId, data);
        }
        LyraShareReceiveUI ui = this.receiveUi;
        if (ui != null) {
            // The receive UI shows completion and is dropped so later events skip it.
            ui.onFileReceiveComplete();
            this.receiveUi = null;
        }
    }

    /**
     * Keeps the file list apart from the null payload. Its prepare replaces ListSendTask's version
     * without calling it, so applyPreview and preview thumbnails are skipped and thumbnails come
     * from the file list only.
     */
    public static class FileListSendTask extends ListSendTask {
        private final List files;

        /**
         * The data is null on purpose. whenDataReady holds the session start until setData
         * supplies a non-null value, and onSendThumbsReady sees hasData as false.
         */
        public FileListSendTask(List list, TapSendData tapData) {
            super(null, tapData);
            this.files = list;
        }

        @Override
        protected void prepare(Context ctx) {
            this.thumbs = ThumbnailUtil.getOneHopFileThumbnails(ctx, this.files, 3);
        }
    }

    /**
     * Tries thumbnails from the tap data first, then falls back to file thumbnails of the list
     * payload when none were made.
     */
    public static class ListSendTask extends TapSendTask {
        public ListSendTask(List list, TapSendData tapData) {
            super(list, tapData);
        }

        @Override
        protected void prepare(Context ctx) {
            // The base class may leave thumbs null, for example when there are no previews, no uri
            // and no display icon with a sender.
            super.prepare(ctx);
            if (this.thumbs == null) {
                this.thumbs = ThumbnailUtil.getOneHopFileThumbnails(ctx, (List) this.getData(), 3);
            }
        }
    }

    /**
     * Sends a text payload by writing it to a new text file, whose uri is used for the thumbnail.
     */
    public static class PathSendTask extends TapSendTask {
        private final Uri uri;

        public PathSendTask(String text, TapSendData tapData) {
            super(text, tapData);
            // The text is copied into the tap data, and the file is created here, even if prepare
            // never runs.
            tapData.setText(text);
            this.uri = Uri.fromFile(FileUtils.createTextFile());
        }

        public Uri getUri() {
            return this.uri;
        }

        @Override
        protected void prepare(Context ctx) {
            super.prepare(ctx);
            File file = new File(this.uri.getPath());
            // A file thumbnail is made only when the write succeeds and the tap data gave no
            // thumbnail.
            if (FileUtils.writeStringToFile(file, (String) this.getData()) && this.thumbs == null) {
                this.thumbs = ThumbnailUtil.getOneHopFileThumbnails(ctx, Collections.singletonList(this.uri), 3);
            }
        }
    }

    /**
     * Holds the tap data alongside the payload. The constructor's setData runs before any callback
     * is waiting, so nothing is posted from it.
     */
    public abstract static class TapSendTask extends PendingSend {
        protected TapSendData sendData;

        public TapSendTask(Object payload, TapSendData tapData) {
            this.setData(payload);
            this.sendData = tapData;
        }

        public TapSendData getSendData() {
            return this.sendData;
        }

        private void applyPreview(Object data, TapSendData tapData) {
            // For the two Wi-Fi packages, the sender becomes the ssid field of the payload parsed
            // as JSON. A missing key gives an empty string, and invalid JSON leaves the sender
            // unchanged.
            if ("com.android.settings.wifi.list".equals(tapData.getPackageName()) || "com.android.settings.wifi.dialog".equals(tapData.getPackageName())) {
                tapData.setIcon(ResourceDrawables.getDrawable(MiShareApplication.getInstance(), R.drawable.ic_wifi_app));
                tapData.setOverrideIcon(ResourceDrawables.getDrawable(MiShareApplication.getInstance(), R.drawable.ic_wifi));

                try {
                    tapData.setSender(new JSONObject((String) data).optString("ssid"));
                } catch (JSONException e) {
                    MiShareLogger.debugWithThrowable("OneHopTask", "sendByString| json exception", e);
                }
            } else if ("com.android.contacts".equals(tapData.getPackageName())) {
                Uri contactUri = tapData.getUri();
                ArrayList arrayList = tapData.getPreviews();
                // The first preview's uri takes the place of the tap data's own uri.
                if (!arrayList.isEmpty()) {
                    contactUri = ((TapPreviewBean) arrayList.get(0)).getUri();
                }

                tapData.setIcon(ResourceDrawables.getDrawable(MiShareApplication.getInstance(), R.drawable.ic_contact));
                if (contactUri != null) {
                    tapData.setOverrideIcon(
                            new BitmapDrawable(
                                    MiShareApplication.getInstance().getResources(),
                                    ThumbnailUtil.getThumbnail(
                                            MiShareApplication.getInstance(),
                                            Collections.singletonList(contactUri),
                                            false)));
                    // The uri is cleared after the contact thumbnail is made, so the uri test in
                    // prepare no longer sees it.
                    tapData.setUri(null);
                } else {
                    tapData.setOverrideIcon(ResourceDrawables.getDrawable(MiShareApplication.getInstance(), R.drawable.ic_contact_png));
                }
            }

        }

        @Override
        protected void prepare(Context context) {
            Object data = this.getData();
            applyPreview(data, this.sendData);

            MiShareLogger.info("OneHopTask", "prepare: " + this.sendData);
            List createdThumbs;
            // Three cases: previews give thumbnails from the tap data; otherwise a uri, or a
            // display icon with a non-empty sender or sender name, gives one thumbnail; otherwise
            // thumbs keeps its value. Example: no previews, a null uri and an icon with both names
            // empty return early.
            if (!this.sendData.getPreviews().isEmpty()) {
                createdThumbs = ThumbnailUtil.createThumbsFromTapData(context, this.sendData);
            } else if (this.sendData.getUri() != null || (this.sendData.getDisplayIcon() != null && (!TextUtils.isEmpty(this.sendData.getSender()) || !TextUtils.isEmpty(this.sendData.getSenderName())))) {
                createdThumbs = Collections.singletonList(
                        ThumbnailUtil.createTapShareThumb(
                                context,
                                this.sendData.getUri(),
                                this.sendData.getDisplayIcon(),
                                this.sendData.getSender(),
                                this.sendData.getSenderName(),
                                this.sendData.getPackageName()));
            } else {
                return;
            }

            this.thumbs = createdThumbs;
        }
    }

    /**
     * Holds a payload, its thumbnails and at most one callback waiting for the payload.
     */
    public static abstract class PendingSend {
        private Object data;
        protected List thumbs;
        private Runnable dataReadyCallback;

        public Object getData() {
            return this.data;
        }

        public List getThumbs() {
            return this.thumbs;
        }

        protected abstract void prepare(Context context);

        /**
         * Runs the callback at once on the caller's thread if data is already set. Otherwise the
         * callback is stored, replacing any earlier one.
         */
        public void whenDataReady(Runnable callback) {
            if (this.data != null) {
                callback.run();
            } else {
                MiShareLogger.info("OneHopTask", "prepare| waiting data ready");
                this.dataReadyCallback = callback;
            }
        }

        /**
         * A non-null payload posts the waiting callback to the task thread. A null payload clears
         * the waiting callback without running it, so the session start it held never happens.
         */
        public void setData(Object payload) {
            this.data = payload;
            if (this.dataReadyCallback != null) {
                if (payload != null) {
                    NfcShareTaskManager.getInstance().runOnTaskThread(this.dataReadyCallback);
                }

                this.dataReadyCallback = null;
            }
        }
    }

    /**
     * Collects the values for one TaskParam and builds the task from them.
     */
    public static class OneHopTaskBuilder {
        private String serviceName;
        private final Context context;
        private boolean fileMode;
        private boolean silentMode;
        private boolean compressed;
        private RemoteDevice device;
        private ShareTaskState task;
        private boolean sendSide;

        public OneHopTaskBuilder(Context context) {
            this.context = context;
        }

        public OneHopTaskBuilder setCompressed(boolean compress) {
            this.compressed = compress;
            return this;
        }

        public OneHopTaskBuilder setSilentMode(boolean silent) {
            this.silentMode = silent;
            return this;
        }

        public OneHopTaskBuilder setSendSide(boolean isSendSide) {
            this.sendSide = isSendSide;
            return this;
        }

        public OneHopTaskBuilder setFileMode(boolean isFileMode) {
            this.fileMode = isFileMode;
            return this;
        }

        public OneHopTaskBuilder setDevice(RemoteDevice device) {
            this.device = device;
            return this;
        }

        public OneHopTaskBuilder setServiceName(String name) {
            this.serviceName = name;
            return this;
        }

        public OneHopTaskBuilder setTaskInner(ShareTaskState task) {
            this.task = task;
            return this;
        }

        public OneHopTask build() {
            OneHopTask.TaskParam info = new OneHopTask.TaskParam(
                    serviceName ,task, fileMode, silentMode, sendSide, compressed);
            // The service name goes into the device extras before the device is attached. Without
            // a device, the parameter's device stays null until onConnected sets it.
            if (device != null) {
                device.getExtras().putString("service_name", serviceName);
                info.setDevice(device);
            } else {
                MiShareLogger.debug("OneHopTask", "new OneHopTask device info is null");
            }
            return new OneHopTask(context, info);
        }
    }

    /**
     * Holds the per-task settings and the ShareTaskState that OneHopTask and its session read.
     */
    public static class TaskParam implements TransferInfo {
        private final String serviceName;

        private final ShareTaskState task;

        private final boolean fileMode;

        private final boolean notifyEnabled;

        private final boolean silent;

        private RemoteDevice device;

        private boolean sendSide;

        private ComponentName topComponent;

        public TaskParam(String serviceName,ShareTaskState task,
                         boolean fileMode, boolean notifyEnabled, boolean sendSide, boolean silent) {
            this.serviceName = serviceName;
            this.task = task;
            this.fileMode = fileMode;
            this.notifyEnabled = notifyEnabled;
            this.sendSide = sendSide;
            this.silent = silent;
        }

        @Override
        public RemoteDevice getDevice() {
            return device;
        }

        @Override
        public ShareTaskState getConfig() {
            return task;
        }

        /**
         * Requires a device to be set, as in build or onConnected.
         */
        public String getDeviceId() {
            return device.getDeviceId();
        }

        public int getDeviceType() {
            // Example: a phone gives 1, an Mc-compatible non-phone gives 0, and any other device
            // gives -1.
            return DeviceUtil.isPhoneDevice(device) ? 1 : (DeviceUtil.isMcCompatible(device) ? 0 : -1);
        }

        public String getServiceName() {
            return serviceName;
        }

        @Override
        public String getJobId() {
            // Returns the title, which setTaskId sets to the task's uuid.
            return task.getTitle();
        }

        @Override
        public String getTaskId() {
            return task.getTaskId();
        }

        public ComponentName getTopComponent() {
            return topComponent;
        }

        public int getChannelType() {
            return task.getSpeedModeType();
        }

        public boolean isAdvanceChannel() {
            // Computed from the current device on each call, so it follows setDevice.
            return DeviceUtil.isHyperConnectType(device);
        }

        public boolean isCompressed() {
            return task.isSupportedFile();
        }

        public boolean isSilent() {
            return silent;
        }

        public boolean isNotifyEnabled() {
            return notifyEnabled;
        }

        public boolean isFileMode() {
            return fileMode;
        }

        public boolean isSendSide() {
            return sendSide;
        }

        public void setTaskId(String taskId) {
            this.task.setTitle(taskId);
        }

        public TaskParam setDevice(RemoteDevice remoteDevice) {
            this.device = remoteDevice;
            return this;
        }

        public void setSendMode(boolean isSendSide) {
            this.sendSide = isSendSide;
            // Also sets the status flag on the task state, which the constructor does not.
            task.setStatusFlag(isSendSide);
        }

        public void setTopComponent(ComponentName topComponentName) {
            MiShareLogger.debug("OneHopTask", "topComponentName: " + (topComponentName == null ? " is null" : topComponentName.toString()));
            this.topComponent = topComponentName;
        }
    }
}
