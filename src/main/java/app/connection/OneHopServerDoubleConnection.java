/*
 * Server side of a share that listens on two channels at once and merges their events into one
 * connection state: a basic channel under a fixed service name and an advance channel under the
 * given one. startListen starts advertising, stamps the start time and attaches a listener to each
 * channel, choosing the listener class by whether serviceName selects isApple mode. Both listeners
 * pass connected channels to MessageManager and report through the base class notify methods. They
 * share the advanceConnected and basicConnected flags and the wakeLock handler. disconnect readies
 * the handler and closes both channels before the base class.
 */
package app.connection;

import android.os.Bundle;
import android.os.SystemClock;

import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import errorcodes.ErrorCodeTable;

import java.util.concurrent.atomic.AtomicBoolean;

import channel.ConnectCallbackListener;
import channel.Connection2;
import channel.ConnectionBuilder;
import app.lyra.OneHopShareManager;
import app.onehop2.MessageManager;
import app.task.ShareTaskState;
import stats.StatTracker;
import nfc.task.ShareTask;
import app.util2.MiShareLogger;
import app.util2.PendingHandler;

public class OneHopServerDoubleConnection extends BaseConnection.ServerConnection {

    private static final String TAG = "OneHopServerDoubleConnection";

    /**
     * Elapsed-realtime stamp taken in startListen, used as the base of every reported connect
     * duration.
     */
    private long connectStartTime = -1;
    /**
     * Set when the advance channel is up (after its handshake for the default listener, at connect
     * for AppleConnectionListener) and cleared on its disconnect; read by isConnected and by the
     * basic channel's handshake and disconnect handling.
     */
    private final AtomicBoolean advanceConnected;
    /**
     * Tracked only by AppleConnectionListener; the default listener never sets it.
     */
    private final AtomicBoolean basicConnected;
    private final BasicServerChannel basicChannel;
    private final BasicServerChannel advanceChannel;
    private final MessageManager messageManager;
    /**
     * Queues the connect-duration report in handleConnected; ready() is called by the advance
     * channel's connect and by disconnect.
     */
    private final PendingHandler wakeLock = new PendingHandler();
    /**
     * Captured once from ShareTaskState at construction; when false, connects never touch
     * wakeLock.
     */
    private final boolean wakeLockEnabled;
    private final boolean isApple;


    public OneHopServerDoubleConnection(ShareTaskState shareTaskState, ShareTask shareTask, String serviceName, MessageManager messageManager) {
        super(shareTask);
        MiShareLogger.debug(TAG, "OneHopServerDoubleConnection serviceName: " + serviceName + " jobId: " + shareTask.getUuid());
        advanceConnected = new AtomicBoolean(false);
        basicConnected = new AtomicBoolean(false);
        isApple = "iOSOneHopShare".equals(serviceName);
        basicChannel = new BasicServerChannel(shareTask, "miOneHopShareBasic");
        advanceChannel = new BasicServerChannel(shareTask, serviceName);
        this.messageManager = messageManager;
        wakeLockEnabled = shareTaskState.isReady();
    }


    /**
     * Advertising starts before either channel listens and is stopped in this class only when the
     * advance channel connects or handshakes; connectStartTime is stamped before listening so
     * durations measure from it. Both channels listen with the same bundle, basic first.
     */
    @Override
    public void startListen(Bundle bundle) {
        MiShareLogger.info(TAG, "doReceiveListen isApple: " + isApple);
        OneHopShareManager.getInstance(getContext()).startAdvertisingWithTimeout(isApple);
        connectStartTime = SystemClock.elapsedRealtime();
        ConnectionBuilder.of(basicChannel)
                .setListener(isApple ? new AppleConnectionListener(false) : new ConnectionListener(false))
                .listen(bundle);
        ConnectionBuilder.of(advanceChannel)
                .setListener(isApple ? new AppleConnectionListener(true) : new ConnectionListener(true))
                .listen(bundle);

    }


    /**
     * Readies wakeLock, then closes the basic and the advance channel, and lets the base class
     * finish last.
     */
    @Override
    public void disconnect() {
        MiShareLogger.info(TAG, "disconnect");
        wakeLock.ready();
        basicChannel.disconnect();
        advanceChannel.disconnect();
        super.disconnect();
    }

    /**
     * In isApple mode either channel counts; otherwise only the advance one does. Example: basic
     * connected and advance not gives true in isApple mode and false otherwise. The log shows only
     * the advance flag.
     */
    @Override
    public boolean isConnected() {
        MiShareLogger.info(TAG, "isConnected:" + advanceConnected.get());
        return isApple ? basicConnected.get() || advanceConnected.get() : advanceConnected.get();
    }

