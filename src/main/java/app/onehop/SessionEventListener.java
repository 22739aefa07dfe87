package app.onehop;

import app.util2.MiShareLogger;

/**
 * Combines receive and send events with session stop and state-change events.
 */
public interface SessionEventListener extends ReceiveEventListener, SendEventListener {
    void onSessionStopped();
    
    void onSessionChanged(int receiveLeft, int sendSessionCount);

    /**
     * Result of the send-verify exchange (0: this side may send). Only listeners that show the
     * exchange override it; the sender goes on by itself.
     */
    default void onVerifyResult(int requestId, int result) {
        MiShareLogger.debug("SessionEventListener", "verify result " + result + " for request " + requestId);
    }
}
