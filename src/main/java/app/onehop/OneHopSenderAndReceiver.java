/*
 * Runs one peer-to-peer link on which this device can both send and receive file sessions. Byte
 * packets are decoded into protocol messages. Handshake, verify and background-wait messages are
 * handled by type; other messages go to the send or receive session whose request id matches. File
 * packets go straight to the active receiver. Outgoing sessions wait in prepareSendList behind
 * sendQueue, which gates both binding them to the connection and starting the next one. The next
 * send starts only after a send-verify exchange succeeds. Cancels, remote cancels and session
 * endings all update receiveLeft and the outgoing session count, and the link is released once
 * these show nothing left to do.
 */
package app.onehop;

import android.util.Log;

import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.message.proto.BackgroundWaitRequestOuterClass;
import com.miui.mishare.message.proto.BasicChannelRequestOuterClass;
import com.miui.mishare.message.proto.FileSendCancelOuterClass;
import com.miui.mishare.message.proto.FileSendCancelResponseOuterClass;
import com.miui.mishare.message.proto.FileSendRequestOuterClass;
import com.miui.mishare.message.proto.SendVerifyRequestOuterClass;
import com.miui.mishare.message.proto.SendVerifyResponseOuterClass;
import com.xiaomi.continuity.channel.Packet;

import channel.Connection2;
import transport.PacketListener;
import app.connection.ConnectionFactory;
import errorcodes.MiShareErrors;
import app.task.TaskManager;
import app.onehop2.MessageManager;
import stats.StatTracker;
import app.tap.StatusUtils;
import nfc.task.ShareTask;
import mishare.transfer2.ProtocolCodec;
import mishare.transfer2.SendReceiveSession;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;
import app.util2.PendingHandler;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Child send and receive sessions are built with this object as their host, and call back into
 * onSessionEnded and runAsync.
 */
public class OneHopSenderAndReceiver extends SendReceiveSession<SessionEventListener> implements SessionHost {

    private static final String TAG = "OneHopSenderAndReceiver";

    /**
     * Runs every runAsync task and is also handed to each OneHopSendSession.
     */
    private final ExecutorService executor;
    /**
     * Send sessions queued by addSendSession. startNextSend always removes index 0, so they start
     * in the order they were added.
     */
    private final CopyOnWriteArrayList<OneHopSendSession> prepareSendList = new CopyOnWriteArrayList<>();
    /**
     * Holds send work passed to runWhenReady. ready() is called in onConnected for an advanced
     * connection, or in handleVerifyOk when the basic channel can be used; doRelease clears it.
     */
    private final PendingHandler sendQueue = new PendingHandler();
    /**
     * Made ready in onConnected. cancelConnect uses its state to decide whether to send a cancel
     * now, release at once, or defer the cancel.
     */
    private final PendingHandler connectQueue = new PendingHandler();
    private final OneHopTask.TaskParam task;
    /**
     * The side that connects (the send side when the task was created); the other side listens.
     */
    private final boolean owner;
    /**
     * Its isAdvanced() decides in handleVerifyOk whether a basic connection may be used directly,
     * and it also gates sendBackgroundWait.
     */
    private final MessageManager config;

    /**
     * Starts as the task's device and is replaced only by a non-null device passed to onConnected.
     */
    private RemoteDevice remoteDevice;
    /**
     * At most one receive session at a time: handleFileSendRequest ignores new requests while this
     * is set; it is cleared in onSessionEnded and doRelease.
     */
    private OneHopReceiveSession receiver;
    /**
     * Receives still expected from the peer. -1 means not yet known, which keeps checkAndComplete
     * and onConnectReleased from treating the link as idle. It is set to 1 on a file send request,
     * to the peer's count on a cancel response, and to 0 on verify success or a remote cancel. It
     * drops by one, never below zero, when a receive ends.
     */
    private int receiveLeft = -1;
    /**
     * The single send session in progress, taken from prepareSendList by startNextSend.
     */
    private OneHopSendSession sender;
    /**
     * Next request id for local send sessions. The owner side starts at 0 and the other side at
     * 1000, so ids from the two ends fall in separate ranges while each creates fewer than 1000
     * sessions.
     */
    private int sessionCounter;
    /**
     * Set once a remote send-verify request is accepted; after that addSendSession drops new
     * sends.
     */
    private volatile boolean remoteCanceled;
    /**
     * True from requestSendVerify until the peer's verify response arrives or the request fails to
     * send.
     */
    private boolean verifyRequested;

    /**
     * One listener instance, attached to each connection in onConnected, that casts the incoming
     * object to Packet and forwards it.
     */
    private final PacketListener packetListener = packet -> dispatchPacket(this, (Packet) packet);

    /**
     * The send side builds an outgoing connection; the receive side builds a session bound to the
     * task's service name. Both are passed to the base constructor before any field here is
     * assigned.
     */
    public OneHopSenderAndReceiver(ShareTask shareTask, OneHopTask.TaskParam taskInfo, MessageManager config,
                                   ExecutorService executorService) {
        super(shareTask, taskInfo.isSendSide()
                ? ConnectionFactory.createConnection(taskInfo.getConfig(), shareTask, config)
                : ConnectionFactory.createSession(taskInfo.getConfig(), shareTask,
                        taskInfo.getServiceName(), config));
        this.task = taskInfo;
        this.owner = taskInfo.isSendSide();
        this.remoteDevice = taskInfo.getDevice();
        // For example, the first id issued is 0 on the owner side and 1000 on the other side.
        sessionCounter = owner ? 0 : 1000;
        this.config = config;
        this.executor = executorService;
    }

