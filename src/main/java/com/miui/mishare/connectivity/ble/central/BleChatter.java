/*
 * Carries out the connection work that BleCentralManager's handler forwards. It looks up
 * discovered devices and GATT connections through the manager, then runs connect, disconnect,
 * status reads and P2P info writes. Each outcome is reported through LocalBroadcastManager
 * broadcasts keyed by device id. The connectedIds set links the connect callbacks, so a
 * connection-lost broadcast goes out only for a device whose connect had succeeded.
 */
package com.miui.mishare.connectivity.ble.central;

import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.connectivity.Device;
import com.miui.mishare.connectivity.DeviceStatus;
import com.miui.mishare.connectivity.P2pInfo;

import app.device.BluetoothStateManager;
import app.util2.MiShareLogger;
import ble.BleAdvertising;
import stats.StatTracker;
import wifi.p2p.P2pChannelUtils;

import java.util.HashSet;

public class BleChatter {

    private static final String TAG = "BleChatter";
    /**
     * Ids whose connection reported success and has not yet reported a disconnect.
     */
    private final HashSet<String> connectedIds = new HashSet<>();
    private final BleCentralManager manager;

    public BleChatter(BleCentralManager manager) {
        this.manager = manager;
    }

    /**
     * An id missing from the manager's device map only logs a warning and broadcasts nothing. With
     * Bluetooth off, a failed result is broadcast at once, and a null connection from
     * createConnection ends without any broadcast.
     */
    public void connect(final String deviceId) {
        MiShareLogger.debug(TAG, "[CONNECT]connecting to device id=" + deviceId);
        MiBleDevice device = manager.getDevice(deviceId);
        if (device != null) {
            if (!BluetoothStateManager.isEnabled(manager.getContext())) {
                MiShareLogger.error(TAG, "Bluetooth not enabled");
                LocalBroadcastManager.getInstance().broadcastBleConnectResult(deviceId, false);
                return;
            }
            GattConnection connection = manager.getGattManager().createConnection(device);
            if (connection != null) {
                connection.connect(new ConnectCallback() {
                    @Override
                    public void onFailure() {
                        MiShareLogger.error(TAG, "[CONNECT]Gatt conn onFailure id=" + deviceId);
                        StatTracker.trackEvent("蓝牙连接失败1");
                        LocalBroadcastManager.getInstance().broadcastBleConnectResult(deviceId, false);
                    }

                    @Override
                    public void onConnecting() {
                        MiShareLogger.debug(TAG, "[CONNECT]Gatt conn onConnecting id=" + deviceId);
                        LocalBroadcastManager.getInstance().broadcastBleConnecting(deviceId);
                    }

                    @Override
                    public void onDisconnected() {
                        MiShareLogger.debug(TAG, "[CONNECT]Gatt conn onDisconnected id=" + deviceId);
                        // remove returns false for a link that never succeeded or was already
                        // reported, so no connection-lost broadcast is sent in those cases.
                        if (connectedIds.remove(deviceId)) {
                            LocalBroadcastManager.getInstance().broadcastBleConnectionLost(deviceId);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        MiShareLogger.debug(TAG, "[CONNECT]Gatt conn onSuccess id=" + deviceId);
                        connectedIds.add(deviceId);
                        LocalBroadcastManager.getInstance().broadcastBleConnectResult(deviceId, true);
                    }
                });
            }
        } else {
            MiShareLogger.warn(TAG, "device not found");
        }
    }

    /**
     * Delegates by id only; this method itself broadcasts nothing.
     */
    public void disconnect(String deviceId) {
        MiShareLogger.debug(TAG, "disconnecting to device id=" + deviceId);
        manager.getGattManager().disconnectDevice(deviceId);
    }

    /**
     * Needs a connection left by an earlier connect; without one, a failure is broadcast
     * immediately.
     */
    void readDeviceStatus(final String deviceId) {
        MiShareLogger.debug(TAG, "[CONNECT]readDeviceStatus(" + deviceId + ")");
        GattConnection connection = manager.getGattManager().getConnection(deviceId);
        if (connection == null) {
            LocalBroadcastManager.getInstance().broadcastBleReadDeviceStatusFailure(deviceId);
            return;
        }
        connection.readCharacteristic(BleAdvertising.deviceUuid, BleAdvertising.clientUuid, new ReadCallback() {
            @Override
            public void onRead(byte[] data) {
                MiShareLogger.debug(TAG, "[CONNECT]Ble read onSuccess");
                DeviceStatus deviceStatus = new DeviceStatus(data);
                MiShareLogger.info(TAG, "remote wifi frequency: " + deviceStatus.wifiFrequency);
                // The remote Wi-Fi frequency is handed to P2pChannelUtils before the success
                // broadcast goes out.
                P2pChannelUtils.setRemoteFrequency(deviceStatus.wifiFrequency);
                LocalBroadcastManager.getInstance().broadcastBleReadDeviceStatusSuccess(deviceId, deviceStatus);
            }

            @Override
            public void onFailure(int errorCode) {
                MiShareLogger.error(TAG, "[CONNECT]Ble read onFailure(" + errorCode + ")");
                LocalBroadcastManager.getInstance().broadcastBleReadDeviceStatusFailure(deviceId);
                StatTracker.trackEvent("蓝牙读取失败");
            }
        });
    }

    /**
     * Empty hook called from BleCentralManager.start.
     */
    public void onStart() {
    }

    /**
     * Writes p2pInfo together with the string stored under "key" in device.extras to the status
     * characteristic. As with reads, a missing connection gives an immediate false result.
     */
    void writeP2pInfo(final Device device, P2pInfo p2pInfo) {
        MiShareLogger.debug(TAG, "[CONNECT]writeP2pInfo");
        GattConnection connection = manager.getGattManager().getConnection(device.deviceId);
        if (connection == null) {
            LocalBroadcastManager.getInstance().broadcastBleWriteP2pInfoResult(device.deviceId, false);
            return;
        }
        String string = device.extras.getString("key");
        connection.writeCharacteristic(BleAdvertising.deviceUuid, BleAdvertising.statusUuid, p2pInfo, string, new WriteCallback() {
            @Override
            public void onFailure(int errorCode) {
                MiShareLogger.error(TAG, "[CONNECT]Ble write onFailure(" + errorCode + ")");
                LocalBroadcastManager.getInstance().broadcastBleWriteP2pInfoResult(device.deviceId, false);
            }

            @Override
            public void onSuccess() {
                MiShareLogger.debug(TAG, "[CONNECT]Ble write onSuccess");
                LocalBroadcastManager.getInstance().broadcastBleWriteP2pInfoResult(device.deviceId, true);
            }
        });
    }
}
