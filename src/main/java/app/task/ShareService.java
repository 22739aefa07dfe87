/*
 * Service side of sharing: busy state, advertising control, the binder, and state changes, plus
 * device events through DeviceListener.
 */
package app.task;

import com.miui.mishare.IMiShareService;

import app.lyra.DeviceListener;

public interface ShareService extends DeviceListener {
    boolean isBusy();

    void stopAll();

    IMiShareService.Stub getBinder();

    void setAdvertMode(boolean fromUnion, boolean connected);

    void startAdvert();

    void stopAdvert();

    void updateState(int oldState, int newState);
}
