package app.onehop;

/**
 * Combines receive and send events with session stop and state-change events.
 */
public interface SessionEventListener extends ReceiveEventListener, SendEventListener {
    void onSessionStopped();
    
    void onSessionChanged(int previousState, int currentState);
}