    /**
     * Static bridge that packetListener uses to reach the instance method.
     */
    public static void dispatchPacket(OneHopSenderAndReceiver owner, Packet packet) {
        owner.onPacketReceived(packet);
    }

    private void attachListener(Connection2 connection) {
        connection.setPacketListener(packetListener);
    }

    /**
     * Reads receiver once into a local so the null check and the onUserConfirm call see the same
     * session; with no receiver it does nothing.
     */
    private void applyReceiverSuspended(boolean suspended) {
        final OneHopReceiveSession session = receiver;
        if (session != null) {
            session.onUserConfirm(suspended);
        }
    }

    /**
     * Hands each registered listener to the new session via setListener. This is synchronous, so
     * the session has its listeners before handleRequest runs.
     */
    private void attachReceiver(OneHopReceiveSession session) {
        notifyListenersSync(session::setListener);
    }

    /**
     * Releases only when no receive is expected and there is neither a sender nor a queued send.
     * For example, receiveLeft 0 with an empty queue releases; receiveLeft -1 never does.
     */
    private void checkAndComplete() {
        MiShareLogger.info(TAG, "checkAndCompleted| receive left:" + receiveLeft + " sendSessionCount:" + getSessionCount() + " ");
        if (receiveLeft == 0 && getSessionCount() == 0) {
            MiShareLogger.info(TAG, "checkAndCompleted| no session to send, ready to release");
            release();
        }
    }

    /**
     * Acts only on the send side: it empties the queue and turns the task's send mode off. On the
     * receive side it does nothing.
     */
    private void clearPrepareList() {
        if (task.isSendSide()) {
            if (!prepareSendList.isEmpty()) {
                prepareSendList.clear();
            }
            task.setSendMode(false);
        }
    }

    private void connectDevice(RemoteDevice remoteDevice) {
        connect(remoteDevice);
    }

    /**
     * Echoes the peer's request id and reason along with the local session count. With a count of
     * 0 the link is released after the send, whatever its result; otherwise a failed send fails
     * the link.
     */
    private void sendCancelResponse(FileSendCancelOuterClass.FileSendCancel fileSendCancel, int sessionCount) {
        FileSendCancelResponseOuterClass.FileSendCancelResponse changedResponse = FileSendCancelResponseOuterClass.FileSendCancelResponse.newBuilder()
                .setRequestId(fileSendCancel.getRequestId())
                .setCancelReason(fileSendCancel.getCancelReason())
                .setSessionCount(sessionCount)
                .build();
        final OneHopSenderAndReceiver self = this;
        final boolean shouldRelease = sessionCount == 0;
        sendPacket(toPacket(changedResponse), result -> self.onCancelResult(shouldRelease, result));
    }

    /**
     * Only the non-owner side sends the request, so on the owner side this does nothing and no
     * advance channel is requested.
     */
    private void createAdvanceChannel() {
        if (!owner) {
            BasicChannelRequestOuterClass.BasicChannelRequest request = BasicChannelRequestOuterClass.BasicChannelRequest.newBuilder().setAction("create_advance_channel").build();
            MiShareLogger.error(TAG, "createAdvanceChanelRequest");
            final OneHopSenderAndReceiver self = this;
            sendPacket(toPacket(request), result -> self.onAdvanceChannelResult(result));
        }
    }

    /**
     * Reaching the limit only logs a warning; the id is still returned and the counter still
     * advances.
     */
    private int nextSessionId() {
        if (sessionCounter - (this.owner ? 0 : 1000) >= 1000) {
            Log.e(TAG, "over session limit count");
        }
        return sessionCounter++;
    }

    /**
     * Counts outgoing work only: 1 for an active sender plus the queued sessions. A sender with
     * two queued gives 3. The receiver is not counted.
     */
    private int getSessionCount() {
        return (sender == null ? 0 : 1) + prepareSendList.size();
    }

    /**
     * Calls getRequestId by reflection on the message's concrete class. It returns -1 when the
     * method is absent, the call fails or the result is null, and -1 sends the message into the
     * link-level cancel branch of handleMessage.
     */
    private int getSessionId(com.google.protobuf.MessageLite mergedAny) {
        try {
            Object result = mergedAny.getClass().getDeclaredMethod("getRequestId", new Class[0]).invoke(mergedAny, new Object[0]);
            if (result != null) {
                return ((Integer) result).intValue();
            }
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable(TAG, "getSessionId meet error", t);
        }
        return -1;
    }

