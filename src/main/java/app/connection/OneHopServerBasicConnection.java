/*
 * Server side of a one-hop basic connection. startListen records a start time, starts advertising
 * with a timeout and listens on a BasicServerChannel through the nested listener. That listener
 * passes disconnect, confirm, connecting and failure events to the base connection's notify
 * methods. An arriving connection is handed to the MessageManager, and only that manager's
 * handshake callback marks it connected, notifies success and stops advertising. The connected
 * AtomicBoolean is shared between these callbacks and isConnected.
 */
package app.connection;

import android.os.Bundle;
import android.os.SystemClock;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import app.connection.BaseConnection.ServerConnection;

import app.lyra.OneHopShareManager;

import app.onehop2.MessageManager;

import app.task.ShareTaskState;

import app.util2.MiShareLogger;

import stats.StatTracker;

import java.util.concurrent.atomic.AtomicBoolean;

import channel.ConnectCallbackListener;
import channel.ConnectionBuilder;
import channel.Connection2;

import nfc.task.ShareTask;

public class OneHopServerBasicConnection extends ServerConnection {
    private final AtomicBoolean connected;
    private final BasicServerChannel basicChannel;
    private final MessageManager callback;

    /**
     * Elapsed-realtime timestamp taken in startListen and -1 before that; handleConnected
     * subtracts it from the current time to get the connect duration.
     */
    private long connectStartTime = -1;
    /**
     * Taken once from the task state's ready flag at construction; when it is false no connect
     * duration is tracked.
     */
    private final boolean timingEnabled;

    public OneHopServerBasicConnection(ShareTaskState shareTaskState, ShareTask shareTask, String lyraChannel, MessageManager callback) {
        super(shareTask);
        MiShareLogger.debug("OneHopServerBasicConnection", "OneHopServerBasicConnection serviceName: " + lyraChannel + " jobId: " + shareTask.getUuid());
        this.connected = new AtomicBoolean(false);
        // lyraChannel is only logged, and the listening channel always uses the fixed name.
        this.basicChannel = new BasicServerChannel(shareTask, "miOneHopShareBasic");
        this.callback = callback;
        this.timingEnabled = shareTaskState.isReady();
    }

    @Override
    public void startListen(Bundle extras) {
        MiShareLogger.info("OneHopServerBasicConnection", "doReceiveListen");

        // Recorded before advertising and listening begin, so the measured duration covers both.
        connectStartTime = SystemClock.elapsedRealtime();
        OneHopShareManager.getInstance(getContext()).startAdvertisingWithTimeout(false);
        ConnectionBuilder.forChannel(basicChannel).setListener(new BasicConnectionListener()).start(extras);
    }

    @Override
    public void disconnect() {
        MiShareLogger.info("OneHopServerBasicConnection", "disconnect");
        this.basicChannel.disconnect();
        super.disconnect();
    }

    @Override
    public boolean isConnected() {
        MiShareLogger.info("OneHopServerBasicConnection", "isConnected:" + connected.get());
        return connected.get();
    }

    class BasicConnectionListener implements ConnectCallbackListener {
        @Override // ConnectCallbackListener
        public void onDisconnected(int disconnectReason) {
            // The flag is cleared before notifying, so an isConnected call made during the
            // notification already reads false.
            connected.set(false);
            notifyDisconnected(disconnectReason);
            MiShareLogger.info("OneHopServerBasicConnectionConnectionListener", "tryBasicConnect onDisconnected " + disconnectReason);
        }

        @Override // ConnectCallbackListener
        public void onConfirm(boolean advance, ConfirmInfoV2 confirmInfo) {
            // The first flag is always passed on as false; advance is not read.
            notifyConfirm(false, confirmInfo);
        }

        @Override // ConnectCallbackListener
        public void onConnected(Connection2 connection, RemoteDevice remoteDevice) {
            MiShareLogger.debug("OneHopServerBasicConnectionConnectionListener", "onConnected:" + remoteDevice.getDeviceId());
            handleConnected(connection, remoteDevice);
        }

        @Override // ConnectCallbackListener
        public void onConnectFailed(int reason) {
            StatTracker.trackConnectError("蓝牙连接失败 : " + reason, "send");
            notifyConnectFailed(reason);
            MiShareLogger.info("OneHopServerBasicConnectionConnectionListener", "tryBasicConnect onConnectFailed " + reason);
        }

        @Override // ConnectCallbackListener
        public void onConnecting(RemoteDevice remoteDevice) {
            MiShareLogger.info("OneHopServerBasicConnectionConnectionListener", "tryBasicConnect onConnecting");
            notifyConnecting(remoteDevice);
        }

        protected void handleConnected(Connection2 connection, RemoteDevice remoteDevice) {
            MiShareLogger.info("OneHopServerBasicConnectionConnectionListener", "tryBasicConnect onConnected");
            // Duration is tracked before the null check, so an arrival with a null connection or
            // device still records one.
            if (timingEnabled) {
                StatTracker.trackConnectDuration(SystemClock.elapsedRealtime() - connectStartTime);
            }

            if (connection == null || remoteDevice == null) {
                MiShareLogger.info("OneHopServerBasicConnectionConnectionListener",
                        "tryBasicConnect onConnected error");
                // A null connection or device is reported as connect failure -3001 through
                // onConnectFailed, which also tracks the error.
                onConnectFailed(-3001);
                return;
            }

            // The connection is not marked connected yet, and the MessageManager drives the rest
            // through the callbacks below.
            callback.onChannelConnected(connection, new MessageManager.ChannelListener2() {
                @Override // ChannelListener2
                public void onResult(boolean isAdvanceChannel, int statusCode) {
                    StatTracker.trackConnectError("蓝牙连接失败 : "+statusCode,"send");
                    notifyConnectFailed(statusCode);
                }

                @Override // ChannelListener2
                public void onClosed() {
                    if (basicChannel != null) {
                        basicChannel.disconnect();
                    }
                }

                // Reports the status as a connect failure, then tears down the listening channel.
                @Override // ChannelListener2
                public void onCancelAnim(int statusCode) {
                    notifyConnectFailed(statusCode);
                    if (basicChannel != null) {
                        basicChannel.disconnect();
                    }
                }

                // Only this callback sets connected to true; it then notifies success and stops
                // the advertising begun in startListen.
                @Override // ChannelListener2
                public void onHandshake() {
                    connected.set(true);
                    notifyConnected(connection, remoteDevice);
                    OneHopShareManager.getInstance(getContext()).stopAdvertising(false);
                }
            });
        }
    }
}
