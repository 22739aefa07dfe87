/*
 * Error callback shared by the send and receive listener interfaces.
 */
package app.onehop;

public interface BaseEventListener {
    void onSessionError(int errorCode);
}
