/*
 * Listens on two server services at once, a basic one and an advance one, and presents them to its
 * own listeners as one server connection. Each channel gets a ConnectionListener flagged by which
 * one it is, and most events pass straight through. A connected channel is handed to the
 * MessageManager for its handshake. Disconnects are filtered so that losing the basic channel is
 * only reported when the advance one is also down. Disconnecting tears down both channels before
 * the base teardown.
 */
package app.connection;

import android.os.Bundle;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import app.onehop2.MessageManager;
import app.util2.MiShareLogger;

import nfc.task.ShareTask;

import channel.ConnectCallbackListener;
import channel.Connection2;
import channel.ConnectionBuilder;

public class OneHopDoubleConnection extends BaseConnection.ServerConnection {
    private final BasicServerChannel basicConnection;
    private final BasicServerChannel advanceConnection;
    private final MessageManager handshakeHandler;

    /**
     * Relays one channel's callbacks to the outer connection; advance marks which of the two
     * channels it serves.
     */
    class ConnectionListener implements ConnectCallbackListener {
        private final boolean advance;

        public ConnectionListener(boolean advance) {
            this.advance = advance;
        }
        private void handleConnected(Connection2 connection, RemoteDevice remoteDevice) {
            MiShareLogger.info("OneHopServerDoubleConnectionAppleConnectionListener", advance ? "tryAdvanceConnect onConnected" : "tryBasicConnect onConnected");

            // Listeners hear about the connection before the handshake starts, so a later
            // handshake problem arrives as a connect failure after onConnected.
            notifyConnected(connection, remoteDevice);

            handshakeHandler.onChannelConnected(connection, new MessageManager.ChannelListener2() {
                @Override
                public void onResult(boolean isAdvanceChannel, int errorCode) {
                    // Every result reported here, whichever channel flag it carries, is passed on
                    // as a connect failure with its errorCode.
                    notifyConnectFailed(errorCode);
                }
                @Override
                public void onClosed() {
                    // Closing or cancelling tears down only the basic channel; the advance channel
                    // is left up.
                    if (basicConnection != null) {
                        basicConnection.disconnect();
                    }
                }

                @Override
                public void onCancelAnim(int cancelReason) {
                    notifyConnectFailed(cancelReason);
                    if (basicConnection != null) {
                        basicConnection.disconnect();
                    }
                }

                @Override
                public void onHandshake() {
                    MiShareLogger.info("OneHopServerDoubleConnectionAppleConnectionListener", advance ? "tryAdvanceConnect onHandleShakeSuccess" : "tryBasicConnect onHandleShakeSuccess");
                }
            });
        }

        @Override
        public void onConnectFailed(int errorCode) {
            notifyConnectFailed(errorCode);
            MiShareLogger.info("OneHopServerDoubleConnectionAppleConnectionListener", (advance ? "tryAdvanceConnect onConnectFailed " : "tryBasicConnect onConnectFailed ") + errorCode);
        }

        @Override
        public void onConnected(Connection2 connection, RemoteDevice remoteDevice) {
            MiShareLogger.info("OneHopServerDoubleConnectionAppleConnectionListener", advance ? "tryAdvanceConnect onConnected" : "tryBasicConnect onConnected");
            handleConnected(connection, remoteDevice);
        }

        @Override
        public void onConnecting(RemoteDevice remoteDevice) {
            MiShareLogger.info("OneHopServerDoubleConnectionAppleConnectionListener", advance ? "tryAdvanceConnect onConnecting" : "tryBasicConnect onConnecting");
            notifyConnecting(remoteDevice);
        }

        @Override
        public void onConfirm(boolean duplicate, ConfirmInfoV2 confirmInfo) {
            // The advance flag takes the place of the duplicate argument. Confirms from the
            // advance channel are reported as true and those from the basic channel as false.
            notifyConfirm(advance, confirmInfo);
        }

        @Override
        public void onDisconnected(int errorCode) {
            if (advance) {
                notifyDisconnected(errorCode);
            } else {
                // A basic channel dropping while the advance one is still connected is not
                // reported. Otherwise -3001 is sent in place of the basic channel's own code.
                if (!advanceConnection.isConnected()) {
                    notifyDisconnected(-3001);
                }
            }
            MiShareLogger.info("OneHopServerDoubleConnectionAppleConnectionListener", (advance ? "tryAdvanceConnect onDisconnected " : "tryBasicConnect onDisconnected ") + errorCode);
        }
    }

    public OneHopDoubleConnection(ShareTask task, String basicServiceName, String advanceServiceName, MessageManager handshakeHandler) {
        super(task);
        MiShareLogger.debug("OneHopServerDoubleConnection", "OneHopServerDoubleConnection serviceName: " + advanceServiceName + " jobId: " + task.getUuid());
        this.basicConnection = new BasicServerChannel(task, basicServiceName);
        this.advanceConnection = new BasicServerChannel(task, advanceServiceName);
        this.handshakeHandler = handshakeHandler;
    }

    @Override
    public void startListen(Bundle bundle) {
        MiShareLogger.info("OneHopServerDoubleConnection", "doReceiveListen");
        // Both channels start listening with the same bundle, and the basic one starts first.
        ConnectionBuilder.with(basicConnection)
                .listener(new ConnectionListener(false))
                .start(bundle);

        ConnectionBuilder.with(advanceConnection)
                .listener(new ConnectionListener(true))
                .start(bundle);
    }

    @Override
    public void disconnect() {
        MiShareLogger.info("OneHopServerDoubleConnection", "disconnect");
        basicConnection.disconnect();
        advanceConnection.disconnect();
        super.disconnect();
    }

    @Override
    public boolean isConnected() {
        // True while either channel is up, so the pair counts as connected even after the basic
        // channel has been torn down.
        return (basicConnection.isConnected() || advanceConnection.isConnected());
    }

}
