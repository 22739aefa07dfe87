/*
 * Drives the sending side of a one-tap transfer: it hands the chosen files to a LyraFileSender,
 * which reports back through the SenderCallback methods here, and forwards each event to
 * SendEventListener instances via notifyListeners. Two inputs can arrive in either order, file
 * preparation (onFilesReady) and the connection (onConnected). Each sets a bit in the shared
 * OneHopSendState, and claimHandshake lets exactly one of them start the handshake once both bits
 * are set. The send request then also waits for a third bit set by onAckReceived. The sender's
 * finished flag keeps cancelSend and onError from notifying listeners a second time.
 */
package app.onehop;

import android.content.Context;

import app.share.transfer.LyraFileSender;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.message.proto.FileSendCancelOuterClass;
import com.miui.mishare.message.proto.FileSendCancelResponseOuterClass;
import com.miui.mishare.message.proto.FileSendCompleteResponseOuterClass;
import com.miui.mishare.tap.TapSendData;

import app.util2.MiShareLogger;

import app.tap.StatusUtils;

import errorcodes.MiShareErrors;

import stats.StatTracker;

import channel.Connection2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

class OneHopSendSession extends AbstractSession<SendEventListener> implements LyraFileSender.SenderCallback {
    private final OneHopTask.TaskParam sessionInfo;
    private final LyraFileSender fileSender;
    private final Context context;
    /**
     * Shared by the connect and file-ready paths; claimHandshake locks this same object, whose
     * flag methods are synchronized on it, so its check-and-set is atomic with the flag reads.
     */
    private final OneHopSendState sendState = new OneHopSendState();
    private OneHopTask.PendingSend sessionParam;
    /**
     * Guarded by sendState's monitor; set once and never reset, so the handshake runs at most once
     * per session.
     */
    private boolean handshakeStarted;

    public OneHopSendSession(Context context, OneHopTask.TaskParam sessionInfo, int requestId, SessionHost host, ExecutorService executor) {
        super(requestId, host);
        this.sessionInfo = sessionInfo;
        this.context = context;
        this.fileSender = new LyraFileSender(context, sessionInfo, requestId, executor, this);
    }

    private String getTaskId() {
        return this.sessionInfo.getTaskId();
    }

    /**
     * Returns true for exactly one caller: the first to find both the files-processed and
     * connected bits set while no handshake has started. E.g. if onConnected runs first, only bit
     * 2 is set, isConnected is false and it returns false; the later onFilesReady sees bits 1 and
     * 2 and wins.
     */
    private boolean claimHandshake() {
        synchronized (sendState) {
            if (handshakeStarted || !sendState.isConnected()) {
                return false;
            }
            handshakeStarted = true;
            return true;
        }
    }

    private void handshake() {
        MiShareLogger.info("OneHopSendSession", "handshake");
        notifyListeners(this::notifySendStart);
        // The request goes out here only if onAckReceived already set bit 4; otherwise
        // onAckReceived sends it when it arrives.
        if (sendState.isReady()) {
            fileSender.sendRequest();
        }
    }

    private void notifyCancel(int reason) {
        sendCancel(reason);
    }

    private void notifySendStart(SendEventListener listener) {
        listener.onSendStart(this.requestId);
    }

    private void sendErrorCode(int status, SendEventListener listener) {
        listener.onPeerStatus(getTaskId(), this.requestId, status);
    }

    private void sendCancelByCode(int code, SendEventListener listener) {
        listener.onPeerAck(this.sessionInfo.getTaskId(), this.requestId, code);
    }

    private void sendCancelRetry(int code, SendEventListener listener) {
        listener.onPeerStatus(this.sessionInfo.getTaskId(), this.requestId, code);
    }

    private void sendCancelFailed(int code, SendEventListener listener) {
        listener.onPeerAck(this.sessionInfo.getTaskId(), this.requestId, code);
    }

