package app.onehop;

import android.util.Log;

/**
 * Combines receive and send events with session stop and state-change events.
 */
public interface SessionEventListener extends ReceiveEventListener, SendEventListener {
    void onSessionStopped();
    
    void onSessionChanged(int previousState, int currentState);

    /**
     * A send of the task ended with an error: reported like a peer's failed acknowledgement.
     */
    default void onSendError(String taskId, int requestId, int errorCode) {
        onPeerAck(taskId, requestId, errorCode);
    }

    /**
     * A send of the task timed out (-2010, -2012): reported like a peer's cancel status.
     */
    default void onSendTimeout(String taskId, int requestId, int errorCode) {
        onPeerStatus(taskId, requestId, errorCode);
    }

    /**
     * A receive ended with an error: reported as the completion of that receive with the code.
     */
    default void onReceiveError(int requestId, int errorCode) {
        onComplete(requestId, errorCode);
    }

    /**
     * The connection-level session failed.
     */
    default void onError(int errorCode) {
        onSessionError(errorCode);
    }

    /**
     * The sender/receiver was released; the session is over.
     */
    default void onReleased() {
        onSessionStopped();
    }

    /**
     * Result of the send-verify exchange (0: this side may send). Only listeners that show the
     * exchange override it; the sender goes on by itself.
     */
    default void onVerifyResult(int requestId, int result) {
        Log.d("SessionEventListener", "verify result " + result + " for request " + requestId);
    }
}
