/*
 * Drives the BLE central side of device discovery and connection. A scan filtered on the service
 * UUID turns advertisements into MiBleDevice records, stores them by device id and broadcasts each
 * one as a DiscoverDeviceInfo. A separate common scan only wakes the host's advertising. Public
 * requests (start, stop, connect, disconnect, status read, P2P info write) are posted as numbered
 * messages to a handler on the main looper, which hands connection work to BleChatter. BleChatter
 * reads the device map, context and connection manager back through this class, and once close has
 * run the closed flag makes the handler drop every message.
 */
package com.miui.mishare.connectivity.ble.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.miui.mishare.connectivity.BleUtils;
import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.connectivity.Device;
import com.miui.mishare.connectivity.DiscoverDeviceInfo;
import com.miui.mishare.connectivity.P2pInfo;
import com.miui.mishare.connectivity.R;

import app.device.BluetoothScanManager;
import app.device.BluetoothStateManager;
import app.util2.MiShareLogger;
import ble.BleAdvertising;
import ble.BleConnectionManager;
import ble.BleScanCallback;
import app.devices.DeviceModelNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleCentralManager {

    private static final String TAG = "BLECentralManager";
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * True only when the global fast-connect setting is 1 and binding the system scan manager also
     * succeeded; it decides whether the common scan uses the bound scanner or a platform scan.
     */
    private final boolean supportCommonScan;
    private final BluetoothScanManager commonScanner;
    private final int maxConnectionRetry;
    private final GattConnectionManager gattManager;
    private final BleConnectionManager host;
    /**
     * Discovered devices keyed by device id; a repeat discovery replaces the earlier record, and
     * BleChatter.connect can only reach ids stored here.
     */
    private final Map<String, MiBleDevice> devices = new HashMap<>();
    /**
     * Receives results of the service-UUID scan; batch results are ignored, so only single results
     * produce devices.
     */
    private final BleScanCallback phoneScanCallback = new BleScanCallback("Phone", 3) {
        @Override
        public void onBatchScanResults(List<ScanResult> list) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            MiShareLogger.error(TAG, "[SCAN]onScanFailed errorCode=" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Advertisements that fromScanResult cannot turn into a device are logged and dropped.
            MiBleDevice device = MiBleDevice.fromScanResult(scanResult);
            if (device != null) {
                addRecord(device.getDeviceId());
                discoverCallback.onDeviceFound(device);
            } else {
                MiShareLogger.warn(TAG, "onScanResult: bleDevice is null");
            }
        }
    };
    /**
     * Bound to the main looper, so queued requests are handled one at a time in the order they
     * were posted.
     */
    private final Handler handler;
    private final BleChatter chatter;
    private final long operationTimeoutMillis;
    private final long reconnectIntervalMillis;
    /**
     * Set by close and never cleared; the handler checks it before each message.
     */
    private boolean closed;
    /**
     * Holds the payload of the latest sendP2pInfo call until message 5 is handled.
     */
    private P2pInfo p2pInfo;
    /**
     * 常规扫描发现设备时启动广播
     */
    private BluetoothScanManager.DeviceFoundListener mBleScanCallback = new BluetoothScanManager.DeviceFoundListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            host.activateAdvertise();
        }
    };
    /**
     * Used only when the common scan falls back to the platform scanner; any single result just
     * asks the host to advertise.
     */
    private final ScanCallback commonScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> list) {

        }

        @Override
        public void onScanFailed(int errorCode) {
            MiShareLogger.error(TAG, "onScanFailed errorCode=" +errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            //常规扫描触发时启动广播
            host.activateAdvertise();
        }
    };
    /**
     * Guards the service-UUID scan against a double start; the common scan keeps no state here.
     */
    private ScanState state;
    private DiscoverCallback discoverCallback = new DiscoverCallback() {
        @Override
        public void onDeviceFound(MiBleDevice miBleDevice) {
            String deviceId = miBleDevice.getDeviceId();
            // The account is kept only when the manufacture code passes the ManufacturerCodes
            // check, otherwise -1 is reported.
            long account = DeviceModelNames.ManufacturerCodes.isXiaomiCode(miBleDevice.getManufactureCode()) ? miBleDevice.getAccount() : -1;
            DiscoverDeviceInfo discoverDeviceInfo = new DiscoverDeviceInfo.Builder().setManufactureCode(miBleDevice.getManufactureCode()).setDeviceCode(miBleDevice.getDeviceCode()).setDeviceId(deviceId).setAccount(account).setNickName(miBleDevice.getNickName()).setNickNameHasMore(miBleDevice.isNickNameHasMore()).setMacAddress(miBleDevice.getMacAddress()).setDiscoverType(1).setSupport5gBand(miBleDevice.isSupport5gBand()).setRssi(miBleDevice.getRssi()).setIsTurboModeEnabled(miBleDevice.isTurboModeEnabled()).setIsSupportLyraScan(miBleDevice.isSupportLyraScan()).setIsSupportLyraNetWorking(miBleDevice.isSupportLyraNetWorking()).build();
            // Stored before the broadcast, so a connect request triggered by it can look the
            // device up.
            devices.put(deviceId, miBleDevice);
            LocalBroadcastManager.getInstance().broadcastBleDeviceFound(discoverDeviceInfo);
        }

        @Override
        public void onDiscoverError() {
            MiShareLogger.warn(TAG, "onDiscoverError");
        }

        @Override
        public void onDiscoverFinished() {
            MiShareLogger.debug(TAG, "onDiscoverFinished");
        }

        @Override
        public void onDiscoverStarted() {
            MiShareLogger.debug(TAG, "onDiscoverStarted");
        }
    };

    /**
     * Builds the helpers with this manager as their owner and reads the operation timeout, retry
     * limit and reconnect interval from integer resources. The setting is checked before bind is
     * attempted, so a failed bind leaves the common scan on the platform fallback.
     */
    public BleCentralManager(BleConnectionManager host) {
        state = ScanState.STATE_IDLE;
        this.host = host;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        gattManager = new GattConnectionManager(this);
        chatter = new BleChatter(this);
        handler = new CentralHandler(Looper.getMainLooper());
        Resources resources = host.getContext().getResources();
        operationTimeoutMillis = (long) resources.getInteger(R.integer.bluetooth_le_central_operation_timeout_millis);
        maxConnectionRetry = resources.getInteger(R.integer.bluetooth_le_central_connection_max_retry);
        reconnectIntervalMillis = (long) resources.getInteger(R.integer.bluetooth_le_central_reconnect_interval_millis);
        commonScanner = new BluetoothScanManager();
        boolean support = isCommonScanSupported();
        if (support) {
            support = commonScanner.bind(getContext());
        }
        supportCommonScan = support;
        MiShareLogger.error(TAG, "supportCommonScan:" + support);
    }

    /**
     * Mirrors startCommonScan: it clears the listener on the bound scanner, or stops the platform
     * scan that used commonScanCallback.
     */
    private void stopCommonScan() {
        if (supportCommonScan) {
            commonScanner.clearScanCallback();
        }else{
            BleUtils.stopScan(getContext(),bluetoothAdapter,commonScanCallback);
        }
    }

    /**
     * Does nothing when the adapter has no LE scanner, which leaves the state idle. A second start
     * while discovering reports onDiscoverError instead of restarting the scan.
     */
    private void startScan() {
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
        } else if (state == ScanState.STATE_IDLE) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleAdvertising.serviceUuid)).build();
            ArrayList<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);
            ScanSettings settings = new ScanSettings.Builder().setScanMode(2).build();
            // Marked discovering before the scan call, so stopDiscovery will later stop this
            // callback.
            state = ScanState.STATE_DISCOVERING;
            MiShareLogger.debug(TAG, "[SCAN]call adapter scan");
            // The same callback object is reused for every scan, so it is reset before each start.
            phoneScanCallback.reset();
            BleUtils.startScan(getContext(), bluetoothAdapter, filters, settings, phoneScanCallback);
            discoverCallback.onDiscoverStarted();
        } else {
            MiShareLogger.warn(TAG, "[SCAN]already discovering");
            discoverCallback.onDiscoverError();
        }
    }

    /**
     * With the bound scanner only a listener is registered and no platform scan starts. Otherwise
     * a platform scan filtered on the pairing UUID is started, and a missing LE scanner skips it
     * silently.
     */
    private void startCommonScan() {
        if(supportCommonScan){
            commonScanner.setScanCallback(mBleScanCallback);
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleAdvertising.pairingUuid)).build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);
        // Uses scan mode 0, while the discovery scan uses mode 2.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(0).build();
        BleUtils.startScan(getContext(), bluetoothAdapter, filters, settings, commonScanCallback);

    }

    private void stopDiscovery() {
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Without a scanner no scan can still be running, so the state is reset and the call
        // returns early.
        if (bluetoothLeScanner == null) {
            state = ScanState.STATE_IDLE;
            return;
        }

        // A stop while idle does nothing and does not fire onDiscoverFinished.
        if (state == ScanState.STATE_DISCOVERING) {
            BleUtils.stopScan(getContext(), bluetoothAdapter, phoneScanCallback);
            state = ScanState.STATE_IDLE;
            discoverCallback.onDiscoverFinished();
        }

    }

    /**
     * Any value other than 1 counts as unsupported, and a missing setting is logged and treated
     * the same way.
     */
    public boolean isCommonScanSupported() {
        try {
            return Settings.Global.getInt(getContext().getContentResolver(), "is_fastconnect_scan_enable") == 1;
        } catch (Settings.SettingNotFoundException e) {
            MiShareLogger.error(TAG, "supportBluetoothCommonScan fail error:" + e);
            return false;
        }
    }

    /**
     * The handler reads p2pInfo only when message 5 runs, so if two calls are queued, both writes
     * use the value stored by the later call.
     */
    public void sendP2pInfo(Device device, P2pInfo p2pInfo) {
        this.p2pInfo = p2pInfo;
        handler.obtainMessage(5, device).sendToTarget();
    }

    /**
     * The flag is set and the queue emptied first, so no pending or later request runs. Scans are
     * stopped only while Bluetooth is on, but the scan manager is unbound in every case.
     */
    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages((Object) null);
        if (BluetoothStateManager.isEnabled(getContext())) {
            stopDiscovery();
            stopCommonScan();
        }
        commonScanner.unbind();
    }

    /**
     * Devices removed here cannot be connected until they are discovered again.
     */
    public void clearDevices() {
        devices.clear();
    }

    /**
     * Request methods only post a message carrying the device id; the work and its broadcast
     * result happen later on the main looper.
     */
    public void connect(String deviceId) {
        handler.obtainMessage(2, deviceId).sendToTarget();
    }

    public void disconnect(String deviceId) {
        handler.obtainMessage(3, deviceId).sendToTarget();
    }

    /**
     * Package-private accessors for collaborators in this package.
     */
    int getMaxConnectionRetry() {
        return maxConnectionRetry;
    }

    Context getContext() {
        return host.getContext();
    }

    MiBleDevice getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    GattConnectionManager getGattManager() {
        return gattManager;
    }

    long getOperationTimeoutMillis() {
        return operationTimeoutMillis;
    }

    long getReconnectIntervalMillis() {
        return reconnectIntervalMillis;
    }

    public void readDeviceStatus(String deviceId) {
        handler.obtainMessage(4, deviceId).sendToTarget();
    }

    /**
     * chatter.onStart runs at once on the caller's thread, while the scan starts only when message
     * 0 is handled.
     */
    public void start() {
        chatter.onStart();
        handler.sendEmptyMessage(0);
    }

    public void stopDiscoveryAsync() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Maps message codes to actions: 0 starts and 1 stops the service scan, and 2 to 5 forward
     * connect, disconnect, status read and P2P write to BleChatter with the device id or Device in
     * obj. Codes 6 and 7 start and stop the common scan, and unknown codes are ignored.
     */
    private final class CentralHandler extends Handler {
        CentralHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            MiShareLogger.debug(TAG, "msg what=" + message.what);
            // Checked per message, because removing queued messages in close cannot stop one
            // posted afterwards.
            if (closed) {
                MiShareLogger.debug(TAG, "closed");
                return;
            }
            switch (message.what) {
                case 0:
                    startScan();
                    return;
                case 1:
                    stopDiscovery();
                    return;
                case 2:
                    chatter.connect((String) message.obj);
                    return;
                case 3:
                    chatter.disconnect((String) message.obj);
                    return;
                case 4:
                    chatter.readDeviceStatus((String) message.obj);
                    return;
                case 5:
                    chatter.writeP2pInfo((Device) message.obj, p2pInfo);
                    return;
                case 6:
                    startCommonScan();
                    return;
                case 7:
                    stopCommonScan();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Written only by the constructor, startScan and stopDiscovery.
     */
    private enum ScanState {
        STATE_IDLE,
        STATE_DISCOVERING
    }
}
