/*
 * Implements RemoteDeviceCallback with empty bodies for all eight methods, so send, cancel,
 * discovery and advertising requests routed to it produce no state change and no callbacks.
 */
package app.lyra;

import app.task.ShareTaskState;

public class NoopLyraShare implements RemoteDeviceCallback {
    @Override
    public void onScreenStateChanged(boolean paused) {
    }

    @Override
    public void startDifferentAccountAdvertising() {
    }

    @Override
    public void stopDiscover() {
    }

    @Override
    public void cancel(ShareTaskState shareTaskState) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void sendTask(ShareTaskState shareTaskState) {
    }

    @Override
    public void stopDifferentAccountAdvertising() {
    }

    @Override
    public void startDiscover(int mode, String reason) {
    }
}
