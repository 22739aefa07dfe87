/*
 * Listener for session connection events; onDefault has an empty default body, so implementing it
 * is optional.
 */
package mishare.transfer2;

import com.miui.mishare.RemoteDevice;

public interface SendCallback {
    void onConnected(RemoteDevice remoteDevice, boolean isConnected2);
    void onConnecting(String sessionId, RemoteDevice remoteDevice);
    void onConnectReleased(int reason);

    default void onDefault() {
    }
}