    /**
     * The peer reports how many sessions it still has. That number becomes receiveLeft, the local
     * queue is dropped, listeners get (count, 0), and the link is released when the count is 0.
     */
    private void handleCancelResponse(FileSendCancelResponseOuterClass.FileSendCancelResponse response) {
        MiShareLogger.info(TAG, "handleCancelResponse|sessionId=" + response.getRequestId()
                + ",taskId=" + response.getTaskId()
                + ", cancelReason=" + response.getCancelReason()
                + ", sessionCount=" + response.getSessionCount());
        int sessionCount = response.getSessionCount();
        this.receiveLeft = sessionCount;
        this.clearPrepareList();
        this.notifyListeners(listener -> listener.onSessionChanged(sessionCount, 0));
        if (sessionCount == 0) {
            this.release();
        }
    }

    /**
     * Ignored after finish or while a receive is active, so a second request cannot replace the
     * current receiver.
     */
    private void handleFileSendRequest(FileSendRequestOuterClass.FileSendRequest  fileSendRequest) {
        if (isFinished() || receiver != null) {
            MiShareLogger.warn(TAG, "handleMessage|FileSendRequest:prev receive not finish");
            return;
        }
        MiShareLogger.info(TAG, "handleHandshake:" + fileSendRequest.getRequestId());
        receiveLeft = 1;
        // The receive session takes the peer's request id, so later messages carrying that id are
        // routed to it.
        receiver = new OneHopReceiveSession(connection, fileSendRequest.getRequestId(), this);
        attachReceiver(receiver);
        receiver.handleRequest(fileSendRequest);
    }

    /**
     * The first four message types are handled by type, whatever their id. The rest are routed by
     * request id, receiver first and then sender. Unmatched messages are accepted only as a cancel
     * or cancel response, and only when the id is negative or the device is of hyper-connect type.
     * Anything else is logged and dropped.
     */
    private void handleMessage(com.google.protobuf.MessageLite message) {
        MiShareLogger.info(TAG, "handleMessage| msg=" +  message.getClass().getSimpleName());
        if (message instanceof FileSendRequestOuterClass.FileSendRequest) {
            handleFileSendRequest((FileSendRequestOuterClass.FileSendRequest) message);
            return;
        }
        if (message instanceof SendVerifyRequestOuterClass.SendVerifyRequest) {
            handleSendVerifyRequest((SendVerifyRequestOuterClass.SendVerifyRequest) message);
            return;
        }
        if (message instanceof SendVerifyResponseOuterClass.SendVerifyResponse) {
            onSendVerifyResponse((SendVerifyResponseOuterClass.SendVerifyResponse) message);
            return;
        }
        if (message instanceof BackgroundWaitRequestOuterClass.BackgroundWaitRequest) {
            notifyListeners(ReceiveEventListener::onBackgroundWait);
            return;
        }
        int sessionId = getSessionId(message);
        MiShareLogger.info(TAG, "handleMessage| sessionId:" + sessionId);
        if (sender != null) {
            MiShareLogger.info(TAG, "handleMessage| sender sessionId:" + sender.getRequestId());
        }
        if (receiver != null) {
            MiShareLogger.info(TAG, "handleMessage| receiver sessionId:" + receiver.getRequestId());
        }
        // The receiver is checked first, so it takes precedence if both sessions carry the same
        // id.
        if (receiver != null && receiver.getRequestId() == sessionId) {
            receiver.handleMessage(message);
        } else if (sender != null && sender.getRequestId() == sessionId) {
            sender.onRemoteMessage(message);
        } else if (sessionId < 0 || DeviceUtil.isHyperConnectType(remoteDevice)) {
            if (message instanceof FileSendCancelOuterClass.FileSendCancel) {
                handleRemoteCancel((FileSendCancelOuterClass.FileSendCancel) message);
                return;
            }
            if (message instanceof FileSendCancelResponseOuterClass.FileSendCancelResponse) {
                handleCancelResponse((FileSendCancelResponseOuterClass.FileSendCancelResponse) message);
                return;
            }
            MiShareLogger.warn(TAG, "handleMessage| should not handle this session:" + sessionId);
        } else {
            MiShareLogger.warn(TAG, "handleMessage| should not handle this session:" + sessionId);
        }
    }

