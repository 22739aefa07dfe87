/*
 * Common core of a transfer session over one connection, holding the request id, the listener and
 * the cancel exchange. Subclasses report events through notifyListeners, which hands each one to
 * the host's main thread. sendCancel sends a cancel packet and arms a timeout. endSession disarms
 * that timeout and passes the result to the host.
 */
package app.onehop;

import com.miui.mishare.message.proto.FileSendCancelOuterClass;
import com.xiaomi.continuity.channel.Packet;

import app.util2.MiShareLogger;

import java.util.function.Consumer;

import mishare.transfer2.ProtocolCodec;
import channel.Connection2;

/**
 * File transfer session with common logic for both parties.
 */
abstract class AbstractSession<L extends BaseEventListener> {

    protected final int requestId;
    protected Connection2 sessionHost;
    /**
     * Replaceable at any time; notifyListeners reads it once per event.
     */
    protected L listener;
    protected SessionHost host;

    private CancelMsgDelegate cancelSender;

    public AbstractSession(int requestId, SessionHost host) {
        this.requestId = requestId;
        this.host = host;
    }

    abstract protected void onSessionError(int errorCode);

    abstract protected boolean isFinished();

    protected void notifyListeners(Consumer<L> event) {
        // The local copy means the posted event uses the listener present now, even if setListener
        // replaces it before the main thread runs; with no listener, the event is dropped rather
        // than queued.
        L listener = this.listener;
        if (listener != null) {
            host.runOnMainThread(() -> event.accept(listener));
        }
    }

    public int getRequestId() {
        return requestId;
    }

    public void setSessionHost(Connection2 sessionHost) {
        this.sessionHost = sessionHost;
    }

    protected void endSession(int result, boolean shouldSuppressEvent) {
        // Disarms a pending cancel timeout so it cannot end the session a second time.
        if (this.cancelSender != null) {
            this.cancelSender.cancel();
            this.cancelSender = null;
        }
        this.host.onSessionEnded(this, result, shouldSuppressEvent);
    }

    protected void sendCancel(int reason) {
        if (this.sessionHost == null) {
            // With no connection there is nothing to send, and no timeout is armed.
            return;
        }
        if (this.cancelSender == null) {
            this.cancelSender = new CancelMsgDelegate(this.sessionHost);
        }
        final FileSendCancelOuterClass.FileSendCancel cancelMsg = FileSendCancelOuterClass.FileSendCancel.newBuilder()
                .setCancelReason(reason)
                .setRequestId(this.requestId)
                .build();
        MiShareLogger.info("OneHopSession", "sendMsgWithTimeout");
        this.cancelSender.send(toPacket(cancelMsg), new CancelMsgDelegate.TimeoutCallback() {
            @Override
            public void onTimeout() {
                // Cleared first so the endSession below does not cancel this already-fired
                // delegate.
                cancelSender = null;
                if (!isFinished()) {
                    // Both the error and the end use -2011; the error is reported only when the
                    // session has not already finished.
                    onSessionError(-2011);
                }
                endSession(-2011, true);
            }

            @Override
            public void onError(int status) {
                // Status 0 leaves the timeout running, so the session keeps waiting for the peer.
                if (status != 0) {
                    MiShareLogger.warn("OneHopSession", "onResult|code=" + status);
                    endSession(status, true);
                }
            }
        });
    }

    protected Packet toPacket(com.google.protobuf.MessageLite message) {
        return Packet.fromBytes(ProtocolCodec.encode(message));
    }

    public void setListener(L listener) {
        this.listener = listener;
    }
}