    /**
     * Default per-channel listener: on the basic channel, disconnects and failures are only
     * logged, while the advance channel drives the state and the notifications.
     */
    class ConnectionListener implements ConnectCallbackListener {
        protected final boolean isAdvance;

        public ConnectionListener(boolean isAdvance) {
            this.isAdvance = isAdvance;
        }


        private void reportConnectDuration() {
            StatTracker.trackConnectDuration(SystemClock.elapsedRealtime() - connectStartTime);
        }

        /**
         * A basic-channel disconnect changes no state and notifies nothing.
         */
        @Override
        public void onDisconnected(int reason) {
            if (isAdvance) {
                advanceConnected.set(false);
                notifyDisconnected(reason);
            }
            MiShareLogger.info(TAG + "ConnectionListener", isAdvance ? "tryAdvanceConnect onDisconnected " + reason : "tryBasicConnect onDisconnected " + reason);
        }

        @Override
        public void onConnected(Connection2 Connection2, RemoteDevice remoteDevice) {
            handleConnected(Connection2, remoteDevice);
        }

        /**
         * Basic-channel failures, including the -3001 raised by handleConnected, are only logged.
         */
        @Override
        public void onConnectFailed(int errCode) {
            if (isAdvance) {
                StatTracker.trackError("p2p连接失败 : " + errCode, "send");
                notifyConnectFailed(errCode);
            }
            MiShareLogger.info(TAG + "ConnectionListener", isAdvance ? "tryAdvanceConnect onConnectFailed " + errCode : "tryBasicConnect onConnectFailed " + errCode);
        }

        @Override
        public void onConnecting(RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG + "ConnectionListener", isAdvance ? "tryAdvanceConnect onConnecting" : "tryBasicConnect onConnecting");
            notifyConnecting(remoteDevice);
        }

        /**
         * The valid flag is only logged; notifyConfirm receives whether this is the advance
         * channel.
         */
        @Override
        public void onConfirm(boolean valid, ConfirmInfoV2 info) {
            MiShareLogger.info(TAG + "ConnectionListener", "onConfirm:" + valid);
            notifyConfirm(isAdvance, info);
        }