    /**
     * Handles three cases. Reason 102 is only logged and gets no reply. A status-four reason on
     * the send side keeps the local send running. Any other reason marks the task status, works
     * out the remaining outgoing count, notifies listeners and replies with that count.
     */
    private void handleRemoteCancel(FileSendCancelOuterClass.FileSendCancel fileSendCancel) {
        int sessionCount;
        if (fileSendCancel.getCancelReason() == 102) {
            MiShareLogger.warn(TAG, "handleRemoteCancel| illegal reason:" + fileSendCancel.getCancelReason());
        } else if (StatusUtils.isStatusFour(fileSendCancel.getCancelReason()) && task.isSendSide()) {
            MiShareLogger.info(TAG, "handleRemoteCancel| app cancel from remote, local send continues, cancelReason: " + fileSendCancel.getCancelReason());
            receiveLeft = 0;
            // Replying with 1 keeps sendCancelResponse from releasing here, and the peer's
            // handleCancelResponse sees 1 and does not release either.
            sendCancelResponse(fileSendCancel, 1);
        } else {
            // The status is written to the shared task config before any later branch runs,
            // including the already-finished branch.
            task.getConfig().getStatus().status = 4;
            if (isFinished()) {
                MiShareLogger.info(TAG, "handleRemoteCancel| already finish not need notify");
                sessionCount = 0;
            } else {
                receiveLeft = 0;
                int errorCode = MiShareErrors.mapStatus(fileSendCancel.getCancelReason(), true);
                // With no sender, or a reason that maps to -1, this object reports the outcome
                // itself. Otherwise the active sender ends with the mapped code and the reply
                // carries 0.
                if (sender == null || errorCode == -1) {
                    Consumer<SessionEventListener> changed;
                    // Pending-status reasons end everything. On the send side the report goes
                    // through onPeerStatus or onPeerAck, depending on whether sends were queued
                    // and whether the code is -2010; on the receive side it goes through
                    // onComplete. The count is then forced to 0.
                    if (StatusUtils.isPendingStatus(fileSendCancel.getCancelReason())) {
                        if (task.isSendSide()) {
                            if (this.prepareSendList.isEmpty()) {
                                if (errorCode == -2010) {
                                    StatTracker.report("一碰传文件准备超时", "send");
                                    final OneHopSenderAndReceiver self = this;
                                    changed = listener -> listener.onPeerStatus(self.task.getTaskId(), -1, -2012);
                                } else {
                                    final OneHopSenderAndReceiver self = this;
                                    changed = listener -> listener.onPeerAck(self.task.getTaskId(), -1, -2008);
                                }
                                notifyListeners(changed);
                            } else {
                                final OneHopSenderAndReceiver self = this;
                                changed = listener -> listener.onPeerAck(self.task.getTaskId(), -1, errorCode);
                                notifyListeners(changed);
                            }
                        } else {
                            changed = listener -> listener.onComplete(-1, errorCode);
                            notifyListeners(changed);
                        }
                        clearPrepareList();
                        sessionCount = 0;
                    } else {
                        // Otherwise the reply carries the outgoing sessions still here. Completion
                        // is reported only for a valid mapped code with nothing left.
                        sessionCount = getSessionCount();
                        if (errorCode != -1 && sessionCount == 0) {
                            changed = listener -> listener.onComplete(-1, errorCode);
                            notifyListeners(changed);
                        }
                    }
                    MiShareLogger.info(TAG, "handleRemoteCancel| session count=" + sessionCount + " cancelReason: " + fileSendCancel.getCancelReason());
                    if (sessionCount == 0) {
                        // finish only marks the end. The release comes from onCancelResult after
                        // the zero-count reply has been sent.
                        finish();
                    }
                } else {
                    sender.endSession(errorCode, false);
                    sessionCount = 0;
                }
            }
            // A reply is always sent in this branch, with count 0 when the link had already
            // finished.
            sendCancelResponse(fileSendCancel, sessionCount);
        }
    }

    private void handleSendVerifyRequest(SendVerifyRequestOuterClass.SendVerifyRequest request) {
        // 0 accepts the remote send, which drops the local pending sends
        int verifiedResult = 1;
        // The request is accepted when nothing is being sent and either this side has no verify of
        // its own outstanding, or isDidGreaterThanSelf returns false for the peer's device id.
        // Otherwise the reply stays 1.
        if (!isSending() && (!verifyRequested || !MiShareUtils.isDidGreaterThanSelf(getDevice().getDeviceId()))) {
            // After this, addSendSession ignores new sends; listeners are told -2013 and the task
            // status becomes 2.
            remoteCanceled = true;
            task.getConfig().getStatus().status = 2;
            final OneHopSenderAndReceiver self = this;
            notifyListeners(listener -> listener.onPeerStatus(self.task.getTaskId(), -1, -2013));
            if (!this.prepareSendList.isEmpty()) {
                clearPrepareList();
            }
            verifiedResult = 0;
        }
        MiShareLogger.debug(TAG, "sendVerifyResponse | verifiedResult=" + verifiedResult);
        SendVerifyResponseOuterClass.SendVerifyResponse response = SendVerifyResponseOuterClass.SendVerifyResponse.newBuilder().setRequestId(request.getRequestId()).setRejectReason(verifiedResult).build();
        Packet changedPacket = toPacket(response);
        final OneHopSenderAndReceiver self = this;
        sendPacket(changedPacket, resultCode -> self.onSendVerifyResult(resultCode));
    }

    /**
     * Only 0 moves on to handleVerifyOk; any other result is just reported. startSend also calls
     * this directly with 0 for hyper-connect devices, which skips the exchange.
     */
    private void handleSendVerifyResult(int result) {
        MiShareLogger.debug(TAG, "handleSendVerifyResponse:" + result);
        notifyListeners(listener -> listener.onVerifyResult(-1, result));
        if (result == 0) {
            handleVerifyOk();
        }
    }

    /**
     * The peer's reject reason is the verify result. verifyRequested is cleared first, so a later
     * remote request is judged as if this side had none outstanding.
     */
    private void onSendVerifyResponse(SendVerifyResponseOuterClass.SendVerifyResponse  sendVerifyResponse) {
        this.verifyRequested = false;
        handleSendVerifyResult(sendVerifyResponse.getRejectReason());
    }

