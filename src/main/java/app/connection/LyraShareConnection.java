/*
 * Connects to a remote device in two stages. First a LyraConnection is opened with the target's
 * service name; once it reports connected, a LyraConnection2 is opened on the device that stage
 * returned, using the shared p2pListener. Only the second stage's success is reported as
 * connected, after which the first channel is disconnected and the time since connect() is
 * recorded. A failure at either stage, or a release of the first channel before it ever connected,
 * is reported as a connect failure. The btConnected and p2pConnected flags record which stage has
 * succeeded, and isConnected reads only the latter.
 */
package app.connection;

import android.os.Bundle;
import android.os.SystemClock;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.MiShareLogger;
import stats.StatTracker;
import nfc.task.ShareTask;
import channel.ConnectCallbackListener;
import channel.ConnectionBuilder;
import channel.Connection2;

public class LyraShareConnection extends BaseConnection.ClientConnection {
    private static final String TAG = "LyraShareConnection";

    private BaseLyraConnection channel;

    private ChannelConnection btChannel;

    private RemoteDevice remoteDevice;

    /**
     * Stays -1 until connect() runs; the p2p onConnected subtracts it, so the recorded duration
     * spans both stages.
     */
    private long connectStartTime = -1;

    /**
     * Second-stage listener passed to the LyraConnection2 in connectP2p; close() sets it to null.
     */
    private ConnectCallbackListener p2pListener = new ConnectCallbackListener() {
        @Override
        public void onDisconnected(int code) {
            MiShareLogger.info(TAG, "p2p onConnectReleased: " + code);
            notifyDisconnected(code);
        }

        @Override
        public void onConnected(Connection2 connection, RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG, "p2p onConnected!");
            p2pConnected.set(true);
            // The first channel is released once the second is up; btConnected is already true by
            // then, so the bt listener's onDisconnected does not turn this release into a failure.
            btChannel.disconnect();
            notifyConnected(connection, remoteDevice);
            long time = SystemClock.elapsedRealtime();
            // For example, connect() at 1000 ms elapsed and p2p success at 3500 ms records 2500.
            StatTracker.recordConnectDuration(time - connectStartTime);
        }

        @Override
        public void onConnectFailed(int code) {
            MiShareLogger.info(TAG, "p2p onConnectFailed: " + code);
            String errorInfo = "p2p连接失败 : " + code;
            StatTracker.recordError(errorInfo,"send");
            notifyConnectFailed(code);
        }

        @Override
        public void onConnecting(RemoteDevice device) {
            MiShareLogger.info(TAG, "p2p onConnecting!");
        }

        @Override
        public void onConfirm(boolean isFastConnect, ConfirmInfoV2 confirmInfo) {

            notifyConfirm(isFastConnect, confirmInfo);
        }

    };

    /**
     * Set only when the second stage connects and never cleared here, so isConnected stays true
     * from then on.
     */
    private final AtomicBoolean p2pConnected = new AtomicBoolean(false);

    /**
     * Distinguishes a release of the first channel before success (a failure) from the deliberate
     * release after the second stage connects.
     */
    private final AtomicBoolean btConnected = new AtomicBoolean(false);

    public LyraShareConnection(ShareTask shareTask) {
        super(shareTask);
    }

    @Override
    public void connect(RemoteDevice targetDevice) {
        MiShareLogger.info(TAG, "start bt connection!");
        this.remoteDevice = targetDevice;
        connectStartTime = SystemClock.elapsedRealtime();
        // The service name comes from the target's extras; if the key is absent, null is passed to
        // the channel.
        String serviceName = targetDevice.getExtras().getString("service_name");
        btChannel = new LyraConnection(task, serviceName);
        ConnectionBuilder.of(btChannel).setListener(new ConnectCallbackListener() {
            @Override
            public void onDisconnected(int code) {
                MiShareLogger.info(TAG, "bt onDisconnected!");
                // A disconnect after the first stage succeeded is ignored here; from then on,
                // outcomes come from the second stage.
                if (!btConnected.get()) {
                    StatTracker.recordError("蓝牙还未连接成功，通道已释放 : " + code,"send");
                    StatTracker.recordFailReason("蓝牙还未连接成功，通道已释放 : " + code);
                    notifyConnectFailed(code);
                }
            }

            @Override
            public void onConnected(Connection2 connection, RemoteDevice remoteDevice) {
                MiShareLogger.info(TAG, "bt onConnected!");
                btConnected.set(true);
                // Merging first matters because connectP2p reads service_name from the connected
                // device's extras, which may only hold it after copying from the original target.
                mergeExtras(remoteDevice);
                connectP2p(remoteDevice);
            }

            @Override
            public void onConnectFailed(int code) {
                MiShareLogger.info(TAG, " bt onConnect Failed!" + code);
                String errorInfo = "蓝牙连接失败 : " + code;
                StatTracker.recordError(errorInfo,"send");
                notifyConnectFailed(code);
                // Failure is reported before the channel is released.
                btChannel.disconnect();
            }

            @Override
            public void onConnecting(RemoteDevice remoteDevice) {
                MiShareLogger.info(TAG, "bt onConnecting!");
                notifyConnecting(remoteDevice);
            }

            @Override
            public void onConfirm(boolean isFastConnect, ConfirmInfoV2 confirmInfo) {
                notifyConfirm(isFastConnect, confirmInfo);
            }

        }).start(targetDevice);
    }

    // Copies extras of the original target that the connected device does not carry yet
    private void mergeExtras(RemoteDevice connectedDevice) {
        // When the callback returns the same object as the target, there is nothing to merge.
        if (remoteDevice != connectedDevice) {
            Bundle previous = connectedDevice.getExtras();
            // Works on a copy so the original target's bundle is not modified while keys are
            // removed.
            Bundle next = new Bundle(remoteDevice.getExtras());
            // Keys the connected device already has are dropped from the copy, so its own values
            // win. For example, target {service_name=A, x=1} and connected {x=2} leave next
            // {service_name=A}, and connected becomes {x=2, service_name=A}.
            for (String key : previous.keySet()) {
                if (previous.containsKey(key)) {
                    next.remove(key);
                }
            }
            if (!next.isEmpty()) {
                previous.putAll(next);
            }
        }
    }

    private void connectP2p(RemoteDevice remoteDevice) {
        if (remoteDevice != null) {
            channel = new LyraConnection2(task, remoteDevice.getExtras().getString("service_name"));
            ConnectionBuilder.of(channel).setListener(p2pListener).start(remoteDevice);
        } else {
            StatTracker.recordError("蓝牙连接成功，但device为空无法继续p2p连接","send");
            // A null device after a successful first stage is reported with code -3002.
            notifyConnectFailed(-3002);
        }
    }

    @Override
    public void close() {
        super.close();
        // Both channels are disconnected here. Only the p2p channel is cleared.
        if (btChannel != null) {
            btChannel.disconnect();
        }
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
        p2pListener = null;
    }

    @Override
    public boolean isConnected() {
        // Success of the first stage alone does not count as connected.
        return p2pConnected.get();
    }

}
