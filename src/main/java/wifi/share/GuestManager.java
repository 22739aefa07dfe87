/*
 * Connects this device as a client to a given Wi-Fi access point and reports success, failure or
 * disconnection to a listener. connect() starts a GuestStateMachine on first use, registers a
 * Wi-Fi state receiver and a network callback, stores the target config and sends
 * CONNECT_TO_AP_CMD. The receiver and callback turn system events into machine messages, which
 * move the machine from idle to connecting (add and enable a network entry, retry) to connected
 * (optionally bind the process to the network) and then to stopping, which undoes the entry,
 * binding and setting and tears the machine down. connectingConfig, networkId, boundNetwork and
 * bound are shared between the caller's thread, the callbacks and the machine's states.
 */
package wifi.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.mishare.connectivity.NetworkUtils;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import com.android.internal.util.State;
import com.miui.mishare.connectivity.StateMachineBase;

public class GuestManager {
    private Context context;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final WifiP2pManager p2pManager;

    /**
     * Keeps registerReceivers() and unregisterReceivers() from acting twice, so repeated connect()
     * calls register the receiver and callback once and a second unregister is skipped.
     */
    private AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    /**
     * Created lazily by connect() and set back to null by release(), so a connect() after teardown
     * builds a fresh machine.
     */
    private GuestStateMachine stateMachine;
    private WifiShareManager.GuestListener listener;
    /**
     * Target of the current attempt; ConnectingState reads it on the machine thread, and
     * onConnectSuccess() moves it to connectedConfig.
     */
    private WifiApConfig connectingConfig;
    /**
     * Id returned by addNetwork() for the latest attempt; isConnectedToTarget() compares the live
     * connection against it, and cleanup() and destroy() remove that entry and reset it.
     */
    private int networkId = WifiConfiguration.INVALID_NETWORK_ID;
    /**
     * Config of the established connection, used by connect() to skip reconnecting to the same
     * ssid and password.
     */
    private WifiApConfig connectedConfig;
    /**
     * Wi-Fi network last recorded by updateNetwork(); onConnectSuccess() binds the process to it.
     */
    private Network boundNetwork;
    /**
     * True only while a process binding was made, so cleanup() and destroy() clear it once.
     */
    private boolean bound = false;

