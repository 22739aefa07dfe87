/*
 * Finds the touched target device and then races two channels to it: a basic LyraBasicConnection
 * under a fixed service name and an advance LyraConnection2 under the device's service_name. Each
 * channel gets its own DoubleConnectListener, tagged with whether it is the advance one. When
 * either connects, its connection goes to the MessageManager, whose handshake callback decides
 * what listeners see. An advance handshake marks this object connected and asks the manager to
 * close the basic channel, while a basic handshake only notifies when the advance one is not yet
 * up. Failures and disconnects are forwarded for the advance channel only, so the basic channel
 * acts as a silent fallback.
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

public class OneHopDoubleConnection2 extends BaseConnection.ClientConnection {
    private static final String TAG = "OneHopClientDoubleConnection";

    private RemoteDeviceSession deviceFinder;

    /**
     * Channel tagged advance; its state alone drives isConnected and failure reporting.
     */
    private BaseLyraConnection advanceChannel;
    /**
     * Fallback channel whose failures and disconnects are handled without notifying listeners.
     */
    private BaseLyraConnection basicChannel;

    private long startTime = -1;

    /**
     * Set only by the advance handshake; after a basic-only success listeners are notified of a
     * connection while isConnected still returns false.
     */
    private final AtomicBoolean advanceConnected = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final MessageManager sessionManager;
    private final boolean logTiming;

    public OneHopDoubleConnection2(ShareTaskState shareTaskState,ShareTask shareTask, MessageManager messageManager) {
        super(shareTask);
        sessionManager = messageManager;
        logTiming = shareTaskState.isReady();
    }

    private void closeAdvanceChannel() {
        MiShareLogger.debug(TAG,"closeAdvanceChannel");
        if (advanceChannel != null) {
            advanceChannel.disconnect();
            advanceChannel = null;
        }
    }

    private void closeBasicChannel() {
        MiShareLogger.debug(TAG,"closeBasicChannel");
        if (basicChannel != null) {
            basicChannel.disconnect();
            basicChannel = null;
        }
    }

    @Override
    public void connect(RemoteDevice target) {
        MiShareLogger.debug(TAG,"doConnect");
        if (target != null) {
            deviceFinder = new RemoteDeviceSession(getContext(), target) {
                @Override
                public void onDiscoveryTimeout() {
                    String errorInfo = "一碰传设备未找到";
                    StatTracker.recordError(errorInfo,"send");
                    notifyConnectFailed(-3001);
                }

                @Override
                public void onDeviceMatched(RemoteDevice device) {
                    // A match after close() is ignored, so neither channel is started.
                    if (closed.get()) return;
                    if (device != null) {
                        if (device.getExtras() != null) {
                            device.getExtras().putAll(target.getExtras());
                        }
                        // Both channels start on the same matched device; the basic one is started
                        // first.
                        tryBasicConnect(device);
                        tryAdvanceConnect(device);
                    } else {
                        String errorInfo = "一碰传设备未找到";
                        StatTracker.recordError(errorInfo,"send");
                        MiShareLogger.error(TAG, "Fail to find target device, init device=" + target);
                        notifyConnectFailed(-3001);
                    }
                }
            };
            deviceFinder.startListening();
        }
    }

    private void tryAdvanceConnect(RemoteDevice sendDevice) {
        // service_name is read after the target's extras were copied in, so the target's value
        // takes precedence.
        String serviceName = sendDevice.getExtras().getString("service_name");
        MiShareLogger.info(TAG,"tryAdvanceConnect " + "serviceName" + ": " + serviceName);
        // Only the advance attempt sets startTime, so only its duration is measured.
        startTime = SystemClock.elapsedRealtime();
        advanceChannel = new LyraConnection2(task, serviceName);
        ConnectionBuilder.of(advanceChannel).setListener(new DoubleConnectListener(true)).start(sendDevice);
    }

    private void tryBasicConnect(RemoteDevice sendDevice) {
        MiShareLogger.info(TAG,"tryBasicConnect");
        basicChannel = new LyraBasicConnection(task, "miOneHopShareBasic");
        ConnectionBuilder.of(basicChannel).setListener(new DoubleConnectListener(false)).start(sendDevice);
    }

    @Override
    public void close() {
        super.close();
        closed.set(true);
        if (deviceFinder != null) {
            deviceFinder.stopListening();
        }
        closeBasicChannel();
        closeAdvanceChannel();
    }

    @Override
    public boolean isConnected() {
        return advanceConnected.get();
    }

    class DoubleConnectListener implements ConnectCallbackListener {

        /**
         * True for the listener of the advance channel and false for the basic one; every callback
         * branches on it.
         */
        private final boolean advance;

        DoubleConnectListener(boolean advance) {
            this.advance = advance;
        }

        @Override
        public void onDisconnected(int code) {
            // A basic channel disconnect is only logged and never changes state or notifies.
            if (advance) {
                advanceConnected.set(false);
                notifyDisconnected(code);
            }
            MiShareLogger.info(TAG,advance ? "tryAdvanceConnect onDisconnected" : "tryBasicConnect onDisconnected!");
        }

        @Override
        public void onConnected(Connection2 connection, RemoteDevice remoteDevice) {
            // Whichever channel connects first stops discovery.
            deviceFinder.stopListening();
            MiShareLogger.info(TAG,advance ? "tryAdvanceConnect onConnected" : "tryBasicConnect onConnected");
            if (advance && logTiming) {
                StatTracker.recordConnectDuration(SystemClock.elapsedRealtime() - startTime);
            }
            if (null == connection || null == remoteDevice) {
                MiShareLogger.info(TAG,"tryAdvanceConnect onConnected error");
                // A basic channel with a null connection or device simply returns, so no failure
                // reaches listeners.
                if (advance) {
                    onConnectFailed(-3001);
                }
                return;
            }
            MessageManager.ChannelListener2 listener = new MessageManager.ChannelListener2() {

                @Override
                public void onResult(boolean isAdvanceChannel,int code) {
                    // Results from the basic channel are ignored. For the advance channel, only a
                    // result with isAdvanceChannel true is forwarded, with its code.
                    if (advance) {
                        if(isAdvanceChannel){
                            notifyConnectFailed(code);
                        }
                    }
                }

                @Override
                public void onClosed() {
                    // Either listener's close callback releases only the basic channel.
                    closeBasicChannel();
                }

                @Override
                public void onCancelAnim(int code) {
                    // Animation cancels are forwarded as failures from both channels.
                    notifyConnectFailed(code);
                }

                @Override
                public void onHandshake() {
                    if (advance) {
                        advanceConnected.set(true);
                        // After the advance handshake, the manager is asked to close the basic
                        // channel that is no longer needed.
                        sessionManager.closeBasicChannel();
                    }
                    // The basic channel only reports success while the advance channel is not up
                    if (advance || !advanceConnected.get()) {
                        notifyConnected(connection, remoteDevice);
                    }
                }
            };
            sessionManager.onChannelConnected(connection, listener);
        }

        @Override
        public void onConnectFailed(int code) {
            // Only an advance failure records an error, cancels the animation and notifies; a
            // basic failure just disconnects its channel.
            if (advance) {
                String errorInfo = "p2p连接失败 : " + code;
                StatTracker.recordError(errorInfo,"send");
                sessionManager.cancelAnim(code);
                notifyConnectFailed(code);
                if(advanceChannel != null){
                    advanceChannel.disconnect();
                }
            } else {
                if(basicChannel != null){
                    basicChannel.disconnect();
                }
            }
            MiShareLogger.info(TAG,(advance ? "tryAdvanceConnect onConnectFailed " : "tryBasicConnect onConnectFailed ") + code);
        }

        @Override
        public void onConnecting(RemoteDevice remoteDevice) {
            MiShareLogger.info(TAG,advance ? "tryAdvanceConnect onConnecting" : "tryBasicConnect onConnecting!");
            notifyConnecting(remoteDevice);
        }

        @Override
        public void onConfirm(boolean isFastConnect, ConfirmInfoV2 confirmInfo) {
            // The tag is passed as the fast-connect flag, true for the advance channel and false
            // for the basic one, whatever the channel reported.
            notifyConfirm(advance, confirmInfo);
        }
    }
}