    /**
     * On an advanced connection, sendQueue is already ready from onConnected. On a basic
     * connection, the queue is readied here only if config is advanced and the first queued
     * session can use the basic channel; otherwise an advance channel is requested.
     */
    private void handleVerifyOk() {
       MiShareLogger.debug(TAG, "handleVerifyOk.");
        if (!connection.isAdvanced()) {
            if (config.isAdvanced()) {
                MiShareLogger.debug(TAG, "handleVerifyOk| basic remote is TapShare");
                // With an empty queue nothing is readied, so the deferred startNextSend below
                // waits.
                if (this.prepareSendList.isEmpty()) {
                    MiShareLogger.warn(TAG, "handleVerifyOk| prepareSendList is null");
                } else {
                    if (this.prepareSendList.get(0).canUseBasicChannel()) {
                        MiShareLogger.warn(TAG, "handleVerifyOk| basic remote is TapShare canUseBasicChannel");
                        this.sendQueue.ready();
                    } else {
                        MiShareLogger.warn(TAG, "handleVerifyOk| basic remote is TapShare cannotUseBasicChannel");
                        createAdvanceChannel();
                    }
                }
            } else {
                MiShareLogger.warn(TAG, "handleVerifyOk| basic remote not TapShare");
                createAdvanceChannel();
            }
        }
        // Setting this to 0 means that once sends end, onSessionEnded releases the link instead of
        // asking the peer with cancelConnect(101).
        this.receiveLeft = 0;
        final OneHopSenderAndReceiver self = this;
        sendQueue.runWhenReady(() -> {
            self.startNextSend();
        });
    }

    /**
     * cancelByState uses this to pick reason 3 for a busy link and reason 2 for an idle one.
     */
    private boolean hasActiveSession() {
        if (sender != null && sender.isSending()) {
            return true;
        }
        return receiver != null && receiver.hasPendingFiles();
    }

    /**
     * Runs through sendQueue, so a queued session is bound to the connection and device only once
     * sending is allowed.
     */
    private void initSendSession(OneHopSendSession sendSession) {
        sendSession.onConnected(connection, remoteDevice);
    }

    /**
     * A failed cancel delivery fails the link; on success the release is left to the peer's cancel
     * response.
     */
    private void onCancelSent(int result) {
        if (result != 0) {
            onFailed(result);
        }
    }

    /**
     * The queue is cleared before sending, and request id -1 makes the peer treat the cancel as
     * link-level.
     */
    private void sendCancelRequest(int cancelReason) {
        MiShareLogger.info(TAG, "cancelConnect");
        clearPrepareList();
        FileSendCancelOuterClass.FileSendCancel request = FileSendCancelOuterClass.FileSendCancel.newBuilder()
                .setCancelReason(cancelReason)
                .setRequestId(-1)
                .build();
        Packet packet = toPacket(request);
        final OneHopSenderAndReceiver self = this;
        sendPacket(packet, result -> self.onCancelSent(result));
    }

    /**
     * Deferred re-entry: by the time it runs, connectQueue is ready, so cancelConnect takes its
     * first branch.
     */
    private void onConnectReadyCancel(int cancelReason) {
       MiShareLogger.info(TAG, "connect ready cancelConnect");
        cancelConnect(cancelReason);
    }

    /**
     * New sends are dropped after finish or after a remote send was accepted. Each session gets
     * the next id, its connection binding waits on sendQueue, and it joins the end of the queue. A
     * construction failure is logged and nothing is queued.
     */
    public void addSendSession(OneHopTask.PendingSend fileSendInfo, SendEventListener listener) {
        MiShareLogger.info(TAG, "-->addSendSession()), taskId=" + task.getJobId() + ", isFinished=" + isFinished());
        if (isFinished()) {
            MiShareLogger.info(TAG, "setSendFiles| isFinished");
            return;
        }
        if (remoteCanceled) {
            MiShareLogger.info(TAG, "addSendSession| ignored, send canceled by remote");
            return;
        }
        try {
            final OneHopSendSession sendSession = new OneHopSendSession(getContext(), task, nextSessionId(), this, executor);
            sendSession.setListener(listener);
            sendSession.setSessionParam(fileSendInfo);
            final OneHopSenderAndReceiver self = this;
            sendQueue.runWhenReady(() -> {
                self.initSendSession(sendSession);
            });
            prepareSendList.add(sendSession);
        } catch (Exception e) {
            MiShareLogger.infoWithThrowable(TAG, "addSendSession error", e);
        }
    }

    public void cancel() {
        // Reason 0 is the plain cancel.
        cancel(0);
    }

    public void cancel(int cancelReason) {
        MiShareLogger.info(TAG, "cancel, cancelReason=" + cancelReason);
        notifyCancel(cancelReason);
    }

