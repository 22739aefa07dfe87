/*
 * Runs a Wi-Fi hotspot with a given ssid and password through a SenderStateMachine and reports
 * start, failure and close to a HostListener. startHostAp() creates and starts the machine,
 * registers a receiver that turns hotspot and Wi-Fi broadcasts into machine messages, stores the
 * config in pendingConfig and queues ENTER. The machine then stops any running hotspot, starts the
 * new one under a 10 s timeout, reports the channel once hosting, and on shutdown() stops the
 * hotspot and waits for it to go down. Closing or failing restores the hotspot config saved by
 * startAp(), notifies the listener and releases the machine and receiver, so one cycle runs at a
 * time.
 */
package wifi.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.miui.mishare.connectivity.NetworkUtils;

import stats.StatTracker;
import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import com.android.internal.util.State;
import com.miui.mishare.connectivity.StateMachineBase;

public class HostManager {
    /**
     * Non-null from startHostAp() until release(); startHostAp() refuses to start while it is set.
     */
    private SenderStateMachine stateMachine;
    private final BroadcastReceiver apStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The broadcast replayed at registration describes the state before this start and is
            // skipped.
            if (isInitialStickyBroadcast()) {
                return;
            }
            // Read once so the null check and the send use the same machine even if release()
            // clears the field meanwhile.
            StateMachineBase sm = stateMachine;
            if (sm == null) {
                MiShareLogger.error("HostManager", "receive wifi state change ,but mSm is null");
                return;
            }
            // -1 marks a broadcast or state that maps to no message, such as enabling or
            // disabling.
            int msgType = -1;
            if (TextUtils.equals(action, "android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                int state = intent.getIntExtra("wifi_state", 0);
                MiShareLogger.debug("HostManager", "wifi ap state changed state=" + state);
                switch (state) {
                    case WifiManager.WIFI_AP_STATE_DISABLED:
                        msgType = SenderStateMachine.AP_STOPPED;
                        break;
                    case WifiManager.WIFI_AP_STATE_ENABLED:
                        msgType = SenderStateMachine.AP_STARTED;
                        break;
                    case WifiManager.WIFI_AP_STATE_FAILED:
                        msgType = SenderStateMachine.AP_START_FAILED;
                        break;
                    default:
                        break;
                }
            } else if (TextUtils.equals(action, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int state = intent.getIntExtra("wifi_state", 0);
                MiShareLogger.debug("HostManager", "wifi state changed state=" + state);
                switch (state) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        msgType = SenderStateMachine.WIFI_STATE_ENABLED;
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        msgType = SenderStateMachine.WIFI_STATE_DISABLED;
                        break;
                    default:
                        break;
                }
            }
            if (msgType != -1) {
                sm.sendMessage(msgType);
            }
        }
    };
    private final WifiShareManager.HostListener listener;
    private final Context context;
    private final AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    private final WifiManager wifiManager;
    /**
     * System hotspot config captured by startAp() before it is replaced; onApClosed() and
     * onApFailed() write it back and clear it so it is restored once.
     */
    private WifiConfiguration savedConfig;
    /**
     * Config of the running hotspot, set on entering HostingState and cleared on close or on
     * entering EnterState.
     */
    private WifiApConfig activeConfig;
    /**
     * Config waiting to be started; StartingState reads it and HostingState moves it to
     * activeConfig.
     */
    private WifiApConfig pendingConfig;
    /**
     * Uptime in ms of the last close, 0 before any close, so a first start gets no delay unless
     * uptime is under 2 s.
     */
    private long lastStopTime;

    public HostManager(Context context, WifiManager wifiManager, WifiShareManager.HostListener listener) {
        this.context = context;
        this.wifiManager = wifiManager;
        this.listener = listener;
    }

    public boolean isHotspotEnabled() {
        return NetworkUtils.isWifiApRunning(context);
    }

    public synchronized void startHostAp(WifiApConfig config) {
        MiShareLogger.debug("HostManager", "prepare softAp");
        if (stateMachine == null) {
            stateMachine = new SenderStateMachine(context);
            stateMachine.start();
            // Registered after the field is set so broadcasts find a machine to message.
            registerApReceiver();
            pendingConfig = config;
            long delay = 0;
            // A start within 2 s of the last close delays ENTER by 2 s. Example: close at uptime
            // 10 000 ms, start at 11 500 ms, difference 1 500 is under 2 000, so ENTER runs at
            // about 13 500 ms.
            if (SystemClock.uptimeMillis() - lastStopTime < 2000) {
                MiShareLogger.debug("HostManager", "operate soft ap too quick ,wait 2 s");
                delay = 2000;
            }
            MiShareLogger.debug("HostManager", String.format("softAp:ssid=%s,5G=%s,channel=%s", config.ssid, config.use5GBand, config.channel));
            stateMachine.sendMessageDelayed(SenderStateMachine.ENTER, config, delay);
        } else {
            // A cycle is already running, so this start is refused with reason 2 and the running
            // cycle is left alone.
            listener.onApFailed(2);
        }
    }

    public void shutdown() {
        MiShareLogger.debug("HostManager", "sm destroyed");
        SenderStateMachine sm = stateMachine;
        // With a machine, its current state decides how DISABLE_HOT_SPOT stops things; without
        // one, the listener hears at once that the hotspot is closed.
        if (sm != null) {
            sm.sendMessage(SenderStateMachine.DISABLE_HOT_SPOT);
        } else {
            listener.onApClosed();
        }
    }

    /**
     * An empty ssid or password throws. The current system AP config is saved first so
     * onApClosed() or onApFailed() can put it back. A failed start sends AP_START_FAILED, which StartingState
     * leaves to DefaultState, where it is only logged. The failure then surfaces through the 10 s
     * AP_START_TIMEOUT.
     */
    private void startAp(WifiApConfig config) {
        if (TextUtils.isEmpty(config.ssid) || TextUtils.isEmpty(config.password)) {
            throw new RuntimeException("you must config ssid and password before start ap");
        }
        savedConfig = NetworkUtils.getWifiApConfig(wifiManager);
        WifiConfiguration configuration = new WifiConfiguration();
        NetworkUtils.fillWifiConfiguration(configuration, config.ssid, config.password, config.use5GBand, config.channel);

        if (NetworkUtils.startWifiAp(context, configuration)) {
            MiShareLogger.debug("HostManager", "start ap succeeded");
        } else {
            MiShareLogger.error("HostManager", "start ap failed");
            if (stateMachine != null) {
                stateMachine.sendMessage(SenderStateMachine.AP_START_FAILED);
            }
            StatTracker.trackError("创建AP失败");
        }
    }

    /**
     * Failure is only logged; callers move on through AP_STOPPED, STOP_TIMEOUT or a direct
     * onApClosed().
     */
    private void stopAp() {
        if (NetworkUtils.stopWifiAp(context)) {
            MiShareLogger.debug("HostManager", "doStopWifiAp succeeded");
        } else {
            MiShareLogger.error("HostManager", "doStopWifiAp failed");
        }
    }

    private void onApClosed() {
        MiShareLogger.debug("HostManager", "onApClosed");
        activeConfig = null;
        if (savedConfig != null) {
            NetworkUtils.setWifiApConfig(wifiManager, savedConfig);
            savedConfig = null;
        }
        if (listener != null) {
            listener.onApClosed();
        }
        // Recorded before release() so a startHostAp() within the next 2 s waits before starting.
        lastStopTime = SystemClock.uptimeMillis();
        release();
    }

    /**
     * Reports reason 1, stops any partly started AP, puts back the saved AP config and releases
     * the machine.
     */
    private void onApFailed() {
        pendingConfig = null;
        if (listener != null) {
            listener.onApFailed(1);
        }
        stopAp();
        if (savedConfig != null) {
            NetworkUtils.setWifiApConfig(wifiManager, savedConfig);
            savedConfig = null;
        }
        release();
    }

    private void onApStarted(int channel) {
        MiShareLogger.debug("HostManager", "onApStarted, channel=" + channel);
        if (listener != null) {
            // Reached once per stay in HostingState, through AP_ENABLED.
            listener.onApStarted(channel);
        }
    }

    /**
     * Unregisters first, then quits and clears the machine, so later broadcasts are dropped and
     * startHostAp() can start a new cycle.
     */
    private synchronized void release() {
        MiShareLogger.debug("HostManager", "onDestroy");
        unregisterApReceiver();
        if (stateMachine != null) {
            stateMachine.quit();
            stateMachine = null;
        }
    }

    private void registerApReceiver() {
        MiShareLogger.debug("HostManager", "registerApStatusReceiver");
        // The flag keeps the receiver from being registered twice and, in unregisterApReceiver(),
        // from being unregistered without a registration.
        if (receiverRegistered.get()) {
            MiShareLogger.warn("HostManager", "receiver already registered");
            return;
        }
        receiverRegistered.set(true);
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(apStateReceiver, intentFilter);
    }

    private void unregisterApReceiver() {
        MiShareLogger.debug("HostManager", "unregisterApStatusReceiver");
        if (!receiverRegistered.get()) {
            MiShareLogger.warn("HostManager", "receiver already unregistered");
            return;
        }
        context.unregisterReceiver(apStateReceiver);
        receiverRegistered.set(false);
    }

    /**
     * Only releases: a running hotspot keeps running, the saved config is not written back and the
     * listener is not called.
     */
    public void destroy() {
        release();
    }

    public class SenderStateMachine extends StateMachineBase {
        public static final int ENTER = 0;
        public static final int AP_STARTED = 2;
        public static final int AP_STOPPED = 3;
        public static final int AP_START_FAILED = 4;
        public static final int WIFI_STATE_ENABLED = 5;
        public static final int WIFI_STATE_DISABLED = 6;
        public static final int AP_START_TIMEOUT = 8;
        public static final int DISABLE_HOT_SPOT = 9;
        public static final int STOP_TIMEOUT = 10;
        public static final int AP_ENABLED = 11;

        private final State enterState = new EnterState();
        private final State defaultState = new DefaultState();
        private final State preparingState = new PreparingState();
        private final State startingState = new StartingState();
        private final State hostingState = new HostingState();
        private final State stoppingState = new StoppingState();

        /**
         * Parent of every other state, so it sees all messages they leave unhandled:
         * DISABLE_HOT_SPOT before hosting stops the hotspot and closes at once, a second ENTER is
         * ignored, AP_START_TIMEOUT becomes onApFailed(), and the rest, AP_START_FAILED included,
         * is only logged; returning true keeps all of them off the unhandled path.
         */
        private class DefaultState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("HostManager", "entering DefaultState");
            }

            @Override
            public boolean processMessage(Message message) {
                MiShareLogger.debug("HostManager", "StateMachine: DefaultState, processMessage: " + message.what);

                switch (message.what) {
                    case SenderStateMachine.DISABLE_HOT_SPOT:
                        stopAp();
                        onApClosed();
                        break;
                    case SenderStateMachine.ENTER:
                        MiShareLogger.warn("HostManager", "ap is starting  , start new ap ,ignore");
                        break;
                    case SenderStateMachine.AP_START_TIMEOUT:
                        onApFailed();
                        break;
                    case SenderStateMachine.WIFI_STATE_ENABLED:
                    case SenderStateMachine.WIFI_STATE_DISABLED:
                        break;
                    default:
                        MiShareLogger.debug("HostManager", "not handled message leads to error what=" + message.what);
                        break;

                }
                return true;
            }
        }

        private class EnterState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("HostManager", "entering EnterState");
                activeConfig = null;
            }

            @Override
            public boolean processMessage(Message message) {
                MiShareLogger.debug("HostManager", "StateMachine: EnterState, processMessage: " + message.what);
                if (message.what == SenderStateMachine.ENTER) {
                    // A hotspot that is already running is stopped first in PreparingState;
                    // otherwise the start happens directly.
                    transitionTo(NetworkUtils.isWifiApRunning(context) ? preparingState : startingState);
                    return true;
                }
                return false;
            }
        }

        private class PreparingState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("HostManager", "entering PreparingState");
                stopAp();
            }

            @Override
            public boolean processMessage(Message message) {
                MiShareLogger.debug("HostManager", "StateMachine: PreparingState, processMessage: " + message.what);
                // Only AP_STOPPED moves on to StartingState; other messages go to DefaultState.
                if (message.what == SenderStateMachine.AP_STOPPED) {
                    transitionTo(startingState);
                    return true;
                }
                return false;
            }
        }

        private class StartingState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("HostManager", "entering StartingState");
                startAp(pendingConfig);
                // Removed on entering HostingState; if it fires first, DefaultState reports the
                // failure.
                sendMessageDelayed(SenderStateMachine.AP_START_TIMEOUT, 10000L);
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled = true;
                MiShareLogger.debug("HostManager", "StateMachine: StartingState, processMessage: " + message.what);
                switch (message.what) {
                    case SenderStateMachine.AP_STARTED:
                        transitionTo(hostingState);
                        break;
                    // An AP_STOPPED while starting is ignored rather than treated as a close.
                    case SenderStateMachine.AP_STOPPED:
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        }

        private class HostingState extends State {
            /**
             * Makes AP_ENABLED report only once per stay in this state; exit() resets it for the
             * next cycle.
             */
            boolean apStarted = false;

            @Override
            public void enter() {
                MiShareLogger.debug("HostManager", "entering HostingState");
                activeConfig = pendingConfig;
                pendingConfig = null;
                removeMessages(SenderStateMachine.AP_START_TIMEOUT);
                // Start is reported 2 s after entering. arg1 carries the channel of the active
                // config to the listener.
                sendMessageDelayed(SenderStateMachine.AP_ENABLED, activeConfig.channel, 2000L);
            }

            @Override
            public void exit() {
                apStarted = false;
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled = true;
                MiShareLogger.debug("HostManager", "StateMachine: HostingState, processMessage: " + message.what);
                switch (message.what) {
                    case SenderStateMachine.WIFI_STATE_ENABLED:
                    case SenderStateMachine.WIFI_STATE_DISABLED:
                    case 7:
                        break;
                    case SenderStateMachine.AP_ENABLED:
                        // Removing any further queued AP_ENABLED and checking the flag both keep
                        // onApStarted() to one call.
                        removeMessages(SenderStateMachine.AP_ENABLED);
                        if (!apStarted) {
                            apStarted = true;
                            onApStarted(message.arg1);
                        }
                        break;
                    case SenderStateMachine.DISABLE_HOT_SPOT:
                        // Deferred before the transition so StoppingState receives the same
                        // DISABLE_HOT_SPOT and performs the stop there.
                        deferMessage(message);
                        transitionTo(stoppingState);
                        break;
                    case SenderStateMachine.AP_STOPPED:
                        // The hotspot went down without a shutdown request, so the cycle closes
                        // directly.
                        onApClosed();
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        }

        private class StoppingState extends State {
            /**
             * Set when AP_STOPPED arrives with Wi-Fi off; the close then waits for
             * WIFI_STATE_ENABLED or STOP_TIMEOUT, whichever comes first.
             */
            boolean waitingForWifiOff = false;

            @Override
            public void enter() {
                MiShareLogger.debug("HostManager", "enter StoppingState");
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled = true;
                switch (message.what) {
                    case SenderStateMachine.WIFI_STATE_ENABLED:
                        if (waitingForWifiOff) {
                            MiShareLogger.debug("HostManager", "stopping state wifi enabled");
                            waitingForWifiOff = false;
                            removeMessages(SenderStateMachine.STOP_TIMEOUT);
                            onApClosed();
                        }
                        break;
                    case SenderStateMachine.DISABLE_HOT_SPOT:
                        waitingForWifiOff = false;
                        stopAp();
                        // If no AP_STOPPED arrives within 3 s, STOP_TIMEOUT closes anyway.
                        sendMessageDelayed(SenderStateMachine.STOP_TIMEOUT, 3000L);
                        break;
                    case SenderStateMachine.WIFI_STATE_DISABLED:
                        break;
                    case SenderStateMachine.STOP_TIMEOUT:
                        onApClosed();
                        break;
                    case SenderStateMachine.AP_STOPPED:
                        // The first timeout is cancelled and, with Wi-Fi off, replaced by a fresh
                        // 3 s wait. Example: AP_STOPPED 1 s after the stop with Wi-Fi off closes 4
                        // s after the stop at the latest, sooner if Wi-Fi comes on.
                        removeMessages(SenderStateMachine.STOP_TIMEOUT);
                        boolean wifiEnabled = wifiManager.isWifiEnabled();
                        MiShareLogger.debug("HostManager", "receive ap disabled,wifiEnable=" + wifiEnabled);
                        if (wifiEnabled) {
                            onApClosed();
                        } else {
                            waitingForWifiOff = true;
                            sendMessageDelayed(SenderStateMachine.STOP_TIMEOUT, 3000L);
                        }
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        }

        public SenderStateMachine(Context context) {
            super("SenderStateMachine");
            this.context = context;
            // Every state is a child of DefaultState; the machine starts in EnterState and waits
            // for the ENTER queued by startHostAp().
            addState(defaultState);
            addState(enterState, defaultState);
            addState(preparingState, defaultState);
            addState(startingState, defaultState);
            addState(hostingState, defaultState);
            addState(stoppingState, defaultState);
            setInitialState(enterState);
        }

        private final Context context;
    }
}
