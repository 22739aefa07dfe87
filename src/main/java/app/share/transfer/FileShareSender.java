/*
 * Drives the sending side of a file share. It opens a connection to the remote device, feeds
 * received protocol messages to a LyraFileSender, and turns that sender's callbacks into
 * SendListener notifications and session state. startSendingFiles connects and starts file
 * processing. onFilesReady queues the first handshake on the primary queue, which runs once
 * onConnected resumes it; an accepted request queues the send on the secondary queue, which is
 * resumed only when an advance connection arrives. Terminal paths call finish, and doRelease tears
 * down the connection and both queues, either at once or after the peer's cancel or completion
 * response.
 */
package app.share.transfer;

import android.os.BaseBundle;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.message.proto.FileSendCancelOuterClass;
import com.miui.mishare.message.proto.FileSendCancelResponseOuterClass;
import com.miui.mishare.message.proto.FileSendCompleteResponseOuterClass;
import com.miui.mishare.tap.TapSendData;
import com.xiaomi.continuity.channel.Packet;

import app.connection.ClientDoubleConnection;
import app.connection.LyraShareConnection;
import app.onehop2.MessageManager;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import stats.StatTracker;

import mishare.transfer2.SendReceiveSession;

import nfc.task.ShareTask;

import app.task.ShareTaskState;

import channel.Connection2;
import channel.ConnectionBuilder;
import transport.PacketListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

class FileShareSender extends SendReceiveSession<SendListener> implements LyraFileSender.SenderCallback {
    private final LyraFileSender protocolSession;
    private final SendQueuePair sendQueues;
    private final SendTask.SendParams params;
    /**
     * Counter behind nextSequence; it starts at 0, so the first id handed out is 1.
     */
    private int sequence;
    private final PacketListener packetListener;
    
    public FileShareSender(ShareTask task, SendTask.SendParams params) {
        super(task, createTransport(task, DeviceUtil.isHyperConnectDevice(params.getDevice())));
        this.sequence = 0;
        this.sendQueues = new SendQueuePair();
        // Registered on each connection in onConnected; it routes packets back to onPacketReceived
        // of this instance.
        this.packetListener = p -> onPacket(this, (Packet) p);
        // The protocol session gets one sequence id and its own single-thread executor, and
        // reports back to this sender through its callbacks.
        this.protocolSession = new LyraFileSender(getContext(), params, nextSequence(), Executors.newSingleThreadExecutor(), this);
        this.params = params;
    }
    
    /**
     * Queues onSessionReady on the protocol session, then starts sendFiles; the last argument is
     * true only when the source name is miNfcShare.
     */
    private void initSession() {
        protocolSession.postTask(() -> this.onSessionReady());
        protocolSession.sendFiles(this.params.getFiles(), Collections.emptyList(), this.params.getTapData(), "miNfcShare".equals(this.params.getSourceName()));
    }
    
    public static void onPacket(FileShareSender sender, Packet message) {
        sender.onPacketReceived(message);
    }
    
    /**
     * Synchronized so concurrent callers never get the same number.
     */
    private synchronized int nextSequence() {
        this.sequence++;
        return this.sequence;
    }
    
    /**
     * Hyper-connect devices get a ClientDoubleConnection, which isSecureChannel and onAccepted
     * later require for the advance connect; all other devices get a LyraShareConnection.
     */
    private static ConnectionBuilder createTransport(ShareTask task, boolean hyperConnect) {
        return hyperConnect ? new ClientDoubleConnection(task, new MessageManager(true, false)) : new LyraShareConnection(task);
    }
    
    private void dispatchMessage(MessageLite message) {
        protocolSession.handleResponse(message);
    }
    
    /**
     * When the pending request is ready for this mode, it is sent with the flag inverted and
     * onComplete passed along; handshake success is announced only in the useTcp case. When it is
     * not ready, onComplete runs immediately. So startSendAfterAccept either sends the pending
     * request with startSend as its completion, or starts the send directly.
     */
    private void handshake(boolean useTcp, Runnable onComplete) {
        MiShareLogger.info("LyraShareSender", "handshake:" + useTcp);
        if (protocolSession.isRequestReady(useTcp)) {
            if (useTcp) {
                notifyListeners(SendListener::onHandshakeSuccess);
            }
            protocolSession.sendPendingRequest(!useTcp, onComplete);
        } else if (onComplete != null) {
            onComplete.run();
        }
    }
    