    private void sendProcessedFiles(List thumbInfos, List fileInfos, long totalSize, TapSendData sendData, SendEventListener listener) {
        listener.onFilesPrepared(this.requestId, thumbInfos, fileInfos, totalSize, sendData);
    }

    private void sendCompleteNotify(SendEventListener listener) {
        listener.onPeerError(getTaskId(), this.requestId);
    }

    private void sendProgressNotify(long readCount, long length, SendEventListener listener) {
        listener.onPeerProgress(getTaskId(), this.requestId, readCount, length);
    }

    /**
     * True only for a single-path task whose send data is not over size; a null parameter or a
     * list task gives false.
     */
    public boolean canUseBasicChannel() {
        if (sessionParam != null) {
            MiShareLogger.info("OneHopSendSession", "canUseBasicChannel mSessionParam != null");
            if (sessionParam instanceof OneHopTask.PathSendTask) {
                MiShareLogger.info("OneHopSendSession", "canUseBasicChannel tapStringSessionParam");
                return !((OneHopTask.PathSendTask) sessionParam).getSendData().isOverSize();
            }
        }
        return false;
    }

    public void cancelSend(int cancelCode) {
        MiShareLogger.info("OneHopSendSession", "cancel Send reason:" + cancelCode);
        // The finished flag is set before reporting, so a second cancel finds it set and returns,
        // and a later onError skips its listener step.
        if (fileSender.isFinished()) {
            MiShareLogger.info("OneHopSendSession", "cancel Send| already cancel");
            return;
        }
        fileSender.setFinished(true);
        onSessionError(MiShareErrors.mapStatus(cancelCode, false));
        // The cancel itself is sent off the calling thread through the host; listeners have
        // already been told the mapped status.
        this.host.runAsync(() -> notifyCancel(cancelCode));
    }

    public void onRemoteMessage(com.google.protobuf.MessageLite message) {
        fileSender.handleResponse(message);
    }

    public boolean isSending() {
        return fileSender.hasCurrentFile();
    }

    public void onConnected(Connection2 transfer, RemoteDevice device) {
        MiShareLogger.info("OneHopSendSession", "onConnected| ready to send file");
        setSessionHost(transfer);
        fileSender.bindTransfer(transfer, device);
        // The connected bit is set before claiming, so a concurrent onFilesReady can see it and
        // take the handshake instead.
        sendState.markAckReceived();
        if (claimHandshake()) {
            handshake();
        }
    }

    public void setSessionParam(OneHopTask.PendingSend sendTask) {
        MiShareLogger.info("OneHopSendSession", "setSessionParam");
        this.sessionParam = sendTask;
        OneHopTask.TaskParam params = this.sessionInfo;
        RemoteDevice device = params.getDevice();
        String serviceName = params.getServiceName();
        // Service name and channel type are carried on the device's extras; with no device they
        // are not recorded.
        if (device != null) {
            device.getExtras().putString("service_name", serviceName);
            device.getExtras().putInt("transfer_mode", params.getChannelType());
        }
        // Compression is off for both task kinds; a task of any other type is stored but nothing
        // is sent.
        boolean compress = false;

        if (sendTask instanceof OneHopTask.ListSendTask) {
            OneHopTask.ListSendTask listTask = (OneHopTask.ListSendTask) sendTask;
            fileSender.sendFiles((List) listTask.getData(), listTask.getThumbs(), listTask.getSendData(), compress);
        } else if (sendTask instanceof OneHopTask.PathSendTask) {
            OneHopTask.PathSendTask pathTask = (OneHopTask.PathSendTask) sendTask;
            fileSender.sendFiles(Collections.singletonList(pathTask.getUri()), pathTask.getThumbs(), pathTask.getSendData(), compress);
        }
    }