    public GuestManager(Context context, WifiShareManager.GuestListener listener) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) (this.context.getSystemService(Context.CONNECTIVITY_SERVICE));
        this.p2pManager = (WifiP2pManager) (this.context.getSystemService(Context.WIFI_P2P_SERVICE));
        // connect() and disconnect() call the listener without a null check, so it must be
        // non-null for them.
        this.listener = listener;
    }

    synchronized void connect(WifiApConfig config) {
        // The shortcut needs an existing machine in connectedState whose stored config matches by
        // ssid and password; a matching call reports success again without touching Wi-Fi.
        if (this.stateMachine == null) {
            this.stateMachine = new GuestStateMachine();
            this.stateMachine.start();
        } else if (this.stateMachine.getCurrentState() == this.stateMachine.connectedState && WifiApConfig.isSameConfig(config, connectedConfig)) {
            // 如果当前已经连接到目标device ap，直接回调连接成功
            this.listener.onConnectSuccess();
            return;
        }
        MiShareLogger.debug("GuestManager", "connect host ap, ssid:" + config.ssid + " , channel=" + config.channel);
        // Runs before the command is sent so the receiver and callback are live when
        // ConnectingState starts changing Wi-Fi.
        registerReceivers();
        // Stored before the command is queued because ConnectingState reads it on the machine
        // thread; connectedConfig is cleared so the same-config shortcut cannot apply until this
        // attempt succeeds.
        connectingConfig = config;
        connectedConfig = null;
        // Only IdleState handles this command; in any other state it falls through to
        // FailureState, which reports a connect failure and tears everything down.
        this.stateMachine.sendMessage(GuestStateMachine.CONNECT_TO_AP_CMD);
    }

    synchronized void disconnect() {
        MiShareLogger.debug("GuestManager", "performDisconnect");
        // With no machine there is nothing to undo, so the listener hears onDisconnected() at
        // once; otherwise the state receiving DISCONNECT_AP_CMD decides how to disconnect and
        // clean up.
        if (this.stateMachine != null) {
            this.stateMachine.sendMessage(GuestStateMachine.DISCONNECT_AP_CMD);
        } else {
            this.listener.onDisconnected();
        }
    }

    private void registerReceivers() {
        if (!receiverRegistered.get()) {
            receiverRegistered.set(true);
            this.context.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            NetworkRequest request = (new NetworkRequest.Builder()).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            // init=true only records the current network; a machine message here would arrive
            // before CONNECT_TO_AP_CMD, and IdleState would pass it to FailureState as a failure.
            updateNetwork(true);
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    /**
     * Gate for process binding in onConnectSuccess(): both the slave Wi-Fi check and the chip
     * check must hold.
     */
    private boolean isAvailable() {
        return NetworkUtils.isSlaveWifiEnabled(context) && DeviceUtil.isMediatekChip();
    }

    private void resetWifiAp() {
        NetworkUtils.stopWifiAp(context);
    }

    private void unregisterReceivers() {
        if (receiverRegistered.get()) {
            receiverRegistered.set(false);
            this.context.unregisterReceiver(wifiStateReceiver);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            // Dropped so the next registration starts from whatever network is current then.
            boundNetwork = null;
        }
    }

    /**
     * Both network callbacks ignore the network they are given and call this, which re-reads the
     * current Wi-Fi network. Example: registered while on network A, boundNetwork becomes A; when
     * the device moves to B, the callback sees B differs from A, sends LOST_WIFI_NETWORK, then, if
     * B reports the Wi-Fi transport, stores B and sends AVAILABLE_WIFI_NETWORK.
     */
    private void updateNetwork(boolean init) {
        Network network = NetworkUtils.getCurrentWifiNetwork(wifiManager);
        // Read once so the null check and the send use the same machine reference.
        GuestStateMachine machine = stateMachine;
        // An unchanged network, including null to null, sends nothing.
        if (Objects.equals(boundNetwork, network)) {
            return;
        }
        // A different network, or none, first counts as losing the old one.
        if (boundNetwork != null) {
            boundNetwork = null;
            if (!init && machine != null)
                machine.sendMessage(GuestStateMachine.LOST_WIFI_NETWORK);
        }
        if (network == null) {
            return;
        }
        // A network with no capabilities or without the Wi-Fi transport is not stored, so
        // boundNetwork stays null.
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return;
        }
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return;
        }
        boundNetwork = network;
        if (!init && machine != null)
            machine.sendMessage(GuestStateMachine.AVAILABLE_WIFI_NETWORK);
    }

    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.equals(action, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                return;
            }
            // The sticky broadcast replayed at registration reflects the existing state rather
            // than a change, so it is skipped.
            if (isInitialStickyBroadcast()) {
                return;
            }
            // Only enabled and disabled become messages; enabling, disabling and unknown states
            // are ignored, as is everything before a machine exists.
            int state = intent.getIntExtra("wifi_state", 0);
            switch (state) {
                case WifiManager.WIFI_STATE_ENABLED:
                    if (stateMachine == null) {
                        return;
                    }
                    stateMachine.sendMessage(GuestStateMachine.WIFI_ENABLED);
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    if (stateMachine == null) {
                        return;
                    }
                    stateMachine.sendMessage(GuestStateMachine.WIFI_DISABLED);
                    break;
            }
        }
    };

    /**
     * Both callbacks only re-evaluate; a callback that leaves the current Wi-Fi network unchanged
     * sends nothing.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            updateNetwork(false);
        }

        @Override
        public void onLost(Network network) {
            updateNetwork(false);
        }
    };

    private void updateWifiState(int state) {
        MiShareLogger.debug("GuestManager", "updateWifiStateChanged,state=" + state);
        // connecting (1) leaves the setting as it is; connected (2) stores 1, anything else stores 0
        switch (state) {
            case 1:
                break;
            case 2:
                Settings.System.putInt(context.getContentResolver(), "mishare_wifi_connect_state", 1);
                break;
            default:
                Settings.System.putInt(context.getContentResolver(), "mishare_wifi_connect_state", 0);
                break;
        }
    }

    /**
     * Each call adds a new network entry and overwrites networkId, so after a retry
     * isConnectedToTarget() compares against the latest entry only; updateWifiState(1) leaves the
     * stored setting unchanged.
     */
    private void connectToAp(WifiApConfig config) {
        WifiManager wifiManager = this.wifiManager;
        WifiConfiguration configuration = new WifiConfiguration();
        NetworkUtils.fillConnectApConfiguration(configuration, config.ssid, config.password, config.channel);
        networkId = wifiManager.addNetwork(configuration);

        // When slave Wi-Fi is configured, a P2P channel is opened on the main looper around the
        // enable and reconnect calls and closed in finally even if they throw; errors from close
        // are ignored.
        WifiP2pManager.Channel channel = null;
        try {
            // 连接WIFI时，强规避断开分身WiFi
            if (NetworkUtils.isSlaveWifiConfigured(context)) {
                channel = p2pManager.initialize(context, context.getMainLooper(), null);
                MiShareLogger.warn("GuestManager", "disconnect slave wifi.");
            }
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                    MiShareLogger.warn("GuestManager", "restore slave wifi.");
                } catch (Exception e) {
                }
            }
        }
        updateWifiState(1);
    }

    private void disconnectWifi() {
        this.wifiManager.disconnect();
    }

    private void enableWifi() {
        this.wifiManager.setWifiEnabled(true);
    }

    /**
     * Clears the pending config, reports the failure, removes the added network entry, clears any
     * process binding, writes 0 to the setting and stops the machine. isTimeout is only logged.
     */
    private void onConnectFail(boolean isTimeout) {
        MiShareLogger.debug("GuestManager", "onConnectFail isTimeout=" + isTimeout);
        this.connectingConfig = null;
        if (this.listener != null) {
            this.listener.onConnectFail();
        }
        destroy();
    }

    private void onConnectSuccess() {
        // connectedConfig takes the pending config so a later connect() with the same ssid and
        // password can report success without reconnecting.
        this.connectedConfig = this.connectingConfig;
        updateWifiState(2);
        this.connectingConfig = null;
        if (this.listener != null) {
            this.listener.onConnectSuccess();
        }

        // Kept in bound so cleanup() and destroy() clear the binding only when one was made.
        bound = isAvailable();
        if (bound) {
            // 绑定到手机进程的DEFAULT_NETWORK中
            connectivityManager.bindProcessToNetwork(boundNetwork);
        }
    }

    /**
     * Quits the machine and drops the configs so the next connect() builds a new machine. Network
     * removal and unbinding are left to cleanup(), onConnectFail() and destroy(), which run before
     * this.
     */
    private synchronized void release() {
        MiShareLogger.debug("GuestManager", "onDestroy");
        if (this.stateMachine != null) {
            this.stateMachine.quit();
        }
        unregisterReceivers();
        networkId = WifiConfiguration.INVALID_NETWORK_ID;
        this.stateMachine = null;
        this.connectedConfig = null;
        this.connectingConfig = null;
    }

    /**
     * Unlike destroy(), notifies the listener first; stopping the machine is left to release(),
     * which every caller runs right after.
     */
    private void cleanup() {
        if (this.listener != null) {
            this.listener.onDisconnected();
        }
        if (this.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
            this.wifiManager.removeNetwork(this.networkId);
            this.networkId = WifiConfiguration.INVALID_NETWORK_ID;
        }
        updateWifiState(0);
        if (bound) {
            bound = false;
            connectivityManager.bindProcessToNetwork(null);
        }
    }

    /**
     * Removes the added network entry, clears any process binding, writes 0 to the setting and
     * stops the machine without notifying the listener.
     */
    public void destroy() {
        if (this.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
            this.wifiManager.removeNetwork(this.networkId);
            this.networkId = WifiConfiguration.INVALID_NETWORK_ID;
        }
        if (bound) {
            bound = false;
            connectivityManager.bindProcessToNetwork(null);
        }
        updateWifiState(0);
        release();
    }

    class GuestStateMachine extends StateMachineBase {
        private FailureState defaultState = new FailureState();
        private IdleState idleState = new IdleState();
        private ConnectingState connectingState = new ConnectingState();
        private ConnectedState connectedState = new ConnectedState();
        private StoppingState stoppingState = new StoppingState();
        private static final int CONNECT_TO_AP_CMD = 3;
        private static final int DISCONNECT_AP_CMD = 4;
        private static final int CONNECT_TIMEOUT = 8;
        private static final int WIFI_DISABLED = 2;
        private static final int AVAILABLE_WIFI_NETWORK = 6;
        private static final int LOST_WIFI_NETWORK = 7;
        private static final int WIFI_ENABLED = 1;
        private static final int RETRY_CONNECT = 5;

        /**
         * Parent of the idle, connecting and connected states, so it receives every message they
         * leave unhandled: DISCONNECT_AP_CMD disconnects and tears down fully, CONNECT_TIMEOUT is
         * reported as a timed-out failure and any other message as a plain connect failure;
         * returning true keeps all of them off the unhandled path.
         */
        class FailureState extends State {
            @Override
            public void enter() {
                super.enter();
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case DISCONNECT_AP_CMD:
                        disconnectWifi();
                        cleanup();
                        release();
                        break;
                    case CONNECT_TIMEOUT:
                        onConnectFail(true);
                        break;
                    default:
                        onConnectFail(false);
                }
                return true;
            }
        }

        class IdleState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("GuestManager", "enterState");
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case CONNECT_TO_AP_CMD:
                        transitionTo(connectingState);
                        // ConnectingState does not handle this timeout, so if it fires before
                        // ConnectedState removes it, FailureState turns it into
                        // onConnectFail(true).
                        sendMessageDelayed(CONNECT_TIMEOUT, 20000L);
                        return true;
                }
                return false;
            }
        }

        class ConnectingState extends State {
            @Override
            public void enter() {
                // Any hotspot state other than disabled, enabling or failed included, triggers a
                // stop before the client connect.
                if (NetworkUtils.getApState(context) != WifiManager.WIFI_AP_STATE_DISABLED) {
                    resetWifiAp();
                }
                if (!wifiManager.isWifiEnabled()) {
                    enableWifi();
                }
                connectToAp(connectingConfig);
                // Only one RETRY_CONNECT is queued here; later retries are sent only when a
                // non-target network shows up.
                sendMessageDelayed(RETRY_CONNECT, 10000L);// 10s检测超时机制
            }

            /**
             * A null WifiInfo or a different network id counts as not connected; on a match the
             * unvalidated network is accepted before returning true.
             */
            private boolean isConnectedToTarget() {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    MiShareLogger.debug("GuestManager", "isConnectTargetAP, connectNetworkId="
                            + networkId + ", connectedNetworkId=" + info.getNetworkId());
                    if (info.getNetworkId() == networkId) {
                        NetworkUtils.acceptUnvalidatedNetwork(connectivityManager, wifiManager);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case WIFI_ENABLED:
                        break;
                    case WIFI_DISABLED:
                        // The attempt continues after turning Wi-Fi back on, still bounded by the
                        // 20 s timeout.
                        enableWifi();
                        break;
                    case AVAILABLE_WIFI_NETWORK:
                        if (isConnectedToTarget()) {
                            transitionTo(connectedState);
                        } else {
                            // 如果是连接到非目标AP，则重试连接直到成功
                            MiShareLogger.warn("GuestManager", "connect other ap ,so retry");
                            sendMessage(RETRY_CONNECT);
                        }
                        break;
                    case RETRY_CONNECT:
                        connectToAp(connectingConfig);
                        break;
                    // Losing the previous network is expected while switching to the target, so it
                    // is ignored.
                    case LOST_WIFI_NETWORK:
                        break;
                    default:
                        // Unhandled messages, CONNECT_TIMEOUT and a repeated CONNECT_TO_AP_CMD
                        // included, go up to FailureState.
                        return false;
                }
                return true;
            }
        }

        class ConnectedState extends State {
            @Override
            public void enter() {
                // Both are removed so neither a retry nor the 20 s timeout can act on the finished
                // connection.
                removeMessages(RETRY_CONNECT);
                removeMessages(CONNECT_TIMEOUT);
                MiShareLogger.debug("GuestManager", "enter ConnectedState");
                onConnectSuccess();
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case DISCONNECT_AP_CMD:
                        disconnectWifi();
                        break;
                    case LOST_WIFI_NETWORK:
                        MiShareLogger.debug("GuestManager", "ConnectedState wifi disconnected");
                        break;
                    case WIFI_DISABLED:
                        MiShareLogger.debug("GuestManager", "ConnectedState wifiDisabled");
                        break;
                    default:
                        return false;
                }
                // Each of the three handled messages leads to StoppingState, which reports
                // onDisconnected() and tears down; other messages go to FailureState.
                transitionTo(stoppingState);
                return true;
            }
        }

        /**
         * Has no parent, and release() quits the machine from enter(); a DISCONNECT_AP_CMD still
         * queued ahead of the quit only repeats onDisconnected(), and other messages return
         * unhandled.
         */
        class StoppingState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("GuestManager", "enter StoppingState");
                cleanup();
                release();
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case DISCONNECT_AP_CMD:
                        listener.onDisconnected();
                        break;
                    default:
                        return super.processMessage(msg);
                }
                return true;
            }
        }

        protected GuestStateMachine() {
            super("GuestStateMachine");
            // idleState, connectingState and connectedState share FailureState as parent, while
            // stoppingState stands alone.
            addState(defaultState);
            addState(idleState, defaultState);
            addState(connectingState, defaultState);
            addState(connectedState, defaultState);
            addState(stoppingState);
            setInitialState(idleState);
        }
    }
}
