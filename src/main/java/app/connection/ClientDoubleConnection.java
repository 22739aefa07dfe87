/*
 * Runs a two-stage client connection. connect opens a basic Lyra connection using the basic
 * service name from the device extras. tryAdvanceConnect then opens a LyraConnection2 on the
 * device's service_name. Each stage reports through its own ConnectCallback, which hands the
 * resulting connection to the MessageManager. The MessageManager's handshake callback completes
 * the outer connection, and on the advance path it closes the basic channel first. The stages
 * share connectStartTime and a PendingHandler that holds the connect-duration report until ready()
 * is called.
 */
package app.connection;

import android.os.SystemClock;

import channel.ConnectCallbackListener;
import channel.Connection2;
import channel.ConnectionBuilder;
import app.onehop2.MessageManager;
import stats.StatTracker;
import app.util2.MiShareLogger;
import app.util2.PendingHandler;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import nfc.task.ShareTask;

public class ClientDoubleConnection extends BaseConnection.ClientConnection {
    /**
     * Either connection may be null. The close methods disconnect a connection and null its field,
     * so repeated closes do nothing.
     */
    private BaseLyraConnection basicConnection;
    private BaseLyraConnection advanceConnection;
    private RemoteDevice device;
    private final MessageManager sessionHelper;
    /**
     * Stays -1 until a stage starts; each try*Connect overwrites it, so durations are measured
     * from the latest attempt.
     */
    private long connectStartTime = -1;
    /**
     * Holds the duration report: each stage clears it and re-registers the report, and ready() is
     * called on advance connect and on disconnect.
     */
    private final PendingHandler watchdog = new PendingHandler();

    public ClientDoubleConnection(ShareTask shareTask, MessageManager messageManager) {
        super(shareTask);
        this.sessionHelper = messageManager;
    }

    private void closeAdvanceChannel() {
        MiShareLogger.debug("LyraClientDoubleConnection", "closeAdvanceChannel");
        BaseLyraConnection baseLyraConnection = this.advanceConnection;
        if (baseLyraConnection != null) {
            baseLyraConnection.disconnect();
            this.advanceConnection = null;
        }
    }

    private void closeBasic() {
        MiShareLogger.debug("LyraClientDoubleConnection", "closeBasicChannel");
        BaseLyraConnection baseLyraConnection = this.basicConnection;
        if (baseLyraConnection != null) {
            baseLyraConnection.disconnect();
            this.basicConnection = null;
        }
    }

    private void tryBasicConnect(RemoteDevice remoteDevice) {
        MiShareLogger.info("LyraClientDoubleConnection", "tryBasicConnect");
        this.connectStartTime = SystemClock.elapsedRealtime();
        // Falls back to miShareBasic when the extras have no basic_service_name. The field is
        // assigned before connect, so callbacks and closeBasic can see it.
        BaseLyraConnection lyraBasicConnection = new LyraBasicConnection(this.task, remoteDevice.getExtras().getString("basic_service_name", "miShareBasic"));
        this.basicConnection = lyraBasicConnection;
        ConnectionBuilder.create(lyraBasicConnection).callback(new ConnectCallback(false)).connect(remoteDevice);
    }

    /**
     * Requires connect to have run first, because it reads service_name from the stored device. A
     * missing key yields null, which is passed on unchanged.
     */
    public void tryAdvanceConnect() {
        this.connectStartTime = SystemClock.elapsedRealtime();
        String serviceName = this.device.getExtras().getString("service_name");
        MiShareLogger.info("LyraClientDoubleConnection", "tryAdvanceConnect serviceName: " + serviceName);
        LyraConnection2 lyraConnection = new LyraConnection2(this.task, serviceName);
        this.advanceConnection = lyraConnection;
        ConnectionBuilder.create(lyraConnection).callback(new ConnectCallback(true)).connect(this.device);
    }

    @Override
    public void connect(RemoteDevice remoteDevice) {
        this.device = remoteDevice;
        tryBasicConnect(remoteDevice);
    }

    @Override
    public void disconnect() {
        // Runs the base disconnect, closes both stages, then calls ready() so a held duration
        // report can run.
        super.disconnect();
        closeBasic();
        closeAdvanceChannel();
        this.watchdog.ready();
    }

    @Override
    public boolean isConnected() {
        // Connected if either stage is connected; the basic stage is checked first.
        BaseLyraConnection basic = this.basicConnection;
        if (basic == null || !basic.isConnected()) {
            BaseLyraConnection advance = this.advanceConnection;
            return advance != null && advance.isConnected();
        }
        return true;
    }

    class ConnectCallback implements ConnectCallbackListener {
        private final boolean advance;

