/*
 * Coordinates the BLE central, peripheral and PC transfer managers and serialises advertising and
 * discovery requests through a state machine on the main looper. The request methods only post
 * integer message codes. The current Bluetooth state then decides whether a code acts, is ignored,
 * or first triggers enabling the adapter. Adapter on/off events arrive through a registered
 * observer as codes 3 and 4, which the parent default state turns into transitions to the enabled
 * or disabled state. Calls such as connect and the PC task methods bypass the machine and go
 * straight to the managers.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import app.device.BluetoothStateManager;
import com.miui.mishare.AdvertisingConfig;
import com.miui.mishare.connectivity.ConnectivityService;
import com.miui.mishare.connectivity.Device;
import com.miui.mishare.connectivity.P2pInfo;
import com.miui.mishare.connectivity.ble.central.BleCentralManager;
import com.miui.mishare.connectivity.pc.model.WifiApTaskInfo;
import app.ble.PCBleManager;
import app.ble2.BlePeripheralManager;
import com.android.internal.util.State;
import com.miui.mishare.connectivity.StateMachineBase;
import app.util2.MiShareLogger;

public class BleConnectionManager {
    private final BluetoothAdapter bluetoothAdapter2;
    /**
     * Forwards adapter on/off notifications into the machine; it is registered in the constructor
     * and unregistered in destroy.
     */
    private final BtStateListener btStateListener = new BtStateListener();
    /**
     * Shared callback for every peripheral startAdvertising call made by the enabled state; it
     * only logs the outcome.
     */
    private final AdvertiseCallback2 advertiseCallback = new AdvertiseCallback2() {
        @Override
        public void onFailure() {
            MiShareLogger.debug("BleConnectionManager", "startAdvertise failure");
        }

        @Override
        public void onSuccess() {
            MiShareLogger.debug("BleConnectionManager", "startAdvertise success");
        }
    };
    private final AdvertiseCallback2 statusCallback = new AdvertiseCallback2() {
        @Override
        public void onFailure() {
            MiShareLogger.error("BleConnectionManager", "startStatusBroadcast failure");
        }

        @Override
        public void onSuccess() {
            MiShareLogger.debug("BleConnectionManager", "startStatusBroadcast success");
        }
    };
    private BleCentralManager centralManager;
    private PCBleManager transferManager;
    private BlePeripheralManager peripheralManager;
    private Context context;
    private BleStateMachine stateMachine;

    /**
     * Throws when the device lacks BLE. The order is required: context must be set before the
     * machine reads it to pick its initial state. transferManager must exist before start(),
     * because entering the disabled state calls its disable(). The observer is registered last,
     * once the machine is running.
     */
    public BleConnectionManager(Context context) {
        if (!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            throw new UnsupportedOperationException("No BLE support");
        }
        this.context = context;
        this.bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
        this.centralManager = new BleCentralManager(this);
        this.peripheralManager = new BlePeripheralManager(this);
        this.transferManager = new PCBleManager(this.context);
        this.transferManager.enable();
        this.stateMachine = new BleStateMachine();
        this.stateMachine.start();
        BluetoothStateManager.getInstance().register(this.context, this.btStateListener);
    }

    /**
     * Throws UnsupportedOperationException unconditionally; the enabled state calls it for code 2.
     */
    private void throwUnsupported() {
        throw new UnsupportedOperationException("?");
    }

    /**
     * If the adapter is already on, no state-change event will follow, so code 3 is posted
     * directly to move the machine out of the enabling state. Otherwise the adapter is asked to
     * enable, and the observer later reports 3. With a null adapter the machine stays in the
     * enabling state.
     */
    private void enableBluetooth() {
        MiShareLogger.debug("BleConnectionManager", "enableBluetooth");
        MiShareLogger.debug("BleConnectionManager", "mBtAdapter: " + this.bluetoothAdapter2);
        if (this.bluetoothAdapter2 != null) {
            if (this.bluetoothAdapter2.isEnabled()) {
                MiShareLogger.debug("BleConnectionManager", "bluetooth already enabled, send BLUETOOTH_ON directly");
                sendMessage(3);
            } else {
                this.bluetoothAdapter2.enable();
            }
        } else {
            MiShareLogger.error("BleConnectionManager", "mBtAdapter is null, cannot enable bluetooth");
        }
    }

    private void sendMessage(int what) {
        sendMessageWithPayload(what, null);
    }

    /**
     * Requests are dropped silently once destroy has nulled the machine; the null-obj check picks
     * the overload without a payload.
     */
    private void sendMessageWithPayload(int what, Object obj) {
        if (this.stateMachine != null) {
            if (obj == null) {
                this.stateMachine.sendMessage(what);
            } else {
                this.stateMachine.sendMessage(what, obj);
            }
        }
    }

    /**
     * Acts only in the enabled state, which starts the peripheral server and then, through code
     * 14, the advertisement. In the disabled state it only triggers an enable request.
     */
    public void startAdvertising(AdvertisingConfig config) {
        sendMessageWithPayload(5, config);
    }

    /**
     * When sending, the central manager's device list is cleared before discovery is queued, so
     * results from earlier scans are not kept.
     */
    public void startDiscovery(boolean isSend) {
        if (isSend) {
            this.centralManager.clearDevices();
        }
        MiShareLogger.debug("BleConnectionManager", "startDiscovery");
        sendMessage(7);
    }

    public void stopAdvertising() {
        sendMessage(6);
    }

    public void stopDiscovery() {
        sendMessage(8);
    }

    /**
     * Skipped once destroy has nulled the transfer manager.
     */
    public void reportTransferState(int event) {
        if (this.transferManager != null) {
            this.transferManager.handleEvent(event);
        }
    }

    public void writeP2pInfo(Device device, P2pInfo info) {
        this.centralManager.sendP2pInfo(device, info);
    }

    /**
     * Takes effect only after a start has fully succeeded and code 11 has enabled activation;
     * otherwise the enabled state consumes it without action.
     */
    public void activateAdvertise() {
        sendMessage(9);
    }

    public void cancelPcTask(int type, int stateId) {
        this.transferManager.requestAdvertiseCancel(type, stateId);
    }

    public void sendPcTaskInfo(int type, WifiApTaskInfo taskInfo) {
        this.transferManager.sendApInfo(type, taskInfo);
    }

    public void sendPcTaskReady(int event, boolean isPrivate, WifiApTaskInfo taskInfo) {
        this.transferManager.sendApInfoWithFlag(event, isPrivate, taskInfo);
    }

    /**
     * Afterwards the posting methods are no-ops, but connect, disconnect, the PC task methods and
     * other direct calls dereference the nulled managers, so none of them may be called.
     */
    public void destroy() {
        MiShareLogger.debug("BleConnectionManager", "cleanUp");
        // Quits ahead of pending requests so none run after the managers below are released.
        this.stateMachine.quitNow();
        this.stateMachine = null;
        this.centralManager.close();
        this.centralManager = null;
        this.peripheralManager.release();
        this.peripheralManager = null;
        this.transferManager.release();
        this.transferManager = null;
        BluetoothStateManager.getInstance().unregister(this.context, this.btStateListener);
        this.context = null;
    }

    /**
     * Runs outside the machine: PC-side scanning is paused while the central connection is made,
     * and disconnect resumes it.
     */
    public void connect(String address) {
        this.centralManager.connect(address);
        this.transferManager.stopScanning();
    }

    public void setConnecting(boolean force) {
        sendMessage(12);
    }

    public Context getContext() {
        return this.context;
    }

    public void disconnect(String address) {
        this.centralManager.disconnect(address);
        this.transferManager.startScanning();
    }

    /**
     * Code 11 is queued before 9, so when activation is requested here the enabled state has
     * already set activateEnabled by the time it handles 9.
     */
    public void onIdle(boolean noMoreActivate) {
        sendMessage(11);
        if (noMoreActivate) {
            activateAdvertise();
        }
    }

    public void readDeviceStatus(String address) {
        this.centralManager.readDeviceStatus(address);
    }

    public void respondPcTask(int deviceType, int direction, boolean enableDualBand) {
        this.transferManager.sendConnectRequest(deviceType, direction, enableDualBand);
    }

    /**
     * Uses two channels. Code 13 carries busy (arg1 is 1 or 0) and the error (arg2) to the
     * peripheral manager through the machine, while the transfer state goes directly to the
     * transfer manager. Mapping: IDLE→1, SENDING→7, RECEIVING→8, and any other value, including
     * null, →1.
     */
    public void updateNetworkState(boolean busy, int error, ConnectivityService.TransferState tranStatus) {
        int bleTranStatus;
        MiShareLogger.debug("BleConnectionManager", "setBusy busy:" + busy + " reason:" + error + " tranStatus:" + tranStatus);

        if (this.stateMachine != null) {
            Message msg = Message.obtain();
            msg.what = 13;
            msg.arg1 = busy ? 1 : 0;
            msg.arg2 = error;
            this.stateMachine.sendMessage(msg);
        }
        // The machine message above is still posted when the transfer manager is already gone.
        if (this.transferManager == null) {
            return;
        }
        this.transferManager.setBusyStatus(tranStatus);
        if (tranStatus == ConnectivityService.TransferState.IDLE) {
            bleTranStatus = 1;
        } else if (tranStatus == ConnectivityService.TransferState.SENDING) {
            bleTranStatus = 7;
        } else if (tranStatus == ConnectivityService.TransferState.RECEIVING) {
            bleTranStatus = 8;
        } else {
            bleTranStatus = 1;
        }
        this.transferManager.setBusyStatus(tranStatus);
        reportTransferState(bleTranStatus);
    }

    public void setP2pMacAddress(String uuid) {
        if (this.peripheralManager != null) {
            this.peripheralManager.setP2pMacAddress(uuid);
        }
    }

    public interface AdvertiseCallback2 {
        void onFailure();

        void onSuccess();
    }

    /**
     * Because DefaultState handles codes 3 and 4, these transitions happen whichever child state
     * is current.
     */
    private class BtStateListener implements BluetoothStateManager.StateObserver {
        @Override
        public void onStateChanged(boolean isEnabled) {
            MiShareLogger.debug("BleConnectionManager", "is bt enable:" + isEnabled);
            BleConnectionManager.this.sendMessage(isEnabled ? 3 : 4);
        }
    }

    /**
     * Every working state is a child of DefaultState. A child that returns false hands the message
     * to the parent, which is how codes 3 and 4 cause transitions from any state.
     */
    public class BleStateMachine extends StateMachineBase {
        private final DefaultState defaultState;
        private final DisabledState disabledState;
        private final EnablingState enablingState;
        private final EnabledState enabledState;
        private final DisablingState disablingState;

        BleStateMachine() {
            super("BleStateMachine", Looper.getMainLooper());
            this.defaultState = new DefaultState();
            this.disabledState = new DisabledState();
            this.enablingState = new EnablingState();
            this.enabledState = new EnabledState();
            this.disablingState = new DisablingState();
            addState(this.defaultState);
            addState(this.disabledState, this.defaultState);
            addState(this.enablingState, this.defaultState);
            addState(this.enabledState, this.defaultState);
            addState(this.disablingState, this.defaultState);
            // The starting state follows the adapter's current state, so no event is needed to
            // begin in the right place.
            setInitialState(BluetoothStateManager.isEnabled(BleConnectionManager.this.getContext()) ? this.enabledState : this.disabledState);
        }

        /**
         * serverStarted is set only when both the server start and the first advertisement succeed
         * (code 14), and is cleared by stop (6). activateEnabled is toggled by codes 11 and 12.
         * enter() resets both flags, so after an adapter off/on cycle a new start request is
         * needed before codes 9–12 act.
         */
        private class EnabledState extends State {
            private boolean serverStarted;
            private boolean activateEnabled;

            @Override
            public void enter() {
                MiShareLogger.debug("BleConnectionManager", "BluetoothEnabledState");
                this.serverStarted = false;
                this.activateEnabled = false;
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        BleConnectionManager.this.throwUnsupported();
                        BleStateMachine.this.transitionTo(BleStateMachine.this.disablingState);
                        return true;
                    // Handed to the parent, which switches to the disabled state. Code 3 instead
                    // reaches default below and is consumed, leaving the flags as they are.
                    case 4:
                        return false;
                    case 5:
                        AdvertisingConfig config = (AdvertisingConfig) msg.obj;
                        // Without an LE advertiser the request is consumed and dropped.
                        if (BleConnectionManager.this.bluetoothAdapter2.getBluetoothLeAdvertiser() == null) {
                            return true;
                        }
                        // When shouldStartServer is false, nothing starts and serverStarted keeps
                        // its value.
                        if (BleConnectionManager.this.peripheralManager.shouldStartServer()) {
                            BleConnectionManager.this.peripheralManager.startServer(new AdvertiseCallback2() {
                                @Override
                                public void onFailure() {
                                    MiShareLogger.error("BleConnectionManager", "startServer failure");
                                }

                                @Override
                                public void onSuccess() {
                                    MiShareLogger.debug("BleConnectionManager", "startServer success");
                                    // Posting 14 with the same config, rather than advertising
                                    // here, makes the follow-up step run as a machine message in
                                    // whatever state is current when it is processed.
                                    BleStateMachine.this.sendMessage(14, config);
                                }
                            });
                            return true;
                        }
                        return true;
                    case 6:
                        if (BleConnectionManager.this.bluetoothAdapter2.getBluetoothLeAdvertiser() == null) {
                            return true;
                        }
                        // Clearing the flag first makes later activation codes no-ops until a new
                        // start completes.
                        this.serverStarted = false;
                        BleConnectionManager.this.peripheralManager.stopAdvertising();
                        BleConnectionManager.this.peripheralManager.stopServer();
                        BleConnectionManager.this.transferManager.disable();
                        return true;
                    case 7:
                        if (BleConnectionManager.this.bluetoothAdapter2.getBluetoothLeAdvertiser() == null) {
                            return true;
                        }
                        MiShareLogger.error("BleConnectionManager", "[SCAN]BluetoothEnabled.START_DISCOVER");
                        BleConnectionManager.this.centralManager.start();
                        BleConnectionManager.this.transferManager.startDiscoverCommand();
                        return true;
                    case 8:
                        if (BleConnectionManager.this.bluetoothAdapter2.getBluetoothLeAdvertiser() == null) {
                            return true;
                        }
                        MiShareLogger.error("BleConnectionManager", "[SCAN]BluetoothEnabled.STOP_DISCOVER");
                        BleConnectionManager.this.centralManager.stopDiscoveryAsync();
                        BleConnectionManager.this.transferManager.stopDiscoverCommand();
                        return true;
                    case 9:
                        // Both gates must hold. Activation re-advertises in the same mode 2 used
                        // by code 14, while code 10 re-advertises in mode 0.
                        if (!this.serverStarted) {
                            return true;
                        }
                        if (!this.activateEnabled) {
                            return true;
                        }
                        MiShareLogger.debug("BleConnectionManager", "activate advertise");
                        BleConnectionManager.this.peripheralManager.startAdvertising(2, BleConnectionManager.this.advertiseCallback);
                        return true;
                    case 10:
                        if (!this.serverStarted) {
                            return true;
                        }
                        MiShareLogger.debug("BleConnectionManager", "inactivate advertise");
                        BleConnectionManager.this.peripheralManager.startAdvertising(0, BleConnectionManager.this.advertiseCallback);
                        return true;
                    case 11:
                        if (!this.serverStarted) {
                            return true;
                        }
                        MiShareLogger.debug("BleConnectionManager", "enable activate");
                        this.activateEnabled = true;
                        return true;
                    case 12:
                        if (!this.serverStarted) {
                            return true;
                        }
                        MiShareLogger.debug("BleConnectionManager", "disable activate");
                        this.activateEnabled = false;
                        // A queued 10 is removed and re-posted, which moves it behind any messages
                        // posted in the meantime.
                        if (BleStateMachine.this.hasMessages(10)) {
                            BleStateMachine.this.removeMessages(10);
                            BleStateMachine.this.sendMessage(10);
                        }
                        return true;
                    // Handled here and in DefaultState. The disabled state consumes it without
                    // action, and the enabling and disabling states pass it to unhandledMessage.
                    case 13:
                        if (BleConnectionManager.this.peripheralManager != null) {
                            BleConnectionManager.this.peripheralManager.setBusy(msg.arg1 == 1, msg.arg2);
                        }
                        return true;
                    case 14:
                        AdvertisingConfig advertisingConfig = (AdvertisingConfig) msg.obj;
                        MiShareLogger.debug("BleConnectionManager", "after startServer");
                        // If the advertisement does not start, serverStarted stays false and PC
                        // discovery is not started, so activation codes keep being ignored.
                        if (!BleConnectionManager.this.peripheralManager.startAdvertising(2, BleConnectionManager.this.advertiseCallback)) {
                            return true;
                        }
                        this.serverStarted = true;
                        BleConnectionManager.this.transferManager.startDiscover(advertisingConfig.isAutoStart());
                        return true;
                    default:
                        return true;
                }
            }
        }

        /**
         * Only codes 3 and 4 leave this state, through the parent; every other code goes to
         * unhandledMessage.
         */
        private class DisablingState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("BleConnectionManager", "BluetoothDisablingState");
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case 3:
                    case 4:
                        return false;
                    default:
                        BleStateMachine.this.unhandledMessage(msg);
                        return true;
                }
            }
        }

        /**
         * Requests are not held for later while waiting for the adapter. Only codes 3 and 4 act,
         * through the parent; anything else goes to unhandledMessage.
         */
        private class EnablingState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("BleConnectionManager", "BluetoothEnablingState");
            }

            @Override
            public boolean processMessage(Message msg) {
                switch (msg.what) {
                    case 3:
                    case 4:
                        return false;
                    default:
                        BleStateMachine.this.unhandledMessage(msg);
                        return true;
                }
            }
        }

        private class DisabledState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("BleConnectionManager", "BluetoothDisabledState");
                // Runs on every entry, including when the machine starts in this state, so PC
                // transfer is disabled whenever the adapter is treated as off.
                BleConnectionManager.this.transferManager.disable();
            }

            @Override
            public boolean processMessage(Message msg) {
                MiShareLogger.debug("BleConnectionManager", String.format("BluetoothDisabledState processMessage(0x%X)", msg.what));
                switch (msg.what) {
                    // The transition to enabling is queued right after enableBluetooth. A 3 that
                    // enableBluetooth posts is processed only after the transition, so it then
                    // moves the machine on to enabled.
                    case 1:
                        BleConnectionManager.this.enableBluetooth();
                        BleStateMachine.this.transitionTo(BleStateMachine.this.enablingState);
                        return true;
                    case 3:
                    case 4:
                        return false;
                    // A start or discovery request while off only queues code 1 to enable the
                    // adapter. The request itself is consumed here and must be sent again once the
                    // enabled state is reached.
                    case 5:
                    case 7:
                        BleStateMachine.this.unhandledMessage(msg);
                        BleStateMachine.this.sendMessage(1);
                        return true;
                    // Every other code, including 6, 8 and 13, is consumed here without action.
                    default:
                        return true;
                }
            }
        }

        private class DefaultState extends State {
            @Override
            public void enter() {
                MiShareLogger.debug("BleConnectionManager", "DefaultState");
            }

            @Override
            public boolean processMessage(Message msg) {
                // Fallback for all children: 3 moves to enabled, 4 to disabled, and 13 updates the
                // peripheral busy flag. Any other code is logged as a warning and consumed.
                int what = msg.what;
                if (what != 3) {
                    if (what != 4) {
                        if (what != 13) {
                            MiShareLogger.warn("BleConnectionManager", "not handled msg what=" + msg.what);
                        } else if (BleConnectionManager.this.peripheralManager != null) {
                            BleConnectionManager.this.peripheralManager.setBusy(msg.arg1 == 1, msg.arg2);
                        }
                    } else {
                        BleStateMachine.this.transitionTo(BleStateMachine.this.disabledState);
                    }
                } else {
                    BleStateMachine.this.transitionTo(BleStateMachine.this.enabledState);
                }
                return true;
            }
        }
    }
}
