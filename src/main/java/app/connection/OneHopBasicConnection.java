/*
 * Finds the touched target device and then opens a single basic channel to it. A
 * RemoteDeviceSession listens for the target; a match copies the target's extras into the matched
 * device and starts a LyraBasicConnection under a fixed service name. Once that channel connects,
 * the connection is handed to the MessageManager, and only its handshake callback marks this
 * object connected and notifies listeners. Discovery timeout, a null match, channel failure, a
 * result or an animation cancel from the manager are all reported as connect failures. The closed
 * flag keeps a match that arrives after close() from opening a channel.
 */
package app.connection;

import android.os.SystemClock;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import java.util.concurrent.atomic.AtomicBoolean;

import app.lyra.RemoteDeviceSession;
import app.onehop2.MessageManager;
import app.task.ShareTaskState;
import app.util2.MiShareLogger;
import stats.StatTracker;
import nfc.task.ShareTask;
import channel.ConnectCallbackListener;
import channel.Connection2;
import channel.ConnectionBuilder;

public class OneHopBasicConnection extends BaseConnection.ClientConnection {
    private static final String TAG = "OneHopClientBasicConnection";

    private RemoteDeviceSession basicFinder;

    private BaseLyraConnection channel;

    private long startTime = -1;

    /**
     * Set true only on the manager's handshake and cleared on channel disconnect; isConnected
     * returns it.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Set by close() and checked when a device match arrives, which runs asynchronously from
     * connect().
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final MessageManager sessionManager;
    private final boolean logTiming;

    public OneHopBasicConnection(ShareTaskState shareTaskState,ShareTask shareTask, MessageManager messageManager) {
        super(shareTask);
        sessionManager = messageManager;
        // Whether to record the connect duration is decided once, from the task state at
        // construction time.
        logTiming = shareTaskState.isReady();
    }

    private void closeBasicChannel() {
        MiShareLogger.debug(TAG,"closeBasicChannel");
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
    }

    @Override
    public void connect(RemoteDevice target) {
        MiShareLogger.debug(TAG,"doConnect");
        // With a null target nothing starts and no callback is ever fired.
        if (target != null) {
            basicFinder = new RemoteDeviceSession(getContext(), target) {
                @Override
                public void onDiscoveryTimeout() {
                    String errorInfo = "一碰传设备未找到";
                    StatTracker.recordError(errorInfo,"send");
                    notifyConnectFailed(-3001);
                }

                @Override
                public void onDeviceMatched(RemoteDevice device) {
                    // A match that arrives after close() is dropped, so no channel outlives the
                    // connection.
                    if (closed.get()) return;
                    if (device != null) {
                        if (device.getExtras() != null) {
                            // putAll lets the original target's values overwrite same-named keys
                            // on the matched device; for example, matched {a=1} and target {a=2,
                            // b=3} become {a=2, b=3}.
                            device.getExtras().putAll(target.getExtras());
                        }
                        tryBasicConnect(device);
                    } else {
                        String errorInfo = "一碰传设备未找到";
                        StatTracker.recordError(errorInfo,"send");
                        MiShareLogger.error(TAG, "Fail to find target device, init device=" + target);
                        // A null match uses the same code, -3001, as a discovery timeout.
                        notifyConnectFailed(-3001);
                    }
                }
            };
            basicFinder.startListening();
        }
    }

    private void tryBasicConnect(RemoteDevice sendDevice) {
        MiShareLogger.info(TAG,"tryBasicConnect");
        // Timing starts at the channel attempt, so discovery time is not included in the recorded
        // duration.
        startTime = SystemClock.elapsedRealtime();
        channel = new LyraBasicConnection(task, "miOneHopShareBasic");
        ConnectionBuilder.of(channel).setListener(new BasicConnectListener()).start(sendDevice);
    }

    @Override
    public void close() {
        super.close();
        closed.set(true);
        if (basicFinder != null) {
            basicFinder.stopListening();
        }
        closeBasicChannel();
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    class BasicConnectListener implements ConnectCallbackListener {

        @Override
        public void onDisconnected(int code) {
            connected.set(false);
            notifyDisconnected(code);
            MiShareLogger.info(TAG,"tryBasicConnect onDisconnected!");
        }

        @Override
        public void onConnected(Connection2 connection, RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG,"tryBasicConnect onConnected");
            // Discovery stops as soon as the channel connects, before the connection is validated.
            basicFinder.stopListening();
            if (logTiming) {
                StatTracker.recordConnectDuration(SystemClock.elapsedRealtime() - startTime);
            }
            if (null == connection || null == remoteDevice) {
                MiShareLogger.info(TAG,"tryAdvanceConnect onConnected error");
                // Routes through this listener's own failure path, which records the error,
                // cancels the animation, notifies failure and disconnects the channel.
                onConnectFailed(-3001);
                return;
            }
            // The channel being up is not enough; connected is reported only when the manager
            // reports a handshake.
            MessageManager.ChannelListener2 listener = new MessageManager.ChannelListener2() {

                @Override
                public void onResult(boolean isAdvanceChannel,int code) {
                    // Any result is treated as a failure and forwarded with its code; the
                    // isAdvanceChannel flag is not consulted.
                    notifyConnectFailed(code);
                }

                @Override
                public void onClosed() {
                    // A close from the manager releases the channel without notifying listeners.
                    closeBasicChannel();
                }

                @Override
                public void onCancelAnim(int code) {
                    notifyConnectFailed(code);
                }

                @Override
                public void onHandshake() {
                    connected.set(true);
                    notifyConnected(connection, remoteDevice);
                }
            };
            sessionManager.onChannelConnected(connection, listener);
        }

        @Override
        public void onConnectFailed(int code) {
            String errorInfo = "蓝牙连接失败 : " + code;
            StatTracker.recordError(errorInfo,"send");
            // The manager's animation is cancelled before listeners hear of the failure.
            sessionManager.cancelAnim(code);
            notifyConnectFailed(code);
            if (channel != null) {
                // The channel is disconnected but the field is left set; closeBasicChannel later
                // clears it.
                channel.disconnect();
            }
            MiShareLogger.info(TAG,"tryBasicConnect onConnectFailed " + code);
        }

        @Override
        public void onConnecting(RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG,"tryBasicConnect onConnecting!");
            notifyConnecting(remoteDevice);
        }

        @Override
        public void onConfirm(boolean isFastConnect, ConfirmInfoV2 confirmInfo) {
            // Always passes false as the fast-connect flag, whatever value the channel reported.
            notifyConfirm(false, confirmInfo);

        }
    }
}
