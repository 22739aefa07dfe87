/*
 * Receives one incoming transfer by driving a LyraFileReceiver and turning its callbacks into
 * listener events. Requests, protocol messages, file packets and the user's decision go straight
 * to the receiver, which reports back through the ReceiverCallback methods here. Each listener
 * event is posted to the main thread, while aborts and results end the session through the host.
 * The receiver's cancelled flag decides whether an abort is still reported and whether the session
 * counts as finished.
 */
package app.onehop;

import com.miui.mishare.message.proto.FileSendRequestOuterClass;
import com.miui.mishare.tap.TapRecvData;
import com.xiaomi.continuity.channel.Packet;

import app.util2.MiShareLogger;

import java.util.List;

import lyra.receive.LyraFileReceiver;
import channel.Connection2;

/**
 * Session that manages file transfer from peer device to this device.
 */
public class OneHopReceiveSession extends AbstractSession<ReceiveEventListener> implements LyraFileReceiver.ReceiverCallback {
    /**
     * Built in the constructor and used for the whole session; its cancelled flag is the session's
     * finished state.
     */
    private final LyraFileReceiver receiveSession;

    public OneHopReceiveSession(
            Connection2 sessionHost,
            int requestId,
            SessionHost host) {
        super(requestId, host);
        // Set before the receiver is built, so sendCancel has a connection from the start.
        setSessionHost(sessionHost);
        this.receiveSession = new LyraFileReceiver(requestId, false, this);
        // this.host was set by the super constructor, so the device lookup works here.
        this.receiveSession.attachChannel(sessionHost, this.host.getDevice());
    }

    private void notifyFailure(int errorCode, ReceiveEventListener eventListener) {
        // Only the cancel-timeout code -2011 reaches the listener as onComplete; any other code c
        // arrives as onProgress(requestId, c), with the code in the percent slot.
        if (errorCode == -2011) {
            eventListener.onComplete(requestId, errorCode);
        } else {
            eventListener.onProgress(requestId, errorCode);
        }
    }

    private void notifyError(int result, ReceiveEventListener eventListener) {
        eventListener.onComplete(requestId, result);
    }

    private void notifyDataReceived(TapRecvData tapRecvData, ReceiveEventListener eventListener) {
        eventListener.onDataReceived(requestId, tapRecvData);
    }

    private void notifyCompleted(int result, ReceiveEventListener eventListener) {
        eventListener.onComplete(requestId, result);
    }

    private void notifyFilesReceived(
            List fileInfos,
            long totalSize,
            List thumbInfos,
            TapRecvData tapRecvData,
            ReceiveEventListener eventListener) {
        // always not adding to logger for the receiver
        eventListener.onFilesReceived(requestId, fileInfos, totalSize, thumbInfos, tapRecvData, false);
    }

    private void notifyInfo(String path,
                            String mimeType,
                            int index,
                            int count,
                            long fileSize,
                            long transferredSize,
                            long totalSize,
                            long totalTransferred,
                            ReceiveEventListener eventListener) {
        eventListener.onReceiveInfo(requestId, path, mimeType,
                index, count, fileSize, transferredSize, totalSize, totalTransferred);
    }

    /**
     * Sends a cancel to the sender and waits for its response.
     **/
    public void cancelReceive(int maybe) {
        MiShareLogger.info("OneHopReceiveSession", "cancel receive:" + this.receiveSession.isCancelled());
        // A repeated cancel returns here, so the receiver is not aborted twice and no second
        // cancel packet is sent.
        if (this.receiveSession.isCancelled()) {
            return;
        }
        this.receiveSession.abortWithReason(maybe);
        // The same reason code goes to the local abort and to the peer.
        sendCancel(maybe);
    }

    public void handleRequest(final FileSendRequestOuterClass.FileSendRequest request) {
        this.receiveSession.handleSendRequest(request);
    }

    public void handleMessage(com.google.protobuf.MessageLite message) {
        this.receiveSession.dispatchMessage(message);
    }

    public boolean hasPendingFiles() {
        return this.receiveSession.hasPendingPacket();
    }

    public void receiveFile(Packet packet) {
        MiShareLogger.debug("OneHopReceiveSession", "receive file: " + packet.getTag());
        this.receiveSession.onPacket(packet);
    }

    public  void onUserConfirm(boolean accept) {
        this.receiveSession.onUserConfirm(accept);
    }



    @Override
    public void onAbort(int errorCode, boolean shouldSuppressError) {
        MiShareLogger.info("OneHopReceiveSession", "onError|code=" + errorCode + ", shouldRelease=" + shouldSuppressError);
        // The flag lets an abort reach the listener at most once, but the session is ended on
        // every call.
        if (!this.receiveSession.isCancelled()) {
            notifyListeners((eventListener) -> notifyError(errorCode, eventListener));
            this.receiveSession.setCancelled(true);
        }
        endSession(errorCode, shouldSuppressError);
    }

    @Override
    public void onProgress(String path, String mimeType, int index, int count, long fileSize, long transferredSize, long totalSize, long totalTransferred) {
        // This callback carries the current file and byte counts, not a percentage, and is
        // forwarded as onReceiveInfo.
        notifyListeners((eventListener) -> notifyInfo(path,
                mimeType, index, count, fileSize, transferredSize, totalSize, totalTransferred, eventListener));
    }

    @Override
    public void onResult(int result, boolean shouldSuppressEvent) {
        // Ends the session with no listener event; the host gets the result.
        endSession(result, shouldSuppressEvent);
    }

    @Override
    public void onAccepted(TapRecvData data) {
        // Fires once the transfer is accepted, handing the tap data to the listener.
        notifyListeners((eventListener) -> notifyDataReceived(data, eventListener));
    }

    @Override
    public void onFileListReady(List files, long totalSize,
                                List thumbs, TapRecvData tapRecvData) {
        notifyListeners((eventListener) -> notifyFilesReceived(files, totalSize, thumbs, tapRecvData, eventListener));
    }

    @Override
    public void onReject(int result) {
        // A rejection reaches the listener as onComplete with the given result code.
        notifyListeners((eventListener) -> notifyCompleted(result, eventListener));
    }

    @Override
    public void onErrorCode(int errorCode) {
        // Goes through onSessionError, so receiver errors and the cancel timeout share the mapping
        // in notifyFailure.
        onSessionError(errorCode);
    }

    @Override
    protected void onSessionError(int errorCode) {
        notifyListeners((eventListener) -> notifyFailure(errorCode, eventListener));
    }

    @Override
    protected boolean isFinished() {
        // Finished means cancelled; sendCancel's timeout uses this to skip its extra error report.
        return this.receiveSession.isCancelled();
    }

    @Override
    protected void endSession(int result, boolean shouldSuppressEvent) {
        MiShareLogger.debug("OneHopReceiveSession", "onSessionEnd");
        super.endSession(result, shouldSuppressEvent);
    }

}