    private static void notifyError(SendListener listener) {
        listener.onConnectReleased(-2008);
    }
    
    private void onPacketReceived(Packet packet) {
        MiShareLogger.debug("LyraShareSender", "onReceived message " + packet.toString());
        // Only type 1 packets carry protocol messages; they are decoded and dispatched.
        if (packet.getPacketType() == 1) {
            onMessageReceived(packet.asBytes());
        }
    }
    
    private static void notifyConnected(RemoteDevice remoteDevice, Connection2 transfer, SendListener listener) {
        listener.onConnected(remoteDevice, transfer.isAdvance());
    }
    
    private static void notifyFiles(List<?> files, SendListener listener) {
        listener.onFilesProcessed(files);
    }
    
    /**
     * Runs from the primary queue after onFilesReady, taking the useTcp path with no completion.
     */
    private void onHandshakeDone() {
        handshake(true, null);
    }
    
    private static void notifyCancelRequested(SendListener listener) {
        listener.onConnectReleased(-2009);
    }
    
    private static void notifyProgress(long sentBytes, long totalBytes, SendListener listener) {
        listener.onSendProgressed(sentBytes, totalBytes);
    }
    
    /**
     * Runs from the secondary queue after the peer accepts.
     */
    private void startSendAfterAccept() {
        handshake(false, protocolSession::startSend);
    }
    
    private static void notifyRejected(SendListener listener) {
        listener.onConnectReleased(-2006);
    }
    
    /**
     * Prepares the thumbnail only when the params carry a task state.
     */
    private void onSessionReady() {
        ShareTaskState taskState = this.params.getConfig();
        if (taskState != null) {
            taskState.prepareThumbnail(getContext(), this.params.getTapData());
        }
    }
    
    public void startSendingFiles() {
        // Returns early once cancel or failure has already finished the task.
        if (isFinished()) {
            MiShareLogger.info("LyraShareSender", "task already finished, ignore");
            return;
        }
        MiShareLogger.info("LyraShareSender", "start send files");
        RemoteDevice device = this.params.getDevice();
        MiShareLogger.debug("LyraShareSender", "device is pc: " + DeviceUtil.isPcManagerDevice(device));
        // The extras are written before connect, so the connection carries the source name and,
        // under transfer_mode, the file count.
        BaseBundle extras = device.getExtras();
        extras.putString("service_name", params.getSourceName());
        extras.putInt("transfer_mode", params.getFileCount());
        connect(device);
        initSession();
    }
    
    /**
     * True only for the hyper-connect transport chosen in createTransport.
     */
    protected boolean isSecureChannel() {
        return connector instanceof ClientDoubleConnection;
    }
    
    @Override
    protected void onConnectFailed(int code) {
        super.onConnectFailed(code);
        finish();
    }
    
    @Override
    protected void onConnectReleased(int errorCode) {
        MiShareLogger.debug("LyraShareSender", "onConnectReleased: " + errorCode);
        // An unexpected release while the task is still running becomes a failure with a stat
        // report; after finish, it only releases.
        if (!isFinished()) {
            StatTracker.report("p2p\u901a\u9053\u5f02\u5e38\u91ca\u653e : " + errorCode, "send");
            onFailed(errorCode);
        } else {
            doRelease();
        }
    }
    
    @Override // mishare.transfer2.SendReceiveSession
    protected void onConnected(Connection2 transfer, RemoteDevice remoteDevice) {
        // A connection that arrives after finish is not bound or announced.
        if (isFinished()) return;
        transfer.addPacketListener(this.packetListener);
        protocolSession.bindTransfer(transfer, remoteDevice);
        notifyListeners(listener -> notifyConnected(remoteDevice, transfer, listener));
        // An advance connection also resumes the secondary queue, releasing any send queued in
        // onAccepted. A plain connection resumes only the primary queue, releasing the handshake
        // queued by onFilesReady.
        if (transfer.isAdvance()) {
            sendQueues.resumePrimary();
            sendQueues.resumeSecondary();
        } else {
            sendQueues.resumePrimary();
        }
    }
    
