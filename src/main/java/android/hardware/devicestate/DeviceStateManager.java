/*
 * Declares a device-state API in which every declared method, and the FoldStateListener
 * constructor, throws UnsupportedOperationException, so any call fails at runtime.
 * FoldStateListener implements the empty DeviceStateCallback interface, so it can be passed to
 * registerCallback and unregisterCallback.
 */
package android.hardware.devicestate;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class DeviceStateManager {

    public static class FoldStateListener implements DeviceStateCallback {

        /**
         * The Consumer<Boolean> is accepted, but construction throws before the callback is stored
         * or used.
         */
        public FoldStateListener(Context context, Consumer<Boolean> callback) {
            throw new UnsupportedOperationException("Stub!");
        }
    }

    public interface DeviceStateCallback {
    }

    public int getCurrentState() {
        throw new UnsupportedOperationException("Stub!");
    }

    public void registerCallback(Executor executor, DeviceStateCallback callback) {
        throw new UnsupportedOperationException("Stub!");
    }

    public void unregisterCallback(DeviceStateCallback callback) {
        throw new UnsupportedOperationException("Stub!");
    }
}