    /**
     * On a ready connection, pending-status reasons finish first, and then the cancel request is
     * sent on the executor. On a connection that is not ready, reason 2 or a hyper-connect device
     * drops deferred connect work and releases at once. Any other reason waits for the connection.
     */
    private void cancelConnect(int cancelReason) {
        MiShareLogger.info(TAG, "cancelConnect " + cancelReason + " isConnected() " + this.isConnected() + " isReady() " + this.connectQueue.isReady());
        if (this.connectQueue.isReady()) {
            if (StatusUtils.isPendingStatus(cancelReason)) {
                this.finish();
            }
            final OneHopSenderAndReceiver self = this;
            this.runAsync(() -> self.sendCancelRequest(cancelReason));
            return;
        }
        if (2 == cancelReason || DeviceUtil.isHyperConnectType(this.remoteDevice)) {
            MiShareLogger.info(TAG, "CANCEL_BY_TIME_OUT cancelConnect");
            this.connectQueue.clear();
            this.release();
            return;
        }
        final OneHopSenderAndReceiver self = this;
        this.connectQueue.runWhenReady(() -> self.onConnectReadyCancel(cancelReason));
    }

    /**
     * An active receiver cancels itself with 102. Otherwise listeners get -2008 and the connection
     * is canceled with reason 0.
     */
    public void cancelReceive() {
        MiShareLogger.debug(TAG, "cancelReceive, mReceiver=" + receiver);
        final OneHopReceiveSession receiveSession = receiver;
        if (receiveSession != null) {
            receiveSession.cancelReceive(102);
            return;
        }
        notifyListeners(listener -> listener.onComplete(-1, -2008));
        cancelConnect(0);
    }

    public void cancelSend() {
        cancelSend(0);
    }

    /**
     * The queue is always cleared first. An active sender cancels with 102, ignoring the given
     * reason. Otherwise the mapped code is reported, or -2008 when it maps to -1, and reasons of
     * 100 or more are sent as 100; for example 101 becomes 100 and 5 stays 5.
     */
    public void cancelSend(int cancelReason) {
        MiShareLogger.debug(TAG, "cancelSend, cancelReason=" + cancelReason);
        clearPrepareList();
        final OneHopSendSession sendSession = sender;
        if (sendSession != null) {
            sendSession.cancelSend(102);
            return;
        }
        int errorCode = MiShareErrors.mapStatus(cancelReason, false);
        final OneHopSenderAndReceiver self = this;
        notifyListeners(listener -> listener.onPeerAck(self.task.getTaskId(), -1, errorCode == -1 ? -2008 : errorCode));
        int sentReason = cancelReason >= 100 ? 100 : cancelReason;
        cancelConnect(sentReason);
    }

    /**
     * Does nothing after finish. Active sessions cancel with the reason and report for themselves.
     * Only when there are none, and the reason is not 102, are listeners notified here and the
     * connection canceled.
     */
    public void notifyCancel(int reason) {
        if (isFinished()) {
            MiShareLogger.info(TAG, "notifyCancel| already finish");
            return;
        }
        MiShareLogger.info(TAG, "notifyCancel");
        boolean shouldNotifyLocal = true;
        final OneHopSendSession sendSession = sender;
        if (sendSession != null) {
            sendSession.cancelSend(reason);
            shouldNotifyLocal = false;
        }
        final OneHopReceiveSession receiveSession = receiver;
        if (receiveSession != null) {
            receiveSession.cancelReceive(reason);
            shouldNotifyLocal = false;
        }
        if (shouldNotifyLocal && reason != 102) {
            int errorCode = MiShareErrors.mapStatus(reason, false);
            Consumer<SessionEventListener>  listener;
            // Reason 0 or a status-four reason is reported as a peer ack on the send side and as
            // completion on the receive side.
            if (reason == 0 || StatusUtils.isStatusFour(reason)) {
                if (task.isSendSide()) {
                    final OneHopSenderAndReceiver self = this;
                    listener = sessionListener -> sessionListener.onPeerAck(self.task.getTaskId(), -1, errorCode);
                } else {
                    listener = sessionListener -> sessionListener.onComplete(-1, errorCode);
                }
                notifyListeners(listener);
            } else if (task.isSendSide() && reason == 2) {
                if (TaskManager.getInstance().findTask(task.getTaskId()) != null) {
                    if (prepareSendList.isEmpty()) {
                        StatTracker.report("一碰传文件准备超时", "send");
                        final OneHopSenderAndReceiver self = this;
                        listener = sessionListener -> sessionListener.onPeerStatus(self.task.getTaskId(), -1, -2012);
                    } else if (isConnected()) {
                        StatTracker.report("一碰传用户点击发送超时", "send");
                        final OneHopSenderAndReceiver self = this;
                        listener = sessionListener -> sessionListener.onPeerStatus(self.task.getTaskId(), -1, -2010);
                    } else {
                        StatTracker.report("一碰传通道连接超时", "send");
                        final OneHopSenderAndReceiver self = this;
                        listener = sessionListener -> sessionListener.onPeerStatus(self.task.getTaskId(), -1, -2010);
                    }
                    notifyListeners(listener);
                } else {
                    MiShareLogger.debug(TAG, "task already removed");
                }
            } else {
                // Every other reason becomes a session error with the mapped code.
                if (task.isSendSide()) {
                    StatTracker.report("一碰传文件传输超时", "send");
                }
                listener = sessionListener -> sessionListener.onSessionError(errorCode);
                notifyListeners(listener);
            }
            // Runs even when the task was already removed and nothing was reported.
            cancelConnect(reason);
        }
    }