    @Override
    public void onFailed(int errorCode) {
        super.onFailed(errorCode);
        finish();
    }
    
    @Override
    public void doRelease() {
        // Queues are cleared before the base release, so tasks still waiting in them are dropped.
        sendQueues.clearAll();
        super.doRelease();
    }
    
    @Override
    public void onError(int errorCode, boolean critical) {
        // The critical flag is not used; every error is treated as a failure.
        onFailed(errorCode);
    }
    
    @Override
    public void onAccepted(boolean accepted) {
        MiShareLogger.debug("LyraShareSender", "onSendRequestResponse:" + accepted);
        if (accepted) {
            // A ready secondary queue means the advance connection is up, so sending starts at
            // once. Otherwise only a secure channel can request the advance connect, which queues
            // the send until onConnected resumes the queue; any other transport fails with -1001.
            if (!sendQueues.hasPendingSecondary()) {
                if (isSecureChannel()) {
                    ((ClientDoubleConnection) connector).tryAdvanceConnect();
                    sendQueues.enqueueSecondary(() -> this.startSendAfterAccept());
                } else {
                    MiShareLogger.warn("LyraShareSender", "handleRequestResponse| illegal connection");
                    onFailed(-1001);
                    return;
                }
            } else {
                protocolSession.startSend();
            }
        } else {
            // On rejection the task is finished first, then listeners get -2006, then the session
            // is released.
            finish();
            notifyListeners(listener -> notifyRejected(listener));
            doRelease();
        }
    }
    
    @Override
    public void onSendFinished(int code) {
        finish();
        notifyListeners(SendListener::onSendComplete);
    }
    
    @Override
    public void onFilesReady(List thumbs, List fileInfos, long totalSize, TapSendData tapData) {
        MiShareLogger.info("LyraShareSender", "onFileProcessSuccess.");
        notifyListeners(listener -> notifyFiles(fileInfos, listener));
        sendQueues.enqueuePrimary(() -> this.onHandshakeDone());
    }
    
    /**
     * Listeners hear -2008 right away. Without a ready channel the session is released now;
     * otherwise the peer is told, and release waits for onCancelSent or onCancelResponse.
     */
    public void cancelSend() {
        MiShareLogger.info("LyraShareSender", "cancel Send");
        finish();
        notifyListeners(listener -> notifyError(listener));
        if (!isChannelReady()) {
            doRelease();
            return;
        }
        protocolSession.cancel();
    }
    
    @Override
    public void onCancelReceived(FileSendCancelOuterClass.FileSendCancel fileSendCancel) {
        MiShareLogger.info("LyraShareSender", "onFileSendCancel");
        finish();
        notifyListeners(listener -> notifyCancelRequested(listener));
    }
    
    @Override
    public void onCancelSent(int code) {
        MiShareLogger.info("LyraShareSender", "onFileSendCancelResponse");
        doRelease();
    }
    
    @Override
    public void onCompleteReceived(FileSendCompleteResponseOuterClass.FileSendCompleteResponse response) {
        // onSendFinished may already have finished and notified, so completion is announced at
        // most once here; release happens either way.
        if (!isFinished()) {
            notifyListeners(SendListener::onSendComplete);
        }
        MiShareLogger.info("LyraShareSender", "request " + response.getRequestId() + " complete ");
        doRelease();
    }
    
    @Override
    public void onSendProgress(long sentBytes, long totalBytes) {
        notifyListeners(listener -> notifyProgress(sentBytes, totalBytes, listener));
    }
    
    @Override
    public void onCancelResponse(FileSendCancelResponseOuterClass.FileSendCancelResponse response) {
        MiShareLogger.info("LyraShareSender", "request " + response.getRequestId() + " canceled ");
        doRelease();
    }
    
    /**
     * A payload that fails to parse reports a stat and fails the send with -2004.
     */
    protected void onMessageReceived(byte[] data) {
        try {
            dispatchMessage(decode(data));
        } catch (InvalidProtocolBufferException e) {
            MiShareLogger.warnWithThrowable("LyraShareSender", "onMessageReceived unexcepted ", e);
            StatTracker.report("\u53d1\u9001\u7aef\u89e3\u6790\u6570\u636e\u5f02\u5e38", "send");
            onFailed(-2004);
        }
    }
}
