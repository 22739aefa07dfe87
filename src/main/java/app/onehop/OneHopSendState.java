/*
 * Records send-session progress as bits OR-ed into one int under the object's lock; bits are only
 * added, never cleared, and each query needs every bit of its mask.
 */
package app.onehop;

import app.util2.MiShareLogger;

// Bit flags: 1 = files processed, 2 = connected, 4 = request may be sent
final class OneHopSendState {
    int mSendState = 0;

    private synchronized void addState(int flag) {
        this.mSendState = flag | this.mSendState;
        MiShareLogger.debug("OneHopSendState", "mSendState:" + this.mSendState);
    }

    private synchronized boolean matchState(int flag) {
        MiShareLogger.debug("OneHopSendState", "matchFlag:" + flag);
        // With state 3, mask 7 gives 3 & 7 = 3, so isReady stays false until bit 4 is added.
        return (this.mSendState & flag) == flag;
    }

    public boolean isConnected() {
        return matchState(3);
    }

    public boolean isReady() {
        return matchState(7);
    }

    public void markAckReceived() {
        addState(2);
    }

    public void markFileProcessed() {
        addState(1);
    }

    public void markRequestSent() {
        addState(4);
    }
}