        /**
         * Queues the duration report, rejects a null channel or device, then hands the channel to
         * MessageManager and reports connected only from its handshake callback.
         */
        protected void handleConnected(Connection2 Connection2, RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG + "ConnectionListener", isAdvance ? "tryAdvanceConnect onConnected" : "tryBasicConnect onConnected");
            // When the handler is not ready it is cleared and reportConnectDuration is queued; the
            // advance channel is the only listener here that then calls ready().
            if (wakeLockEnabled) {
                if (!wakeLock.isReady()) {
                    wakeLock.clear();
                    wakeLock.runWhenReady(this::reportConnectDuration);
                }
                if (isAdvance) {
                    wakeLock.ready();
                }
            }
            // -3001 goes through this listener's own onConnectFailed, so on the basic channel it
            // is only logged.
            if (Connection2 == null || remoteDevice == null) {
                MiShareLogger.info(TAG + "ConnectionListener", isAdvance ? "tryAdvanceConnect onConnected error" : "tryBasicConnect onConnected error");
                onConnectFailed(-3001);
                return;
            }
            messageManager.onChannelConnected(Connection2, new MessageManager.ChannelListener2() {
                @Override
                public void onResult(boolean isAdvanceChannel, int errCode) {
                    // A failure is reported only when the advance listener sees a result for the
                    // advance channel; results reaching the basic listener are ignored.
                    if (isAdvance && isAdvanceChannel) {
                        StatTracker.trackError("p2p连接失败 : " + errCode, "send");
                        notifyConnectFailed(errCode);
                    }
                }

                @Override
                public void onClosed() {
                    if (basicChannel != null) {
                        basicChannel.disconnect();
                    }
                }

                @Override
                public void onCancelAnim(int rspCode) {
                    // Reported on either channel, unlike onResult, and the basic channel is closed
                    // as well.
                    notifyConnectFailed(rspCode);
                    if (basicChannel != null) {
                        basicChannel.disconnect();
                    }
                }

                @Override
                public void onHandshake() {
                    // Once the advance channel handshakes, the basic channel is closed through
                    // MessageManager and advertising stops.
                    if (isAdvance) {
                        outer().advanceConnected.set(true);
                        messageManager.closeBasicChannel();
                        OneHopShareManager.getInstance(getContext()).stopAdvertising(isApple);
                    }
                    // the basic channel only reports the connection while the advance channel is not connected
                    if (isAdvance || !outer().advanceConnected.get()) {
                        notifyConnected(Connection2, remoteDevice);
                    }
                }
            });
        }

        /**
         * Gives the enclosing instance to the anonymous callback, where a bare this would mean the
         * callback.
         */
        final OneHopServerDoubleConnection outer() {
            return OneHopServerDoubleConnection.this;
        }
    }

    /**
     * Listener for isApple mode: either channel can count as connected, both report failures, and
     * connected is reported at connect time instead of after a handshake.
     */
    class AppleConnectionListener extends ConnectionListener {

        public AppleConnectionListener(boolean isAdvance) {
            super(isAdvance);
        }

        private void reportConnectDuration() {
            StatTracker.trackConnectDuration(SystemClock.elapsedRealtime() - connectStartTime);
        }

        /**
         * The basic channel's own reason is replaced by -3001, and it is reported only when the
         * advance channel is not connected, so losing the basic channel under a live advance one
         * stays silent.
         */
        @Override
        public void onDisconnected(int reason) {
            if (isAdvance) {
                advanceConnected.set(false);
                notifyDisconnected(reason);
            } else {
                basicConnected.set(false);
                if (!advanceConnected.get()) {
                    notifyDisconnected(-3001);
                }
            }
            MiShareLogger.info(TAG + "AppleConnectionListener", isAdvance ? "tryAdvanceConnect onDisconnected " + reason : "tryBasicConnect onDisconnected " + reason);

        }

        @Override
        public void onConnected(Connection2 Connection2, RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG + "AppleConnectionListener", isAdvance ? "tryAdvanceConnect onConnected" : "tryBasicConnect onConnected");
            handleConnected(Connection2, remoteDevice);
        }

        /**
         * Unlike the default listener, failures from either channel are tracked and reported.
         */
        @Override
        public void onConnectFailed(int errCode) {
            StatTracker.trackError("一碰传苹果设备连接失败 : " + errCode, "send");
            notifyConnectFailed(errCode);
            MiShareLogger.info(TAG + "AppleConnectionListener", isAdvance ? "tryAdvanceConnect onConnectFailed " + errCode : "tryBasicConnect onConnectFailed " + errCode);
        }

        @Override
        public void onConnecting(RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG + "AppleConnectionListener", isAdvance ? "tryAdvanceConnect onConnecting" : "tryBasicConnect onConnecting");
            notifyConnecting(remoteDevice);
        }

        /**
         * There is no null check here; the flags are set and notifyConnected is called before
         * MessageManager sees the channel, so the handshake callback only logs.
         */
        @Override
        protected void handleConnected(Connection2 Connection2, RemoteDevice remoteDevice) {
            if (wakeLockEnabled) {
                if (!wakeLock.isReady()) {
                    wakeLock.clear();
                    wakeLock.runWhenReady(this::reportConnectDuration);
                }
                if (isAdvance) {
                    wakeLock.ready();
                }
            }
            MiShareLogger.info(TAG + "AppleConnectionListener", isAdvance ? "tryAdvanceConnect onConnected" : "tryBasicConnect onConnected");
            if (isAdvance) {
                advanceConnected.set(true);
                OneHopShareManager.getInstance(getContext()).stopAdvertising(isApple);
            } else {
                basicConnected.set(true);
            }
            notifyConnected(Connection2, remoteDevice);
            messageManager.onChannelConnected(Connection2, new MessageManager.ChannelListener2() {
                @Override
                public void onResult(boolean isAdvanceChannel, int errCode) {
                    // Every result is reported as a failure whichever channel it names; the stat
                    // text carries the mapped code while notifyConnectFailed gets the raw one.
                    StatTracker.trackError("一碰传苹果设备连接失败 : " + ErrorCodeTable.mapCode(errCode), "send");
                    notifyConnectFailed(errCode);
                }

                @Override
                public void onClosed() {
                    if (basicChannel != null) {
                        basicChannel.disconnect();
                    }
                }

                @Override
                public void onCancelAnim(int rspCode) {
                    StatTracker.trackError("一碰传苹果设备连接失败 : " + ErrorCodeTable.mapCode(rspCode), "send");
                    notifyConnectFailed(rspCode);
                    if (basicChannel != null) {
                        basicChannel.disconnect();
                    }
                }

                @Override
                public void onHandshake() {
                    MiShareLogger.info(TAG + "AppleConnectionListener", isAdvance ? "tryAdvanceConnect onHandleShakeSuccess" : "tryBasicConnect onHandleShakeSuccess");
                }
            });
        }
    }
}