        ConnectCallback(boolean isAdvance) {
            this.advance = isAdvance;
        }

        private void recordConnectDuration() {
            StatTracker.reportDuration(SystemClock.elapsedRealtime() - ClientDoubleConnection.this.connectStartTime);
        }

        @Override // app.connect.ConnectCallbackListener
        public void onDisconnected(int code) {
            // A basic-stage disconnect counts as an error only when no advance connection is up.
            // An advance-stage disconnect always counts.
            if (this.advance || ClientDoubleConnection.this.advanceConnection == null || !ClientDoubleConnection.this.advanceConnection.isConnected()) {
                ClientDoubleConnection.this.onConnectError(code);
            }
            MiShareLogger.info("LyraClientDoubleConnection", this.advance ? "tryAdvanceConnect onDisconnected" : "tryBasicConnect onDisconnected!");
        }

        @Override // app.connect.ConnectCallbackListener
        public void onConnected(final Connection2 connection2, final RemoteDevice remoteDevice) {
            MiShareLogger.info("LyraClientDoubleConnection", this.advance ? "tryAdvanceConnect onConnected" : "tryBasicConnect onConnected");
            // clear drops whatever an earlier stage queued before this stage's report is
            // registered. ready() follows only on the advance stage, so after a basic connect the
            // report waits for a later ready().
            ClientDoubleConnection.this.watchdog.clear();
            ClientDoubleConnection.this.watchdog.runWhenReady(() -> recordConnectDuration());
            if (this.advance) {
                ClientDoubleConnection.this.watchdog.ready();
            }
            // Both values must be non-null to hand over to the MessageManager. Otherwise the
            // advance stage fails with -3001 and the basic stage only logs.
            if (connection2 != null && remoteDevice != null) {
                ClientDoubleConnection.this.sessionHelper.onChannelConnected(connection2, new MessageManager.ChannelListener2() {
                    @Override // app.onehop2.MessageManager.ChannelListener2
                    public void onResult(boolean isAdvanceChannel, int code) {
                        ClientDoubleConnection.this.onConnectError(code);
                    }

                    @Override // app.onehop2.MessageManager.ChannelListener2
                    public void onClosed() {
                        ClientDoubleConnection.this.closeBasic();
                    }

                    @Override // app.onehop2.MessageManager.ChannelListener2
                    public void onCancelAnim(int errorCode) {
                        ClientDoubleConnection.this.onConnectError(errorCode);
                    }

                    @Override // app.onehop2.MessageManager.ChannelListener2
                    public void onHandshake() {
                        // On the advance handshake, the basic channel is closed through the
                        // MessageManager before the outer connection is marked connected.
                        if (ConnectCallback.this.advance) {
                            ClientDoubleConnection.this.sessionHelper.closeBasicChannel();
                        }
                        ClientDoubleConnection.this.onConnected(connection2, remoteDevice);
                    }
                });
                return;
            }
            MiShareLogger.info("LyraClientDoubleConnection", "tryAdvanceConnect onConnected error");
            if (this.advance) {
                onConnectFailed(-3001);
            }
        }

        @Override // app.connect.ConnectCallbackListener
        public void onConnectFailed(int code) {
            // Every code except -2009 is reported to StatTracker under the send category.
            if (-2009 != code) {
                StatTracker.reportError("苹果设备非同局域网连接失败 : " + code, "send");
            }
            // A failure in either stage propagates as a connect error. The advance path also
            // cancels the MessageManager animation with the same code before closing its own
            // connection.
            ClientDoubleConnection.this.onConnectError(code);
            if (!this.advance) {
                ClientDoubleConnection.this.closeBasic();
            } else {
                ClientDoubleConnection.this.sessionHelper.cancelAnim(code);
                ClientDoubleConnection.this.closeAdvanceChannel();
            }
            MiShareLogger.info("LyraClientDoubleConnection", (this.advance ? "tryAdvanceConnect onConnectFailed " : "tryBasicConnect onConnectFailed") + code);
        }

        @Override // app.connect.ConnectCallbackListener
        public void onConnecting(RemoteDevice remoteDevice) {
            MiShareLogger.info("LyraClientDoubleConnection", this.advance ? "tryAdvanceConnect onConnecting" : "tryBasicConnect onConnecting!");
            ClientDoubleConnection.this.onConnecting(remoteDevice);
        }

        @Override // app.connect.ConnectCallbackListener
        public void onConfirm(boolean isAdvance, ConfirmInfoV2 confirmInfoV2) {
            // Forwards the flag the caller supplies, not this callback's own advance flag.
            ClientDoubleConnection.this.handleConfirm(isAdvance, confirmInfoV2);
        }
    }
}
