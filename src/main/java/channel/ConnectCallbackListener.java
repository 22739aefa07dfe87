package channel;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

/**
 * Outcome of a connection started through ConnectionBuilder: connecting, connected (with the
 * Connection2 to send on), failed, confirm requests from the channel, and the disconnect of an
 * established connection.
 */
public interface ConnectCallbackListener {
    void onConnecting(RemoteDevice remoteDevice);

    void onConnected(Connection2 connection, RemoteDevice remoteDevice);

    void onConnectFailed(int code);

    /**
     * A channel asks for confirmation; advance is true when it came from the advance service.
     */
    void onConfirm(boolean advance, ConfirmInfoV2 confirmInfo);

    void onDisconnected(int code);
}
