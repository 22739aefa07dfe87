/*
 * Owner side of a session: it receives the session's end, supplies the peer device, and runs tasks
 * on the main or a background thread.
 */
package app.onehop;

import com.miui.mishare.RemoteDevice;

public interface SessionHost {
    void onSessionEnded(AbstractSession sendSession, int result, boolean shouldSuppressEvent);

    RemoteDevice getDevice();

    void runOnMainThread(Runnable task);

    void runAsync(Runnable consumer);
}