    @Override
    public void onError(int status, boolean force) {
        MiShareLogger.info("OneHopSendSession", "onError|code=" + status + ", shouldRelease=" + force);
        if (!fileSender.isFinished()) {
            Consumer<SendEventListener> listenerConsumer;
            // -2011 also records a statistics event; it and the catch-all branch reach listeners
            // through onPeerAck, while -2010 and -2009 go through onPeerStatus.
            if (status == -2011) {
                StatTracker.trackEvent("一碰传文件传输超时", "send");
                listenerConsumer = (listener) -> sendCancelByCode(status, listener);
            } else if (status == -2010 || status == -2009) {
                listenerConsumer = (listener) -> sendCancelRetry(status, listener);
            } else {
                listenerConsumer = (listener) -> sendCancelFailed(status, listener);
            }
            notifyListeners(listenerConsumer);
            // Marked finished after notifying, so any later onError or cancelSend skips the
            // listener step.
            fileSender.setFinished(true);
        }

        // Runs even when already finished, so a repeated error still ends the session with its own
        // release flag.
        endSession(status, force);
    }

    public void onAckReceived() {
        // Sets bit 4; once bits 1 and 2 are also present (state 7) the request is sent here,
        // otherwise handshake sends it later.
        sendState.markRequestSent();
        if (sendState.isReady()) {
            fileSender.sendRequest();
        }
    }

    @Override
    public void onAccepted(boolean accepted) {
        MiShareLogger.debug("OneHopSendSession", "onSendRequestResponse:" + accepted);
        if (accepted) {
            fileSender.startSend();
        } else {
            // A refusal records status 5 on the shared config, reports -2006 and ends the session
            // without forcing release.
            sessionInfo.getConfig().getStatus().status = 5;
            onSessionError(-2006);
            endSession(-2006, false);
        }
    }

    @Override
    public void onSendFinished(int code) {
        // Only failures end the session here; a zero code leaves the ending to onCompleteReceived.
        if (code != 0) {
            endSession(code, true);
        }
    }

    @Override
    public void onFilesReady(List thumbInfos, List fileInfos, long totalSize, TapSendData sendData) {
        List finalThumbInfos = thumbInfos;
        MiShareLogger.info("OneHopSendSession", "onFileProcessSuccess.");
        // The byte counter is set to the full prepared size at this point.
        sessionInfo.getConfig().getStatus().transferredBytes = totalSize;
        notifyListeners((listener) -> sendProcessedFiles(finalThumbInfos, fileInfos, totalSize, sendData, listener));
        sendState.markFileProcessed();
        if (claimHandshake()) {
            MiShareLogger.info("OneHopSendSession", "already connect");
            handshake();
        }
    }

    @Override
    public void onCancelReceived(FileSendCancelOuterClass.FileSendCancel cancel) {
        // Records status 4 and maps the peer's reason with the remote flag true; the session is
        // not ended in this method.
        sessionInfo.getConfig().getStatus().status = 4;
        int mappedStatus = MiShareErrors.mapStatus(cancel.getCancelReason(), true);
        onSessionError(mappedStatus);
    }

    @Override
    public void onCancelSent(int code) {
        // Release is forced only for a non-zero code.
        endSession(code, code != 0);
    }

    @Override
    public void onCompleteReceived(FileSendCompleteResponseOuterClass.FileSendCompleteResponse event) {
        // Completion reaches listeners through onPeerError before the session ends with code 0.
        notifyListeners(this::sendCompleteNotify);
        endSession(0, false);
    }

    @Override
    protected void onSessionError(int status) {
        notifyListeners((eventListener) -> sendErrorCode(status, eventListener));

    }

    @Override
    public void onSendProgress(long sent, long total) {
        notifyListeners((eventListener) -> sendProgressNotify(sent, total, eventListener));
    }

    @Override
    public void onCancelResponse(FileSendCancelResponseOuterClass.FileSendCancelResponse resp) {
        int status = resp.getCancelReason();
        int sessionErrorCode = MiShareErrors.mapStatus(status, false);
        // The release flag is decided from the raw reason, while the mapped value becomes the end
        // code.
        endSession(sessionErrorCode, StatusUtils.isPendingStatus(status));
    }

    @Override
    protected boolean isFinished() {
        return fileSender.isFinished();
    }
}