    @Override
    protected void onConnectReleased(int reason) {
        MiShareLogger.info(TAG, "onConnectReleased");
        if (!isFinished()) {
            if (task.isSendSide()) {
                StatTracker.report("p2p通道异常释放 : " + reason, "send");
            }
            final OneHopReceiveSession receiveSession = receiver;
            if (receiveSession == null && sender == null) {
                if (getSessionCount() > 0 || receiveLeft != 0) {
                    onFailed(reason);
                    return;
                }
            } else {
                if (receiveSession != null) {
                    receiveSession.endSession(reason, true);
                }
                final OneHopSendSession sendSession = sender;
                if (sendSession != null) {
                    sendSession.endSession(reason, true);
                }
                // aborting may already have ended the sessions and released this connection
                if (sender == null && receiver == null) {
                    return;
                }
                // Reaching this point means a session survived endSession, so the release below is
                // forced.
                MiShareLogger.warn(TAG, "not release normally");
            }
        }
        release();
    }

    /**
     * A null decode result is ignored; malformed bytes fail the link with -2004.
     */
    protected void onBytesReceived(byte[] bytes) {
        try {
            com.google.protobuf.MessageLite message = ProtocolCodec.decode(bytes);
            if (message != null) {
                MiShareLogger.info(TAG, "onMessageReceived:" + message.getClass().getSimpleName());
                handleMessage(message);
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            MiShareLogger.warnWithThrowable(TAG, "onMessageReceived unexcepted ", e);
            if (task.isSendSide()) {
                StatTracker.report("未知协议异常", "send");
            }
            onFailed(-2004);
        }
    }

    @Override
    public void onConnected(Connection2 session, RemoteDevice remoteDevice) {
        if (isFinished()) {
            MiShareLogger.warn(TAG, "onConnected| is already finish");
            return;
        }
        attachListener(session);
        if (remoteDevice != null) {
            this.remoteDevice = remoteDevice;
        }
        super.onConnected(session, remoteDevice);
        this.connectQueue.ready();
        if (session.isAdvanced()) {
            this.sendQueue.ready();
        }
    }

    /**
     * Sent only when config is advanced, nothing is queued, this is the send side, the link is
     * connected and no send is active. The peer's handleMessage turns it into onBackgroundWait.
     */
    public void sendBackgroundWait() {
        if (this.config.isAdvanced() && this.prepareSendList.isEmpty() && this.task.isSendSide() && this.isConnected() && !this.isSending()) {
            BackgroundWaitRequestOuterClass.BackgroundWaitRequest request = BackgroundWaitRequestOuterClass.BackgroundWaitRequest.newBuilder().setRequestId(-1).build();
            Packet changedPacket = toPacket(request);
            final OneHopSenderAndReceiver self = this;
            sendPacket(changedPacket, resultCode -> self.onBackgroundWaitResult(resultCode));
        }
    }

    /**
     * A busy link cancels with 3. An idle, finished link is released directly. An idle, unfinished
     * one cancels with 2.
     */
    public void cancelByState() {
        int reason;
        if (hasActiveSession()) {
            reason = 3;
        } else {
            if (isFinished()) {
                release();
                return;
            }
            reason = 2;
        }
        notifyCancel(reason);
    }

    public void setReceiverSuspended(boolean suspended) {
        final OneHopSenderAndReceiver self = this;
        // The user's choice is applied on the executor, not on the caller's thread.
        runAsync(() -> self.applyReceiverSuspended(suspended));
    }

    @Override
    public void doRelease() {
        finish();
        notifyListeners(listener -> listener.onSessionStopped());
        super.doRelease();
        clearPrepareList();
        sender = null;
        receiver = null;
        sendQueue.clear();
    }

    /**
     * The flag is set before sending. A failed send clears it and fails the link; on success the
     * answer arrives as a SendVerifyResponse.
     */
    public void requestSendVerify() {
        this.verifyRequested = true;
        final OneHopSenderAndReceiver self = this;
        sendPacket(toPacket(SendVerifyRequestOuterClass.SendVerifyRequest.newBuilder().setRequestId(-1).setTaskId(task.getTaskId()).build()), resultCode -> self.onVerifyRequestResult(resultCode));
    }

    /**
     * The owner connects to the given device, and a null device is only logged. The other side
     * starts listening with the device's extras, or null.
     */
    public void start(RemoteDevice remoteDevice) {
        MiShareLogger.info(TAG, "start|isOwner:" + owner + ",device:" + remoteDevice);
        if (owner) {
            if (remoteDevice != null) {
                connectDevice(remoteDevice);
            } else {
                MiShareLogger.error(TAG, "start| owner must connect a device");
            }
        } else {
            startWithBundle(remoteDevice == null ? null : remoteDevice.getExtras());
        }
    }

    /**
     * Returns false while a sender is active, when nothing is queued, or when not connected. True
     * only means verification or sending has started.
     */
    public boolean startSend() {
        MiShareLogger.debug(TAG, "startSend");
        if (sender != null) {
            MiShareLogger.warn(TAG, "startSend| send is working");
            return false;
        }
        if (!prepareSendList.isEmpty()) {
            if (isConnected()) {
                if (DeviceUtil.isHyperConnectType(remoteDevice)) {
                    handleSendVerifyResult(0);
                } else {
                    requestSendVerify();
                }
                return true;
            }
            MiShareLogger.info(TAG, "startSend| not connected");
        }
        return false;
    }

    private void onVerifyRequestResult(int resultCode) {
        if (resultCode != 0) {
            this.verifyRequested = false;
            MiShareLogger.error(TAG, "SendVerifyRequestOuterClass.SendVerifyRequest error:" + resultCode);
            StatTracker.report("天琴通道发消息失败:" + resultCode, "send");
            onFailed(resultCode);
        }
    }

    private void onAdvanceChannelResult(int resultCode) {
        if (resultCode != 0) {
            MiShareLogger.error(TAG, "createAdvanceChanelRequest error:" + resultCode);
            StatTracker.report("天琴通道发消息失败:" + resultCode, "send");
            onFailed(resultCode);
        }
    }

    private void onCancelResult(boolean shouldRelease, int resultCode) {
        MiShareLogger.debug(TAG, "cancel result " + resultCode);
        if (shouldRelease) {
            release();
        } else if (resultCode != 0) {
            onFailed(resultCode);
        }
    }

    private void onBackgroundWaitResult(int resultCode) {
        if (resultCode != 0) {
            StatTracker.report("天琴通道发消息失败:" + resultCode, "send");
            onFailed(resultCode);
        }
    }

    private void onSendVerifyResult(int resultCode) {
        if (resultCode != 0) {
            StatTracker.report("天琴通道发消息失败:" + resultCode, "send");
            onFailed(resultCode);
        }
    }

    /**
     * Only one sender runs at a time. The head of the queue becomes the sender and onAckReceived
     * starts it; with an empty queue nothing happens.
     */
    private void startNextSend() {
        if (sender != null) {
            MiShareLogger.warn(TAG, "handleVerifyOk| send is working");
            return;
        }
        if (!prepareSendList.isEmpty()) {
            sender = prepareSendList.remove(0);
        }
        OneHopSendSession sendSession = sender;
        if (sendSession != null) {
            sendSession.onAckReceived();
        }
    }

    @Override
    public RemoteDevice getDevice() {
        return remoteDevice;
    }

    public boolean hasDevice() {
        return remoteDevice != null;
    }

    /**
     * False after finish even if a receiver reference remains.
     */
    public boolean isReceiving() {
        return receiver != null && !isFinished();
    }

    /**
     * False after finish even if a sender reference remains.
     */
    public boolean isSending() {
        return sender != null && !isFinished();
    }

    /**
     * Type 1 packets are decoded as messages and type 2 packets go to the receiver; other types
     * are ignored.
     */
    private void onPacketReceived(Packet packet) {
        int pktType = packet.getPacketType();
        if (pktType == 1) {
            MiShareLogger.info(TAG, "onMessageReceived| bytes");
            onBytesReceived(packet.asBytes());
        } else if (pktType == 2) {
            MiShareLogger.info(TAG, "onMessageReceived| file");
            OneHopReceiveSession receiveSession = receiver;
            if (receiveSession != null) {
                receiveSession.receiveFile(packet);
            } else {
                MiShareLogger.error(TAG, "onMessageReceived| no illegal receiver");
            }
        }
    }

    @Override
    public void onSessionEnded(AbstractSession session, int errorCode, boolean shouldReleaseServer) {
        MiShareLogger.info(TAG, "onSessionEnd|sessionId:" + session.getRequestId() + ",error:" + errorCode + ", shouldRelease:" + shouldReleaseServer);
        if (shouldReleaseServer || isFinished()) {
            release();
            return;
        }
        final OneHopSenderAndReceiver self;
        if (sender == session) {
            MiShareLogger.info(TAG, "on send end");
            sender = null;
            if (!this.prepareSendList.isEmpty()) {
                // Goes through startSend, so each queued session runs the verify exchange again.
                startSend();
            } else if (this.receiveLeft == 0) {
                MiShareLogger.info(TAG, "onSessionEnd| no receiveLeft and disconnect");
                self = this;
                notifyListeners(listener -> listener.onSessionChanged(self.receiveLeft, self.getSessionCount()));
                release();
            } else {
                MiShareLogger.info(TAG, "onSessionEnd| query receiveLeft and try disconnect");
                cancelConnect(101);
            }
        } else if (receiver == session) {
            MiShareLogger.info(TAG, "on recv end");
            receiver = null;
            int left = receiveLeft;
            if (left > 0) {
                receiveLeft = left - 1;
            }
            self = this;
            notifyListeners(listener -> listener.onSessionChanged(self.receiveLeft, self.getSessionCount()));
            checkAndComplete();
        } else {
            MiShareLogger.warn(TAG, "not current session finish");
        }
    }

    /**
     * The task that owns this session hears its session events.
     */
    public void setTaskCallback(SessionEventListener callback) {
        addListener(callback);
    }

    /**
     * True when the current connection runs on the advance (high-speed) channel.
     */
    public boolean isAdvanceChannel() {
        Connection2 current = connection;
        return current != null && current.isAdvance();
    }

    @Override
    public void runAsync(Runnable runnable) {
        executor.execute(runnable);
    }
}
