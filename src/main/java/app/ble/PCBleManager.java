package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.BleUtils;
import com.miui.mishare.connectivity.ConnectivityService;
import com.miui.mishare.connectivity.DiscoverDeviceInfo;
import com.miui.mishare.connectivity.NetworkUtils;
import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.connectivity.pc.model.WifiApTaskInfo;

import ble.BleScanCallback;

import app.device.BluetoothStateManager;

import app.util2.MiShareLogger;

import app.lyra.LyraManager;

import app.packet.PCSenderInfo;
import app.packet.PCData;
import app.packet.PCManufacturePacket;
import app.packet.PCPacketDetail;
import app.packet.PCPacketFlags;
import app.packet.PCReceiverResponseData;

import mishare.transfer.ShareHelper;

import stats.StatTracker;

import com.android.internal.util.State;
import com.miui.mishare.connectivity.StateMachineBase;

import app.task.SwitchStateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State machine for phone-to-PC BLE discovery, transfer handshake and cancel. Idle has no parent.
 * Enabled, the advertise states and WaitResult are children of Root, which handles anything they
 * pass up. Bluetooth callbacks only post messages, so state changes happen on the state machine
 * thread.
 */
public class PCBleManager extends StateMachineBase {
    private static final int CMD_ENABLE = 1;
    private static final int CMD_DISABLE = 2;
    private static final int CMD_RESET = 3;
    private static final int CMD_START_DISCOVER = 4;
    private static final int CMD_STOP_DISCOVER = 5;
    private static final int CMD_START_ADVERTISING = 6;
    private static final int CMD_START_TRANSFER_SCAN = 7;
    private static final int CMD_STOP_TRANSFER_SCAN = 8;
    private static final int CMD_ADVERTISE_TIMEOUT = 9;
    private static final int CMD_ADVERTISE_SUCCESS = 12;
    private static final int CMD_ADVERTISE_FAILURE = 13;
    private static final int CMD_RECEIVE_TRANSFER_TASK = 14;
    private static final int CMD_REMOVE_TRANSFER_TASK = 15;
    private static final int CMD_SEND_TASK = 20;
    private static final int CMD_ADVERTISE_TASK = 30;
    private static final int CMD_ADVERTISE_SERVER_READY = 31;
    private static final int CMD_CANCEL_TASK = 32;
    private static final int CMD_SCAN_RECEIVER_RESPONSE = 33;
    private static final int CMD_RECEIVER_REFUSE = 34;
    private static final int CMD_RECEIVER_AGREE = 35;
    private static final int CMD_CONNECT_CANCEL_TASK = 36;
    private static final int CMD_RECEIVE_SENDER_TASK = 40;
    private static final int CMD_RESPONSE_REFUSE = 41;
    private static final int CMD_SENDER_CANCEL = 42;
    private static final int CMD_RESPONSE_ACCEPT = 43;
    private static final int CMD_TIMEOUT = 44;
    private static final int CMD_WAIT_RESULT = 50;
    /**
     * Upper bound and reset value, in ms, for how long a non-zero advertising mode may run.
     */
    private static final int TIMEOUT_2_MINUTES = 120000;
    private boolean started = false;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private final AtomicBoolean discoverScanning = new AtomicBoolean(false);
    private final AtomicBoolean transferScanning = new AtomicBoolean(false);
    /**
     * Remaining time before a non-zero mode falls back to mode 0.
     */
    private int timeoutMillis = TIMEOUT_2_MINUTES;
    private long lastUptimeMillis;
    /**
     * Seen transfer taskIds, keyed by taskId. Touched from the scan callback and from state
     * handlers.
     */
    private final SparseArray taskCache = new SparseArray();
    private ConnectivityService.TransferState busyStatus = ConnectivityService.TransferState.IDLE;
    /**
     * Guards advertisingSetCallback, advertisingSet and pendingParams, which are written both on
     * the state machine thread and from advertiser callbacks.
     */
    private final Object advertiseLock = new Object();
    private AdvertisingSetCallback advertisingSetCallback;
    private AdvertisingSet advertisingSet;
    /**
     * Parameters waiting to be applied to the live set. Non-null only while a disable, update,
     * enable round is running.
     */
    private AdvertisingSetParameters pendingParams;
    /**
     * The last requested parameters. An identical request is skipped. stopAdvertiseAbility clears
     * this so the next request always goes through.
     */
    private AdvertiseParams advertiseParams;
    private final android.bluetooth.le.ScanCallback transferScanCallback = new android.bluetooth.le.ScanCallback() {
        public void onScanFailed(int errorCode) {
            PCBleManager.this.transferScanning.set(false);
        }

        public void onScanResult(int callbackType, ScanResult result) {
            if (result == null || result.getScanRecord().getManufacturerSpecificData(911) == null) {
                return;
            }
            BleDevice packet = BleDevice.fromScanResult(result, 1);
            String logMessage;
            if (packet == null) {
                logMessage = "actionType not transfer ";
            } else {
                PCManufacturePacket detail = packet.getPacket();
                if (detail == null) {
                    return;
                }
                PCPacketDetail packetDetail = (PCPacketDetail) detail.detail;
                if (packetDetail == null) {
                    return;
                }
                int taskId = packetDetail.taskId;
                // Only the first sighting of a taskId is forwarded. Repeats stay logged and
                // dropped until CMD_REMOVE_TRANSFER_TASK or stopBleTasks clears the entry.
                if (PCBleManager.this.taskCache.get(taskId) == null) {
                    PCBleManager.this.taskCache.put(taskId, packet);
                    sendTransferTask(packet);
                    return;
                }
                logMessage = "packet was received";
            }
            MiShareLogger.verbose("PCBleManager", logMessage);
        }

        // Turns a transfer packet into WifiApTaskInfo and hands it to the state machine thread.
        // The SSID builder and password input depend on support2_0, and for 2.0 peers the device
        // name is not part of the password input.
        private void sendTransferTask(BleDevice bleDevice) {
            PCManufacturePacket packet = bleDevice.getPacket();
            PCPacketDetail detail = (PCPacketDetail) packet.detail;
            int taskId = detail.taskId;
            WifiApTaskInfo wifiApTaskInfo = new WifiApTaskInfo();
            wifiApTaskInfo.setTaskId(taskId);
            wifiApTaskInfo.setRemoteDeviceId(packet.shortValue);
            wifiApTaskInfo.setRemoteDeviceType(detail.deviceType);
            wifiApTaskInfo.setFileCount(detail.fileCount);
            wifiApTaskInfo.setDeviceName(detail.deviceName, detail.getNameFlag());
            wifiApTaskInfo.setChannel(detail.channel);
            int passwordKey = detail.passwordKey;
            int shortValue = packet.shortValue;
            boolean support2_0 = detail.support2_0;
            wifiApTaskInfo.setSupport2_0(support2_0);
            wifiApTaskInfo.setApSSID(support2_0 ? ShareHelper.buildDirectSsid(shortValue) : ShareHelper.buildApSsid(shortValue));
            wifiApTaskInfo.setApPWD(ShareHelper.encodeTokenWithString(shortValue, support2_0 ? "" : detail.deviceName, passwordKey));
            PCBleManager.this.sendMessage(PCBleManager.CMD_RECEIVE_TRANSFER_TASK, wifiApTaskInfo);
        }
    };
    private final BleScanCallback discoverScanCallback = new BleScanCallback("PC", 3) {
        public void onBatchScanResults(List<ScanResult> results) {
        }

        public void onScanFailed(int errorCode) {
            PCBleManager.this.discoverScanning.set(false);
        }

        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice packet = BleDevice.fromScanResult(result, 0);
            if (packet == null) {
                return;
            }
            String name = packet.getName();
            PCPacketFlags flags = (PCPacketFlags) packet.getPacket().detail;
            // Results are passed on when ShareHelper is disabled or the flags carry a success
            // resultCode.
            if (!ShareHelper.isEnabled() || ShareHelper.isSuccess(flags.resultCode)) {
                // 2 when the peer reports itself unavailable, 1 when it is sending or receiving,
                // else 0. For example, available and receiving gives 1.
                int supportsOneHop = !flags.isAvailable() ? 2 : (flags.sending == 1 || flags.receiving == 1) ? 1 : 0;
                int type = packet.getType();
                DiscoverDeviceInfo build = new DiscoverDeviceInfo.Builder()
                        .setManufactureCode(type)
                        .setDeviceId(name)
                        .setAccount(-1L)
                        .setNickName(packet.getAlias())
                        .setNickNameHasMore(packet.isConnectable())
                        .setMacAddress(packet.getAddress())
                        .setDiscoverType(2)
                        .setSupport5gBand(flags.support5gBand == 1)
                        .setSupportWifiProtocol(flags.supportWifiProtocol)
                        .setSupport2_0(flags.support2_0 == 1)
                        .setIsSupportLyraScan(flags.supportLyraScan == 1)
                        .setIsSupportLyraNetWorking(flags.supportLyraNetworking == 1)
                        .setRssi(packet.getRssi())
                        .setVendorId(packet.getPacket().extraLength)
                        .build();
                addRecord(build.getDeviceId());
                LocalBroadcastManager.getInstance().broadcastPcBleUpdateDevice(supportsOneHop, build);
            }
        }
    };
    private final AdvertiseCallback cancelAdvertiseCallback = new AdvertiseCallback() {
        public void onStartFailure(int errorCode) {
            MiShareLogger.warn("PCBleManager", "advertise cancel onStartFailure()");
        }

        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            MiShareLogger.debug("PCBleManager", "advertise cancel onStartSuccess()");
        }
    };
    private final android.bluetooth.le.ScanCallback cancelScanCallback = new android.bluetooth.le.ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            if (result == null || result.getScanRecord().getManufacturerSpecificData(911) == null) {
                return;
            }
            BleDevice packet = BleDevice.fromScanResult(result, 2);
            if (packet == null) {
                MiShareLogger.verbose("PCBleManager", "actionType not cancel ");
                return;
            }
            PCManufacturePacket manufacturePacket = packet.getPacket();
            if (manufacturePacket == null) {
                return;
            }
            PCData detail = manufacturePacket.detail;
            if (detail == null) {
                return;
            }
            PCSenderInfo cancelData = (PCSenderInfo) detail;
            // Sender shortValue goes in arg1 and taskId in arg2. Only AdvertiseResponseState and
            // WaitResultState act on it; elsewhere it reaches Root's default branch.
            PCBleManager.this.sendMessage(CMD_SENDER_CANCEL, manufacturePacket.shortValue, cancelData.senderCode);
        }
    };
    private final IdleState idleState = new IdleState();
    private final RootState rootState = new RootState();
    private final EnabledState enabledState = new EnabledState();
    private final AdvertiseCancelState advertiseCancelState = new AdvertiseCancelState();
    private final AdvertiseTaskState advertiseTaskState = new AdvertiseTaskState();
    private final AdvertiseResponseState responseState = new AdvertiseResponseState();
    private final WaitResultState waitResultState = new WaitResultState();

    /**
     * Starts in Idle. Because Idle has no parent, messages it does not handle never reach Root's
     * handlers.
     */
    public PCBleManager(Context context) {
        super("PCBleManager");
        addState(this.idleState);
        addState(this.rootState);
        addState(this.enabledState, this.rootState);
        addState(this.advertiseCancelState, this.rootState);
        addState(this.advertiseTaskState, this.rootState);
        addState(this.responseState, this.rootState);
        addState(this.waitResultState, this.rootState);
        setInitialState(this.idleState);
        initAdapter(context);
    }

    public void requestAdvertiseCancel(int action, int qualifier) {
        sendMessage(CMD_CONNECT_CANCEL_TASK, action, qualifier);
    }

    public void sendApInfo(int sessionId, WifiApTaskInfo apTaskInfo) {
        sendMessage(CMD_SEND_TASK, sessionId, 0, apTaskInfo);
    }

    public void sendApInfoWithFlag(int sessionId, boolean flag, WifiApTaskInfo apTaskInfo) {
        sendMessage(CMD_ADVERTISE_SERVER_READY, sessionId, flag ? 1 : 0, apTaskInfo);
    }

    /**
     * Stops leftover scans and advertising from an earlier run before the machine starts.
     */
    public void enable() {
        stopBleTasks(this.bluetoothAdapter);
        start();
        this.started = false;
    }

    /**
     * Once started, disable jumps ahead of queued work. Before that it is queued normally.
     */
    public void disable() {
        if (this.started) {
            sendMessageAtFrontOfQueue(CMD_DISABLE);
        } else {
            sendMessage(CMD_DISABLE);
            MiShareLogger.warn("PCBleManager", "sendMessage CMD_DISABLE when sm not started");
        }
    }

    /**
     * Final counterpart of enable: drops a pending mode timeout, stops every scan and
     * advertisement of this manager and quits the machine. The manager is not used afterwards.
     */
    public void release() {
        removeMessages(CMD_ADVERTISE_TIMEOUT);
        stopBleTasks(this.bluetoothAdapter);
        quit();
    }

    /**
     * Picks the advertising mode for CMD_ENABLE. Manual calls always use mode 2. Auto calls use
     * mode 0 once the remaining budget has run out since the last non-zero advertising start;
     * otherwise the budget shrinks by the time spent. Example: 120000 ms left and 50000 ms elapsed
     * leaves 70000 ms, and mode stays 2.
     */
    public void startDiscover(boolean auto) {
        int mode = 2;
        if (auto) {
            long elapsed = SystemClock.uptimeMillis() - this.lastUptimeMillis;
            int timeout = this.timeoutMillis;
            if (elapsed > timeout) {
                mode = 0;
            } else {
                this.timeoutMillis = timeout - (int) elapsed;
            }
        }
        sendMessage(CMD_ENABLE, mode);
    }

    public void stopScanning() {
        sendMessage(CMD_STOP_TRANSFER_SCAN);
        if (this.discoverScanning.get()) {
            sendMessage(CMD_STOP_DISCOVER);
        }
    }

    public void sendConnectRequest(int sessionId, int senderCode, boolean isAccept) {
        sendMessage(isAccept ? CMD_RESPONSE_ACCEPT : CMD_RESPONSE_REFUSE, sessionId, senderCode);
    }

    /**
     * Discover scanning is restarted only when discoverScanning is already set.
     */
    public void startScanning() {
        sendMessage(CMD_START_TRANSFER_SCAN);
        if (this.discoverScanning.get()) {
            sendMessage(CMD_START_DISCOVER);
        }
    }

    /**
     * Advertises this device's ability packet through one long-lived advertising set. A missing
     * advertiser returns without any reply message. With the all-switch closed, success is
     * reported without advertising, so Enabled still goes on to the transfer scan.
     */
    private void startAdvertise(BluetoothAdapter adapter, AdvertiseParams params) {
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            MiShareLogger.warn("PCBleManager", "Failed to create advertiser");
            return;
        }
        if (!SwitchStateHelper.isSwitchAllOpen()) {
            MiShareLogger.debug("PCBleManager", "not advert ability while advert all disabled");
            sendMessage(CMD_ADVERTISE_SUCCESS);
            return;
        }
        if (params == null || params.isSameAs(this.advertiseParams)) {
            return;
        }
        this.advertiseParams = params;
        // mode 2 advertises with a shorter interval
        int interval = 400;
        if (params.mode != 1) {
            if (params.mode == 2) {
                interval = 160;
            }
        }
        // Legacy, non-connectable, scannable. Intervals are in 0.625 ms units, so 400 is 250 ms
        // and 160 is 100 ms. A TX power of 1 dBm is the highest the builder accepts.
        final AdvertisingSetParameters.Builder builder = new AdvertisingSetParameters.Builder()
                .setLegacyMode(true).setConnectable(false).setScannable(true).setInterval(interval).setTxPowerLevel(1);
        synchronized (this.advertiseLock) {
            // With no callback a new set is started. When the callback exists but no set has been
            // reported yet, the start is still in flight and nothing is sent from here.
            if (this.advertisingSetCallback == null) {
                // The callback drives a disable, update, enable round on the live set. Each
                // request builds a new parameters object, so comparing appliedParams with
                // pendingParams by reference tells whether a newer request arrived while an
                // earlier one was being applied.
                this.advertisingSetCallback = new AdvertisingSetCallback() {
                    private AdvertisingSetParameters appliedParams;

                    @Override
                    public void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status) {
                        // Any status but success is a failed start. Clearing the callback and set
                        // makes the next request start a fresh set rather than try to update a
                        // missing one.
                        if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                            PCBleManager.this.sendMessage(CMD_ADVERTISE_FAILURE);
                            synchronized (PCBleManager.this.advertiseLock) {
                                PCBleManager.this.advertisingSetCallback = null;
                                PCBleManager.this.advertisingSet = null;
                            }
                            return;
                        }
                        synchronized (PCBleManager.this.advertiseLock) {
                            PCBleManager.this.advertisingSet = set;
                        }
                        PCBleManager.this.sendMessage(CMD_ADVERTISE_SUCCESS);
                    }

                    @Override
                    public void onAdvertisingParametersUpdated(AdvertisingSet set, int txPower, int status) {
                        if (set == null) {
                            return;
                        }
                        synchronized (PCBleManager.this.advertiseLock) {
                            // Parameters now applied are the latest request, so report success and
                            // re-enable. Otherwise a newer request came in meanwhile: apply that
                            // one first and come back here.
                            if (this.appliedParams == PCBleManager.this.pendingParams) {
                                PCBleManager.this.sendMessage(CMD_ADVERTISE_SUCCESS);
                                BleUtils.enableAdvertising(set, true, 0, 0);
                            } else {
                                this.appliedParams = PCBleManager.this.pendingParams;
                                BleUtils.setAdvertisingParameters(set, this.appliedParams);
                            }
                        }
                    }

                    @Override
                    public void onAdvertisingEnabled(AdvertisingSet set, boolean enable, int status) {
                        if (enable) {
                            synchronized (PCBleManager.this.advertiseLock) {
                                // Re-enabled with the latest parameters, so the round is done. If
                                // pendingParams changed during enabling, disable again so the
                                // newer parameters go through the same round.
                                if (this.appliedParams == PCBleManager.this.pendingParams) {
                                    PCBleManager.this.pendingParams = null;
                                } else {
                                    BleUtils.enableAdvertising(set, false, 0, 0);
                                }
                                this.appliedParams = null;
                            }
                            return;
                        }
                        // Disabled because an update is queued: apply the queued parameters. A
                        // disable with nothing queued tears the whole set down.
                        synchronized (PCBleManager.this.advertiseLock) {
                            if (PCBleManager.this.pendingParams != null && set != null) {
                                this.appliedParams = PCBleManager.this.pendingParams;
                                BleUtils.setAdvertisingParameters(set, PCBleManager.this.pendingParams);
                                return;
                            }
                        }
                        PCBleManager.this.stopAdvertiseAbility(adapter.getBluetoothLeAdvertiser());
                    }
                };
                AdvertiseData data = new AdvertiseData.Builder()
                        .addManufacturerData(911, BlePacketHelper.buildAbilityPacket(params.ssid, params.channel, params.config))
                        .build();
                if (!BluetoothStateManager.isEnabled(this.context)) {
                    sendMessage(CMD_ADVERTISE_FAILURE);
                    return;
                }
                try {
                    BleUtils.startAdvertisingSet(advertiser, builder.build(), data, null, null, null, 0, 0, this.advertisingSetCallback);
                    return;
                } catch (IllegalStateException ex) {
                    MiShareLogger.error("PCBleManager", ex.getMessage());
                    sendMessage(CMD_ADVERTISE_FAILURE);
                    return;
                }
            }
            // An existing set is updated in place. The disable is sent only when no round is
            // running, because a running round will pick up the new pendingParams by reference.
            // The set's data is replaced at once, and only the parameters wait for the round.
            if (this.advertisingSet != null) {
                if (this.pendingParams == null) {
                    BleUtils.enableAdvertising(this.advertisingSet, false, 0, 0);
                }
                AdvertiseData data = new AdvertiseData.Builder()
                        .addManufacturerData(911, BlePacketHelper.buildAbilityPacket(params.ssid, params.channel, params.config))
                        .build();
                BleUtils.setAdvertisingData(this.advertisingSet, data);
                this.pendingParams = builder.build();
            }
        }
    }

    /**
     * advertiseParams is cleared before the null check, so even a failed stop lets the next
     * request through.
     */
    private void stopAdvertiseAbility(BluetoothLeAdvertiser advertiser) {
        this.advertiseParams = null;
        if (advertiser == null) {
            MiShareLogger.warn("PCBleManager", "stopAdvertiseAbility , but ble advertiser is null");
            return;
        }
        synchronized (this.advertiseLock) {
            if (this.advertisingSetCallback != null) {
                BleUtils.stopAdvertisingSet(advertiser, this.advertisingSetCallback);
                this.advertisingSetCallback = null;
                this.advertisingSet = null;
            }
        }
    }

    private void initAdapter(Context context) {
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * taskCache is cleared even with Bluetooth off. Scans and advertising are stopped only while
     * it is on.
     */
    private void stopBleTasks(BluetoothAdapter adapter) {
        this.taskCache.clear();
        if (!BluetoothStateManager.isEnabled(this.context)) {
            return;
        }
        stopTransferScan(adapter.getBluetoothLeScanner());
        stopCancelScan();
        stopDiscoverScan(adapter.getBluetoothLeScanner());
        stopAdvertiseAbility(adapter.getBluetoothLeAdvertiser());
    }

    public void setBusyStatus(ConnectivityService.TransferState state) {
        MiShareLogger.debug("PCBleManager", "setDeviceBusyStatus :" + state);
        this.busyStatus = state;
    }

    public void startDiscoverCommand() {
        sendMessage(CMD_START_DISCOVER);
    }

    public void stopDiscoverCommand() {
        sendMessage(CMD_STOP_DISCOVER);
    }

    /**
     * Events 1 outside Enabled, 3, 4 and 6 fall through to CMD_RESET. Events 7 and 8 pass Integer
     * 0 as obj, which selects mode 0 and schedules no timeout.
     */
    public void handleEvent(int event) {
        switch (event) {
            case 1:
                if (getCurrentState() != this.enabledState) {
                    break;
                }
                sendMessage(CMD_START_ADVERTISING, 0, 0);
                return;
            case 2:
                sendMessage(CMD_CANCEL_TASK);
                return;
            case 3:
                StatTracker.track("PC未连接AP");
                break;
            case 4:
            case 6:
                break;
            case 5:
                sendMessage(CMD_WAIT_RESULT);
                return;
            case 7:
                sendMessage(CMD_START_ADVERTISING, 1, 0, Integer.valueOf(0));
                return;
            case 8:
                sendMessage(CMD_START_ADVERTISING, 0, 1, Integer.valueOf(0));
                return;
            default:
                MiShareLogger.warn("PCBleManager", "illegal event:" + event + " , currentState=" + getCurrentState());
                return;
        }
        sendMessage(CMD_RESET);
    }

    /**
     * Replaces any earlier cancel advertisement. Low latency and high power, stopped by the
     * advertiser after timeout ms.
     */
    private void advertiseCancelTask(BluetoothLeAdvertiser advertiser, int sessionId, int deviceId, int shortValue, int timeout) {
        if (advertiser == null) {
            MiShareLogger.warn("PCBleManager", "advertiseCancelTask advertiser is null");
            return;
        }
        BleUtils.stopAdvertising(advertiser, this.cancelAdvertiseCallback);
        AdvertiseSettings config = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .setTimeout(timeout)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        byte[] data = BlePacketHelper.buildCancelPacket(shortValue, sessionId, deviceId);
        AdvertiseData packet = new AdvertiseData.Builder().addManufacturerData(911, data).build();
        BleUtils.startAdvertising(advertiser, config, packet, this.cancelAdvertiseCallback);
    }

    /**
     * Exceptions from stopScan are swallowed so the flag is still cleared.
     */
    private void stopDiscoverScan(BluetoothLeScanner scanner) {
        if (scanner != null) {
            try {
                scanner.stopScan(this.discoverScanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.discoverScanning.set(false);
        }
    }

    /**
     * At most one transfer scan at a time. It matches only packets carrying this device's
     * shortValue, little-endian, under the transfer mask.
     */
    private void scanTransferAdvertising(BluetoothLeScanner scanner, int shortValue) {
        if (scanner == null) {
            MiShareLogger.warn("PCBleManager", "scanTransferAdvertising scanner is null");
            return;
        }
        if (this.transferScanning.get()) {
            return;
        }
        // Clears any earlier registration of the same callback before starting again.
        BleUtils.stopScan(this.context, this.bluetoothAdapter, this.transferScanCallback);
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(911,
                        BlePacketHelper.buildTransferScanData(ShareHelper.toLittleEndianBytes(shortValue)),
                        BlePacketHelper.buildTransferFilter())
                .build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        BleUtils.startScan(this.context, this.bluetoothAdapter, filters, settings, this.transferScanCallback);
        this.transferScanning.set(true);
    }

    /**
     * The flag is cleared even when no scanner is available.
     */
    private void stopTransferScan(BluetoothLeScanner scanner) {
        if (this.transferScanning.get()) {
            if (scanner != null) {
                try {
                    scanner.stopScan(this.transferScanCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.transferScanning.set(false);
        }
    }

    private void stopCancelScan() {
        BleUtils.stopScan(this.context, this.bluetoothAdapter, this.cancelScanCallback);
    }

    /**
     * Low latency with every match reported, so a cancel is caught quickly while a request is
     * pending.
     */
    public void scanCancelAdvertising(BluetoothLeScanner scanner, int shortValue, int extra) {
        if (scanner == null) {
            MiShareLogger.warn("PCBleManager", "scanCancelAdvertising scanner is null");
            return;
        }
        BleUtils.stopScan(this.context, this.bluetoothAdapter, this.cancelScanCallback);
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(911,
                        BlePacketHelper.buildScanCancelData(shortValue, extra),
                        BlePacketHelper.buildScanFilter())
                .build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        BleUtils.startScan(this.context, this.bluetoothAdapter, filters, settings, this.cancelScanCallback);
    }

    /**
     * Receiver side of a sender task: shows it, watches for a sender cancel, and answers accept or
     * refuse by advertising.
     */
    class AdvertiseResponseState extends State {
        int remoteDeviceId;
        int taskId;
        private final AdvertiseCallback responseCallback = new AdvertiseCallback() {
            public void onStartFailure(int errorCode) {
                MiShareLogger.warn("PCBleManager", "advertise response onStartFailure():" + errorCode);
            }

            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                MiShareLogger.debug("PCBleManager", "advertise response onStartSuccess()");
            }
        };

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case PCBleManager.CMD_RESPONSE_REFUSE:
                    PCBleManager.this.removeMessages(PCBleManager.CMD_TIMEOUT);
                    PCBleManager.this.stopCancelScan();
                    advertiseResponse(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser(), msg.arg1, msg.arg2, MiShareUtils.getShortValue(), false, 10000);
                    PCBleManager.this.sendMessage(PCBleManager.CMD_RESET);
                    return true;
                // The cancel scan is kept running, so a sender cancel can still arrive until
                // CMD_WAIT_RESULT moves on.
                case PCBleManager.CMD_RESPONSE_ACCEPT:
                    PCBleManager.this.removeMessages(PCBleManager.CMD_TIMEOUT);
                    advertiseResponse(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser(), msg.arg1, msg.arg2, MiShareUtils.getShortValue(), true, 10000);
                    return true;
                // Repeated scan hits can queue several cancels, and only the first is acted on.
                case PCBleManager.CMD_SENDER_CANCEL:
                    PCBleManager.this.removeMessages(PCBleManager.CMD_TIMEOUT);
                    PCBleManager.this.removeMessages(PCBleManager.CMD_SENDER_CANCEL);
                    LocalBroadcastManager.getInstance().broadcastPcBleSenderCancelMission(ShareHelper.toHex(msg.arg1), ShareHelper.toDecimalString(msg.arg2));
                    PCBleManager.this.stopCancelScan();
                    PCBleManager.this.sendMessage(PCBleManager.CMD_RESET);
                    return true;
                // No answer within 30 s counts as a refusal.
                case PCBleManager.CMD_TIMEOUT:
                    advertiseResponse(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser(), msg.arg1, msg.arg2, MiShareUtils.getShortValue(), false, 10000);
                    PCBleManager.this.stopCancelScan();
                    PCBleManager.this.sendMessage(PCBleManager.CMD_RESET);
                    return true;
                // Starts the cancel scan and a 30 s deadline. The deadline carries remoteDeviceId
                // and taskId so the timeout branch can advertise a refusal for them.
                case PCBleManager.CMD_RECEIVE_SENDER_TASK:
                    WifiApTaskInfo info = (WifiApTaskInfo) msg.obj;
                    this.remoteDeviceId = info.getRemoteDeviceId();
                    this.taskId = info.getTaskId();
                    LocalBroadcastManager.getInstance().broadcastPcBleReceiveSenderMission(info);
                    PCBleManager.this.scanCancelAdvertising(PCBleManager.this.bluetoothAdapter.getBluetoothLeScanner(), MiShareUtils.getShortValue(), this.taskId);
                    PCBleManager.this.sendMessageDelayed(PCBleManager.CMD_TIMEOUT, this.remoteDeviceId, this.taskId, 30000L);
                    return true;
                case PCBleManager.CMD_WAIT_RESULT:
                    PCBleManager.this.transitionTo(PCBleManager.this.waitResultState);
                    return true;
                default:
                    return super.processMessage(msg);
            }
        }

        @Override
        public void enter() {
            // No mode in arg1 counts; Integer 2 as obj selects mode 2.
            PCBleManager.this.sendMessage(PCBleManager.CMD_START_ADVERTISING, 0, 0, 2);
        }

        /**
         * Replaces any earlier response advertisement. The advertiser stops it after timeout ms.
         */
        private void advertiseResponse(BluetoothLeAdvertiser advertiser, int sessionId, int extra, int shortValue, boolean isAccept, int timeout) {
            if (advertiser == null) {
                MiShareLogger.warn("PCBleManager", "advertiseResponse advertiser is null");
                return;
            }
            BleUtils.stopAdvertising(advertiser, this.responseCallback);
            AdvertiseSettings config = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(false)
                    .setTimeout(timeout)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
            AdvertiseData packet = new AdvertiseData.Builder()
                    .addManufacturerData(911, BlePacketHelper.buildResponsePacket(shortValue, sessionId, extra, isAccept))
                    .build();
            BleUtils.startAdvertising(advertiser, config, packet, this.responseCallback);
        }
    }

    /**
     * Sender side: advertises the task, scans for the receiver's answer, and gives up after 30 s.
     */
    class AdvertiseTaskState extends State {
        private WifiApTaskInfo wifiTaskInfo;
        private AdvertiseCallback advertiseTaskCallback = new BleAdvertiseCallback() {
            public void onStartFailure(int errorCode) {
                MiShareLogger.warn("PCBleManager", "advertise task onStartFailure() " + errorCode);
            }

            // Scanning for the answer starts only once the task advertisement is live. The 30 s
            // deadline counts from here.
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                MiShareLogger.debug("PCBleManager", "advertise task onStartSuccess()");
                PCBleManager.this.sendMessage(CMD_SCAN_RECEIVER_RESPONSE);
                PCBleManager.this.sendMessageDelayed(CMD_TIMEOUT, 30000L);
            }
        };

        private AdvertiseCallback serverCallback = new BleAdvertiseCallback() {
            public void onStartFailure(int errorCode) {
                MiShareLogger.warn("PCBleManager", "advertise server onStartFailure() " + errorCode);
            }

            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                MiShareLogger.debug("PCBleManager", "advertise server onStartSuccess()");
            }
        };

        private final ScanCallback receiverScanCallback = new ScanCallback() {
            public void onScanResult(int callbackType, ScanResult result) {
                MiShareLogger.debug("PCBleManager", String.format("mReceiverResponseScanCallback onScanResult(%d, %s)", callbackType, result));
                if (result == null || result.getScanRecord().getManufacturerSpecificData(911) == null) {
                    return;
                }
                BleDevice packet = BleDevice.fromScanResult(result, 3);
                if (packet == null) {
                    MiShareLogger.verbose("PCBleManager", "actionType not refuse ");
                    return;
                }
                PCManufacturePacket manufacturePacket = packet.getPacket();
                if (manufacturePacket == null) {
                    return;
                }
                PCReceiverResponseData data = (PCReceiverResponseData) manufacturePacket.detail;
                if (data == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("sih", manufacturePacket.shortValue);
                bundle.putInt("n", data.extra);
                bundle.putInt("c", data.channel);
                bundle.putInt("r", data.isRefuse);
                // A refusal wins over agreement. A packet with neither flag set is ignored.
                if (data.isRefuse >= 1) {
                    PCBleManager.this.sendMessage(PCBleManager.CMD_RECEIVER_REFUSE, data.taskId, manufacturePacket.shortValue, bundle);
                } else if (data.isAgree == 1) {
                    PCBleManager.this.sendMessage(PCBleManager.CMD_RECEIVER_AGREE, data.taskId, manufacturePacket.shortValue, bundle);
                }
            }
        };

        @Override
        public void enter() {
        }

        /**
         * Stops the answer scan on every way out, so a late answer cannot post into another state.
         */
        @Override
        public void exit() {
            this.wifiTaskInfo = null;
            BluetoothLeScanner bluetoothLeScanner = PCBleManager.this.bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(this.receiverScanCallback);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case CMD_ADVERTISE_TASK:
                    this.wifiTaskInfo = (WifiApTaskInfo) msg.obj;
                    advertisePCTask(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser(), MiShareUtils.getShortValue(), msg.arg1, this.wifiTaskInfo, 30000);
                    return true;
                case CMD_ADVERTISE_SERVER_READY:
                    advertiseServerReady(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser(), MiShareUtils.getShortValue(), msg.arg1, msg.arg2 == 1, (WifiApTaskInfo) msg.obj, 10000);
                    return true;
                case CMD_CANCEL_TASK:
                    PCBleManager.this.removeMessages(CMD_TIMEOUT);
                    stopAdvertisePCTask(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser());
                    BleUtils.stopScan(PCBleManager.this.context, PCBleManager.this.bluetoothAdapter, this.receiverScanCallback);
                    PCBleManager.this.transitionTo(PCBleManager.this.advertiseCancelState);
                    return true;
                // Relies on wifiTaskInfo set by CMD_ADVERTISE_TASK, which always comes before the
                // success callback that queues this.
                case CMD_SCAN_RECEIVER_RESPONSE:
                    scanReceiverResponse(PCBleManager.this.bluetoothAdapter.getBluetoothLeScanner(), MiShareUtils.getShortValue(), this.wifiTaskInfo.getTaskId());
                    return true;
                case CMD_RECEIVER_REFUSE:
                    Bundle bundle = (Bundle) msg.obj;
                    PCBleManager.this.removeMessages(CMD_TIMEOUT);
                    stopAdvertisePCTask(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser());
                    // arg2 is the receiver shortValue and arg1 the taskId.
                    LocalBroadcastManager.getInstance().broadcastPcBleReceiverResponse(ShareHelper.toHex(msg.arg2), ShareHelper.toDecimalString(msg.arg1), false, bundle);
                    PCBleManager.this.sendMessage(PCBleManager.CMD_RESET);
                    return true;
                // Stays in this state after agreement, waiting for CMD_ADVERTISE_SERVER_READY.
                // Duplicate agree messages from repeated scan hits are dropped.
                case CMD_RECEIVER_AGREE:
                    Bundle agreeBundle = (Bundle) msg.obj;
                    PCBleManager.this.removeMessages(CMD_TIMEOUT);
                    stopAdvertisePCTask(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser());
                    LocalBroadcastManager.getInstance().broadcastPcBleReceiverResponse(ShareHelper.toHex(msg.arg2), ShareHelper.toDecimalString(msg.arg1), true, agreeBundle);
                    PCBleManager.this.removeMessages(CMD_RECEIVER_AGREE);
                    BleUtils.stopScan(PCBleManager.this.context, PCBleManager.this.bluetoothAdapter, this.receiverScanCallback);
                    return true;
                // Advertises the cancel for 10 s, then resets without waiting for it to finish.
                case CMD_CONNECT_CANCEL_TASK:
                    PCBleManager.this.removeMessages(CMD_TIMEOUT);
                    stopAdvertisePCTask(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser());
                    PCBleManager.this.advertiseCancelTask(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser(), msg.arg1, msg.arg2, MiShareUtils.getShortValue(), 10000);
                    PCBleManager.this.sendMessage(PCBleManager.CMD_RESET);
                    return true;
                case CMD_TIMEOUT:
                    stopAdvertisePCTask(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser());
                    StatTracker.track("PC端无响应");
                    PCBleManager.this.sendMessage(PCBleManager.CMD_RESET);
                    return true;
                default:
                    return super.processMessage(msg);
            }
        }

        /**
         * A missing advertiser or unbuildable packet is reported through onStartFailure with local
         * codes 1001 and 1002, which are only logged.
         */
        private void advertisePCTask(BluetoothLeAdvertiser advertiser, int shortValue, int firstByte, WifiApTaskInfo taskInfo, int timeout) {
            if (advertiser == null) {
                MiShareLogger.warn("PCBleManager", "advertisePCTask advertiser is null");
                this.advertiseTaskCallback.onStartFailure(1001);
                return;
            }
            BleUtils.stopAdvertising(advertiser, this.advertiseTaskCallback);
            byte[] data = BlePacketHelper.buildTransferPacket(firstByte, shortValue, taskInfo, ShareHelper.getDeviceNameBytes(PCBleManager.this.context));
            if (data == null) {
                this.advertiseTaskCallback.onStartFailure(1002);
                return;
            }
            AdvertiseSettings config = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(false)
                    .setTimeout(timeout)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
            AdvertiseData packet = new AdvertiseData.Builder().addManufacturerData(911, data).build();
            MiShareLogger.debug("PCBleManager", String.format("advertisePCTask(%X, %X, %s)", shortValue, firstByte, taskInfo));
            BleUtils.startAdvertising(advertiser, config, packet, this.advertiseTaskCallback);
        }

        private void advertiseServerReady(BluetoothLeAdvertiser advertiser, int shortValue, int firstByte, boolean isHotSpot, WifiApTaskInfo taskInfo, int timeout) {
            if (advertiser == null) {
                MiShareLogger.warn("PCBleManager", "advertiseServerReady advertiser is null");
                this.serverCallback.onStartFailure(1001);
                return;
            }
            BleUtils.stopAdvertising(advertiser, this.serverCallback);
            byte[] data = BlePacketHelper.buildServerPacket(firstByte, shortValue, isHotSpot, taskInfo);
            if (data == null) {
                this.serverCallback.onStartFailure(1002);
                return;
            }
            AdvertiseSettings config = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(false)
                    .setTimeout(timeout)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
            AdvertiseData packet = new AdvertiseData.Builder().addManufacturerData(911, data).build();
            MiShareLogger.debug("PCBleManager", String.format("advertiseServerReady(%d, %d, %s, %s)", shortValue, firstByte, isHotSpot, taskInfo));
            BleUtils.startAdvertising(advertiser, config, packet, this.serverCallback);
        }

        private void scanReceiverResponse(BluetoothLeScanner scanner, int shortValue, int taskId) {
            if (scanner == null) {
                MiShareLogger.warn("PCBleManager", "scanReceiverResponseAdvertising scanner is null");
                return;
            }
            BleUtils.stopScan(PCBleManager.this.context, PCBleManager.this.bluetoothAdapter, this.receiverScanCallback);
            ScanFilter filter = new ScanFilter.Builder()
                    .setManufacturerData(911,
                            BlePacketHelper.buildScanRefuseData(shortValue, taskId),
                            BlePacketHelper.buildScanDefaultFilter())
                    .build();
            ArrayList<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build();
            BleUtils.startScan(PCBleManager.this.context, PCBleManager.this.bluetoothAdapter, filters, settings, this.receiverScanCallback);
        }

        private void stopAdvertisePCTask(BluetoothLeAdvertiser advertiser) {
            if (advertiser == null) {
                MiShareLogger.warn("PCBleManager", "stopAdvertisePCTask advertiser is null");
                return;
            }
            BleUtils.stopAdvertising(advertiser, this.advertiseTaskCallback);
        }
    }

    class AdvertiseCancelState extends State {
        @Override
        public boolean processMessage(Message msg) {
            if (msg.what == CMD_CONNECT_CANCEL_TASK) {
                PCBleManager.this.advertiseCancelTask(PCBleManager.this.bluetoothAdapter.getBluetoothLeAdvertiser(), msg.arg1, msg.arg2, MiShareUtils.getShortValue(), 10000);
                return true;
            }
            return super.processMessage(msg);
        }

        /**
         * No obj is passed, so Root advertises in mode 2. arg1 is not read there.
         */
        @Override
        public void enter() {
            PCBleManager.this.sendMessage(CMD_START_ADVERTISING, 1, 0);
        }
    }

    /**
     * Entered after an accept. The cancel scan from the response state keeps running until exit.
     */
    class WaitResultState extends State {
        @Override
        public boolean processMessage(Message msg) {
            if (msg.what == CMD_SENDER_CANCEL) {
                LocalBroadcastManager.getInstance().broadcastPcBleSenderCancelMission(ShareHelper.toHex(msg.arg1), ShareHelper.toDecimalString(msg.arg2));
                PCBleManager.this.sendMessage(CMD_RESET);
                PCBleManager.this.removeMessages(CMD_SENDER_CANCEL);
                return true;
            }
            return super.processMessage(msg);
        }

        @Override
        public void enter() {
            // No obj is passed, so Root advertises in mode 2.
            PCBleManager.this.sendMessage(CMD_START_ADVERTISING, 0, 1);
        }

        @Override
        public void exit() {
            PCBleManager.this.stopCancelScan();
        }
    }

    class RootState extends State {
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case CMD_ENABLE:
                    break;
                // Drops any pending mode timeout before stopping everything, so a late timeout
                // cannot restart advertising in Idle.
                case CMD_DISABLE: {
                    PCBleManager.this.removeMessages(CMD_ADVERTISE_TIMEOUT);
                    PCBleManager.this.stopBleTasks(PCBleManager.this.bluetoothAdapter);
                    PCBleManager.this.transitionTo(PCBleManager.this.idleState);
                    break;
                }
                // Restores the full two-minute budget, stops any cancel scan and returns to
                // Enabled. The advertising request is queued before the transition, so Enabled
                // handles it and passes it up.
                case CMD_RESET: {
                    PCBleManager.this.stopCancelScan();
                    PCBleManager.this.timeoutMillis = TIMEOUT_2_MINUTES;
                    PCBleManager.this.sendMessage(CMD_START_ADVERTISING, 0, 0, 2);
                    PCBleManager.this.transitionTo(PCBleManager.this.enabledState);
                    return true;
                }
                case CMD_START_DISCOVER: {
                    ArrayList<ScanFilter> filter = new ArrayList<>();
                    filter.add(new ScanFilter.Builder()
                            .setManufacturerData(911, BlePacketHelper.buildHandshakeFilter(), BlePacketHelper.buildAdvertiseFilter())
                            .build());
                    // Scan mode 2 is SCAN_MODE_LOW_LATENCY.
                    ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(2).build();
                    BleUtils.stopScan(PCBleManager.this.context, PCBleManager.this.bluetoothAdapter, PCBleManager.this.discoverScanCallback);
                    MiShareLogger.debug("PCBleManager", "[SCAN]Enable.CMD_START_DISCOVER call adapter scan");
                    PCBleManager.this.discoverScanCallback.reset();
                    BleUtils.startScan(PCBleManager.this.context, PCBleManager.this.bluetoothAdapter, filter, scanSettings, PCBleManager.this.discoverScanCallback);
                    return true;
                }
                case CMD_STOP_DISCOVER: {
                    PCBleManager.this.stopDiscoverScan(PCBleManager.this.bluetoothAdapter.getBluetoothLeScanner());
                    return true;
                }
                // Only the newest schedule may revert the mode, so any earlier timeout is dropped
                // first. obj must be an Integer when present. Values outside 0..2, or no obj at
                // all, give mode 2.
                case CMD_START_ADVERTISING: {
                    PCBleManager.this.removeMessages(CMD_ADVERTISE_TIMEOUT);
                    int mode = 2;
                    Object modeArg = msg.obj;
                    if (modeArg != null) {
                        int requestedMode = (Integer) modeArg;
                        if (requestedMode >= 0 && requestedMode <= 2) {
                            mode = requestedMode;
                        }
                    }
                    int sending = PCBleManager.this.busyStatus == ConnectivityService.TransferState.SENDING ? 1 : 0;
                    int receiving = PCBleManager.this.busyStatus == ConnectivityService.TransferState.RECEIVING ? 1 : 0;
                    AdvertiseParams params = AdvertiseParams.create(PCBleManager.this.context, MiShareUtils.getShortValue(), sending == 1, receiving == 1, mode);
                    PCBleManager.this.startAdvertise(PCBleManager.this.bluetoothAdapter, params);
                    // non-zero modes fall back to mode 0 once the timeout has elapsed
                    if (mode != 0) {
                        PCBleManager.this.lastUptimeMillis = SystemClock.uptimeMillis();
                        // Clamps the budget to 0..120000 ms before scheduling. sending and
                        // receiving ride along so the timeout can rebuild the same flags with mode
                        // 0.
                        if (PCBleManager.this.timeoutMillis < 0) {
                            PCBleManager.this.timeoutMillis = 0;
                        } else if (PCBleManager.this.timeoutMillis > PCBleManager.TIMEOUT_2_MINUTES) {
                            PCBleManager.this.timeoutMillis = PCBleManager.TIMEOUT_2_MINUTES;
                        }
                        PCBleManager.this.sendMessageDelayed(CMD_ADVERTISE_TIMEOUT, sending, receiving, PCBleManager.this.timeoutMillis);
                    }
                    return true;
                }
                case CMD_START_TRANSFER_SCAN: {
                    PCBleManager.this.scanTransferAdvertising(PCBleManager.this.bluetoothAdapter.getBluetoothLeScanner(), MiShareUtils.getShortValue());
                    return true;
                }
                case CMD_STOP_TRANSFER_SCAN: {
                    PCBleManager.this.stopTransferScan(PCBleManager.this.bluetoothAdapter.getBluetoothLeScanner());
                    return true;
                }
                // The budget ran out: advertise again with the same busy flags in mode 0. Mode 0
                // schedules no further timeout.
                case CMD_ADVERTISE_TIMEOUT: {
                    AdvertiseParams params = AdvertiseParams.create(PCBleManager.this.context, MiShareUtils.getShortValue(), msg.arg1 == 1, msg.arg2 == 1, 0);
                    PCBleManager.this.startAdvertise(PCBleManager.this.bluetoothAdapter, params);
                    return true;
                }
                // A task seen outside Enabled is logged, then falls through and is dropped.
                case CMD_RECEIVE_TRANSFER_TASK:
                    MiShareLogger.warn("PCBleManager", "receive task in illegal state,currentState=" + PCBleManager.this.getCurrentState());
                case CMD_ADVERTISE_SUCCESS:
                case CMD_ADVERTISE_FAILURE:
                    return true;
                case CMD_REMOVE_TRANSFER_TASK:
                    PCBleManager.this.taskCache.remove(msg.arg1);
                    return true;
                default:
                    MiShareLogger.warn("PCBleManager", "illegal msg:" + msg.what + " ,state:" + PCBleManager.this.getCurrentState());
                    return super.processMessage(msg);
            }
            return true;
        }

        @Override
        public void enter() {
        }
    }

    class EnabledState extends State {
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case CMD_ENABLE:
                    // The mode travels as msg.arg1 and is boxed into obj here, where Root reads
                    // it.
                    PCBleManager.this.sendMessage(CMD_START_ADVERTISING, 0, 0, msg.arg1);
                    return true;
                case CMD_RESET:
                    return true;
                case CMD_ADVERTISE_SUCCESS:
                    // The transfer scan starts only after ability advertising is confirmed, or
                    // skipped while the all-switch is closed.
                    PCBleManager.this.sendMessage(CMD_START_TRANSFER_SCAN);
                    return true;
                case CMD_RECEIVE_TRANSFER_TASK:
                    WifiApTaskInfo receivedTask = (WifiApTaskInfo) msg.obj;
                    PCBleManager.this.sendMessageDelayed(CMD_REMOVE_TRANSFER_TASK, receivedTask.getTaskId(), 30000L);
                    // Queued before the transition but handled after it, so AdvertiseResponseState
                    // receives the task. The delayed removal lets the same taskId be accepted
                    // again after 30 s.
                    PCBleManager.this.sendMessage(CMD_RECEIVE_SENDER_TASK, receivedTask);
                    PCBleManager.this.transitionTo(PCBleManager.this.responseState);
                    return true;
                case CMD_SEND_TASK:
                    // Same ordering as above: AdvertiseTaskState handles the forwarded
                    // CMD_ADVERTISE_TASK, with the session id as arg1.
                    PCBleManager.this.sendMessage(CMD_ADVERTISE_TASK, msg.arg1, msg.arg2, msg.obj);
                    PCBleManager.this.transitionTo(PCBleManager.this.advertiseTaskState);
                    return true;
                // Late replies and timeouts arriving after their state has been left are swallowed
                // here.
                case CMD_RESPONSE_REFUSE:
                case CMD_RESPONSE_ACCEPT:
                case CMD_TIMEOUT:
                    return true;
                default:
                    return super.processMessage(msg);
            }
        }

        @Override
        public void enter() {
        }

        @Override
        public void exit() {
        }
    }

    class IdleState extends State {
        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                // Deferred messages are replayed in the new state, so this CMD_ENABLE reaches
                // Enabled with its mode in arg1 unchanged.
                case CMD_ENABLE:
                    PCBleManager.this.deferMessage(msg);
                    PCBleManager.this.transitionTo(PCBleManager.this.enabledState);
                    return true;
                case CMD_DISABLE:
                    return true;
                // The deferred CMD_START_DISCOVER is moved ahead of the queued CMD_ENABLE after
                // the transition. The scan therefore starts before advertising, which runs in mode
                // 0 because arg1 is 0.
                case CMD_START_DISCOVER:
                    PCBleManager.this.transitionTo(PCBleManager.this.enabledState);
                    PCBleManager.this.sendMessage(CMD_ENABLE);
                    PCBleManager.this.deferMessage(msg);
                    return true;
                case CMD_ADVERTISE_TIMEOUT:
                case CMD_RECEIVE_TRANSFER_TASK:
                    return true;
                default:
                    return super.processMessage(msg);
            }
        }

        @Override
        public void enter() {
            if (!PCBleManager.this.started) {
                PCBleManager.this.started = true;
            }
        }
    }

    private static class AdvertiseParams {
        String ssid;
        int mode;
        int channel;
        PCPacketFlags config;

        /**
         * The last argument is stored as mode, which callers pass as 0, 1 or 2. shortValue is
         * stored as channel.
         */
        static AdvertiseParams create(Context context, int shortValue, boolean hasSending, boolean hasReceiving, int timeout) {
            AdvertiseParams param = new AdvertiseParams();
            Pair<String, Boolean> pair = ShareHelper.getDeviceNamePair(context);
            param.ssid = pair.first;
            param.mode = timeout;
            param.channel = shortValue;
            boolean useDualBand = NetworkUtils.canUseDualBand(context, false);
            boolean isSupportLyraScan = LyraManager.isSupportLyraScan();
            boolean isSupportLyraNetworking = LyraManager.isSupportMiShare();
            param.config = new PCPacketFlags(1, hasSending ? 1 : 0, hasReceiving ? 1 : 0, 1, pair.second.booleanValue() ? 1 : 0,
                    0, useDualBand ? 1 : 0, 0, isSupportLyraScan ? 1 : 0, isSupportLyraNetworking ? 1 : 0);
            return param;
        }

        /**
         * Only the listed fields count. A change only in other config fields does not restart
         * advertising. this.config must be non-null, and create always sets it.
         */
        boolean isSameAs(AdvertiseParams otherParams) {
            return otherParams != null
                    && this.channel == otherParams.channel
                    && this.mode == otherParams.mode
                    && this.config.receiving == otherParams.config.receiving
                    && this.config.sending == otherParams.config.sending
                    && this.config.truncated == otherParams.config.truncated
                    && TextUtils.equals(otherParams.ssid, this.ssid)
                    && this.config.support2_0 == otherParams.config.support2_0
                    && this.config.supportLyraScan == otherParams.config.supportLyraScan
                    && this.config.supportLyraNetworking == otherParams.config.supportLyraNetworking;
        }
    }
}
