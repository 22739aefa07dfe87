/*
 * Runs one BLE GATT client connection to a device as a fixed sequence on the main looper: connect,
 * request an MTU of 512, discover services, then report success to the ConnectCallback. Bluetooth
 * callbacks are turned into numbered handler messages, so the connection steps and their teardown
 * run in GattHandler on the main thread. A drop while connecting is retried up to the manager's
 * retry limit after its reconnect interval, and other setup failures close the gatt and report
 * onFailure. Reads and writes keep at most one pending callback per characteristic UUID, finished
 * either by the Bluetooth callback or by a timeout message carrying that UUID. The manager's
 * GattConnectionManager holds the connection as pending until discovery succeeds and as connected
 * afterwards.
 */
package com.miui.mishare.connectivity.ble.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.mishare.connectivity.FileLogger;
import com.miui.mishare.connectivity.P2pInfo;

import ble.BleAdvertising;
import app.util2.MiShareLogger;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GattConnection {

    /**
     * Supplies the retry limit, reconnect interval, operation timeout, Context and the
     * GattConnectionManager that this connection updates.
     */
    private final BleCentralManager client;
    private final MiBleDevice device;

    /**
     * Stays null until the first reconnect(); onConnectionStateChange reads it to choose between a
     * retry (1) and a final disconnect (2).
     */
    private ConnectState connectState;
    private ConnectCallback listener;

    private BluetoothGatt gatt;
    /**
     * Message numbers: 1 retry or fail, 2 disconnected, 3 connect, 4 request MTU, 5 discover
     * services, 6 discovery failed, 7 discovered, 8 connect timeout, 9 write timeout, 10 read
     * timeout.
     */
    private GattHandler handler = new GattHandler(Looper.getMainLooper());
    /**
     * Reset by connect() and raised once for each retry in case 1.
     */
    private int retryCount = 0;

    /**
     * Maps a characteristic UUID to its ReadCallback. The Bluetooth callback and the timeout
     * message both claim the callback with remove(), so only the side that gets it non-null
     * reports a result.
     */
    private final ConcurrentHashMap pendingReads = new ConcurrentHashMap();
    private final ConcurrentHashMap pendingWrites = new ConcurrentHashMap();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            MiShareLogger.debug("GattConnection", "onCharacteristicRead(" + bluetoothGatt + ", " + characteristic + ", " + status + ")");
            // An exception while taking the value reports 5, and a failed status or null value
            // reports 6.
            GattConnection.this.handler.removeMessages(10);
            // Null here means the timeout already answered this read or none was registered.
            ReadCallback callback = (ReadCallback) GattConnection.this.pendingReads.remove(characteristic.getUuid());
            if (callback == null) {
                MiShareLogger.error("GattConnection", "onCharacteristicRead callback is null");
                return;
            }
            byte[] value;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    value = characteristic.getValue();
                } catch (Exception e) {
                    MiShareLogger.errorWithThrowable("GattConnection", "decrypt data failed", e);
                    callback.onFailure(5);
                    return;
                }
            } else {
                value = null;
            }
            if (value != null) {
                callback.onRead(value);
            } else {
                callback.onFailure(6);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            MiShareLogger.debug("GattConnection", "onCharacteristicWrite(" + bluetoothGatt + ", " + characteristic + ", " + status + ")");
            // Cancels every queued write timeout, then claims the callback the same way as
            // onCharacteristicRead.
            GattConnection.this.handler.removeMessages(9);
            WriteCallback callback = (WriteCallback) GattConnection.this.pendingWrites.remove(characteristic.getUuid());
            if (callback == null) {
                MiShareLogger.error("GattConnection", "onCharacteristicWrite callback is null");
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess();
            } else {
                callback.onFailure(6);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int cid, int state) {
            MiShareLogger.debug("GattConnection", "onConnectionStateChange(" + bluetoothGatt + ", " + cid + ", " + state + ")");
            // Keeps the instance handed to the callback so later steps use the live gatt.
            GattConnection.this.gatt = bluetoothGatt;
            // Cancels the 10000 ms connect timeout that reconnect() posted.
            GattConnection.this.handler.removeMessages(8);
            // A drop during CONNECT_CONNECTING is retried (1), while a drop later is a final
            // disconnect (2).
            if (state == BluetoothProfile.STATE_CONNECTED) {
                FileLogger.write("SEND:\tBLE real connected");
                // Connected moves on to the MTU request in case 4.
                GattConnection.this.handler.sendEmptyMessage(4);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                GattConnection.this.handler.sendEmptyMessage(GattConnection.this.connectState == ConnectState.CONNECT_CONNECTING ? 1 : 2);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
            MiShareLogger.debug("GattConnection", "onMtuChanged(" + bluetoothGatt + ", " + mtu + ", " + status + ")");
            // The status is not checked, so service discovery follows whether or not the MTU
            // change succeeded.
            GattConnection.this.handler.sendEmptyMessage(5);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            MiShareLogger.debug("GattConnection", "onServicesDiscovered(" + bluetoothGatt + ", " + status + ")");
            GattConnection.this.handler.sendEmptyMessage(status == BluetoothGatt.GATT_SUCCESS ? 7 : 6);
        }
    };

    enum ConnectState {
        CONNECT_IDLE,
        CONNECT_CONNECTING,
        CONNECT_CONNECTED,
        CONNECT_FAILURE,
        CONNECT_DISCONNECT
    }

    /**
     * Runs on the main looper, so the connect steps, retries and timeouts take place one at a time
     * in message order.
     */
    private final class GattHandler extends Handler {
        GattHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            MiShareLogger.debug("GattConnection", "msg what=" + msg.what);
            switch (msg.what) {
                // Example with a retry limit of 2: retryCount goes 0 to 1 and 1 to 2, each time
                // posting 3 after the interval; on the third drop 2 < 2 fails and
                // handleConnectFailure runs, so there are three attempts in all.
                case 1:
                    GattConnection.this.disconnectGatt();
                    GattConnection.this.refreshDeviceCache();
                    GattConnection.this.closeGatt();
                    if (GattConnection.this.retryCount < GattConnection.this.client.getMaxConnectionRetry()) {
                        MiShareLogger.warn("GattConnection", "connect failed, retry after " + GattConnection.this.client.getReconnectIntervalMillis() + "ms");
                        GattConnection.this.retryCount++;
                        GattConnection.this.handler.sendEmptyMessageDelayed(3, GattConnection.this.client.getReconnectIntervalMillis());
                        return;
                    }
                    GattConnection.this.handleConnectFailure();
                    return;
                // A drop after connecting is final; the connection leaves the manager's connected
                // map and the device cache is refreshed before close.
                case 2:
                    GattConnection.this.connectState = ConnectState.CONNECT_DISCONNECT;
                    GattConnection.this.client.getGattManager().removeConnection(GattConnection.this);
                    GattConnection.this.disconnectGatt();
                    GattConnection.this.refreshDeviceCache();
                    GattConnection.this.closeGatt();
                    // Drops every queued message, including pending timeouts and any scheduled
                    // reconnect.
                    GattConnection.this.handler.removeCallbacksAndMessages(null);
                    if (GattConnection.this.listener != null) {
                        GattConnection.this.listener.onDisconnected();
                        return;
                    }
                    return;
                case 3:
                    GattConnection.this.reconnect();
                    return;
                case 4:
                    FileLogger.write("SEND:\tBLE request mtu");
                    // When the stack refuses the MTU request, discovery starts at once instead of
                    // waiting for onMtuChanged.
                    if (!(GattConnection.this.gatt == null || GattConnection.this.gatt.requestMtu(512))) {
                        GattConnection.this.handler.sendEmptyMessage(5);
                        return;
                    }
                    return;
                case 5:
                    FileLogger.write("SEND:\tBLE discover service");
                    if (GattConnection.this.gatt == null || !GattConnection.this.gatt.discoverServices()) {
                        GattConnection.this.handler.sendEmptyMessage(6);
                        return;
                    }
                    return;
                // Discovery failures and the connect timeout share the same teardown and are not
                // retried.
                case 6:
                case 8:
                    GattConnection.this.disconnectGatt();
                    GattConnection.this.refreshDeviceCache();
                    GattConnection.this.closeGatt();
                    GattConnection.this.handleConnectFailure();
                    return;
                // Success moves the connection from the manager's pending map to its connected map
                // before the listener hears of it.
                case 7:
                    FileLogger.write("SEND:\tBLE discover success");
                    GattConnection.this.connectState = ConnectState.CONNECT_CONNECTED;
                    GattConnection.this.client.getGattManager().removePendingConnection(GattConnection.this);
                    GattConnection.this.client.getGattManager().addConnection(GattConnection.this);
                    if (GattConnection.this.listener != null) {
                        GattConnection.this.listener.onSuccess();
                        return;
                    }
                    return;
                case 9:
                    // msg.obj is the characteristic UUID placed there by writeCharacteristic; null
                    // means onCharacteristicWrite already answered, and the timeout reports 4.
                    WriteCallback writeCallback = (WriteCallback) GattConnection.this.pendingWrites.remove(msg.obj);
                    if (writeCallback != null) {
                        MiShareLogger.debug("GattConnection", "timeout");
                        writeCallback.onFailure(4);
                        return;
                    }
                    return;
                case 10:
                    ReadCallback readCallback = (ReadCallback) GattConnection.this.pendingReads.remove(msg.obj);
                    if (readCallback != null) {
                        MiShareLogger.debug("GattConnection", "timeout");
                        readCallback.onFailure(4);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public MiBleDevice getDevice() {
        return this.device;
    }

    /**
     * Package-private; GattConnectionManager.createConnection builds these.
     */
    GattConnection(BleCentralManager manager, MiBleDevice bleDevice) {
        this.client = manager;
        this.device = bleDevice;
    }

    /**
     * Only asks the stack to disconnect. Teardown and onDisconnected follow from
     * onConnectionStateChange through message 2, or message 1 if the connection is still
     * connecting.
     */
    public void disconnect() {
        disconnectGatt();
    }

    /**
     * Posting 3 instead of calling reconnect() directly starts the attempt on the main looper.
     */
    public void connect(ConnectCallback callback) {
        this.retryCount = 0;
        this.listener = callback;
        this.handler.sendEmptyMessage(3);
    }

    /**
     * Closes any earlier gatt before opening a new one, so a retry does not leave the previous
     * client open.
     */
    private void reconnect() {
        MiShareLogger.debug("GattConnection", "reconnect, retry=" + this.retryCount);
        this.connectState = ConnectState.CONNECT_CONNECTING;
        closeGatt();
        FileLogger.write("SEND:\tBLE real connect");
        // autoConnect false asks for a direct connection.
        this.gatt = this.device.getDevice().connectGatt(this.client.getContext(), false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (this.gatt != null) {
            if (this.listener != null) {
                this.listener.onConnecting();
            }
            // Connect timeout: if no state change arrives within 10000 ms, case 8 tears down and
            // reports failure.
            this.handler.sendEmptyMessageDelayed(8, 10000);
            return;
        }
        // A null gatt from connectGatt fails at once, without going through the retry count.
        this.connectState = ConnectState.CONNECT_FAILURE;
        this.client.getGattManager().removePendingConnection(this);
        if (this.listener != null) {
            this.listener.onFailure();
        }
    }

    private void disconnectGatt() {
        if (this.gatt != null) {
            this.gatt.disconnect();
        }
    }

    private void closeGatt() {
        if (this.gatt != null) {
            this.gatt.close();
        }
    }

    /**
     * Only the pending entry is removed; a failed setup was never added to the connected map.
     */
    private void handleConnectFailure() {
        this.connectState = ConnectState.CONNECT_FAILURE;
        this.client.getGattManager().removePendingConnection(this);
        if (this.listener != null) {
            this.listener.onFailure();
        }
    }

    /**
     * Asks the stack to drop its cached services for the device; a failure or exception is only
     * logged and does not stop the teardown.
     */
    private void refreshDeviceCache() {
        if (this.gatt != null) {
            try {
                // BluetoothGatt.refresh() is a hidden API, so it is called through reflection
                boolean refreshed = ((Boolean) BluetoothGatt.class.getMethod("refresh").invoke(this.gatt)).booleanValue();
                MiShareLogger.debug("GattConnection", "refreshDeviceCache succeeded=" + refreshed);
            } catch (Exception e) {
                MiShareLogger.error("GattConnection", "exception occur while refreshing device: " + e);
            }
        }
    }

    /**
     * Needs a connected gatt. Failure codes: 1 missing service or characteristic, 2 a read already
     * pending on this UUID, 3 not readable or refused, 4 timeout, and 5 or 6 from
     * onCharacteristicRead.
     */
    void readCharacteristic(UUID serviceUuid, UUID characteristicUuid, ReadCallback callback) {
        BluetoothGattService service = this.gatt.getService(serviceUuid);
        if (service == null) {
            MiShareLogger.warn("GattConnection", "empty service");
            callback.onFailure(1);
            return;
        }
        MiShareLogger.debug("GattConnection", "[CONNECT]ble read service=(" + service + ", " + service.getInstanceId() + ")");
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            MiShareLogger.warn("GattConnection", "empty characteristic");
            callback.onFailure(1);
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            MiShareLogger.warn("GattConnection", "cannot read");
            callback.onFailure(3);
        } else if (this.pendingReads.containsKey(characteristicUuid)) {
            MiShareLogger.warn("GattConnection", "busy");
            callback.onFailure(2);
        } else {
            MiShareLogger.debug("GattConnection", "[CONNECT]ble read BluetoothGattCharacteristic=( " + characteristic + ")");
            // The callback and timeout are registered before the request, and removed again if the
            // stack refuses it, so a refused read leaves no pending entry.
            this.pendingReads.put(characteristicUuid, callback);
            // The timeout carries the UUID so that removeMessages with the same object cancels
            // only this read's timeout.
            this.handler.sendMessageDelayed(this.handler.obtainMessage(10, characteristic.getUuid()), this.client.getOperationTimeoutMillis());
            if (!this.gatt.readCharacteristic(characteristic)) {
                this.pendingReads.remove(characteristicUuid);
                this.handler.removeMessages(10, characteristic.getUuid());
                MiShareLogger.warn("GattConnection", "read characteristic failed");
                callback.onFailure(3);
                return;
            }
        }
    }

    /**
     * Encrypts first, so an encryption error reports 5 before the service is even looked up; the
     * other failure codes match readCharacteristic, with onFailure(6) for a failed write status.
     */
    void writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, P2pInfo info, String pinCode, WriteCallback callback) {
        byte[] data;
        try {
            data = BleAdvertising.encryptInfo(info, pinCode);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("GattConnection", "encrypt failed", e);
            callback.onFailure(5);
            return;
        }
        BluetoothGattService service = this.gatt.getService(serviceUuid);
        if (service == null) {
            MiShareLogger.error("GattConnection", "empty service");
            callback.onFailure(1);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            MiShareLogger.error("GattConnection", "empty characteristic");
            callback.onFailure(1);
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            MiShareLogger.error("GattConnection", "cannot write");
            callback.onFailure(3);
        } else if (this.pendingWrites.containsKey(characteristicUuid)) {
            MiShareLogger.error("GattConnection", "busy");
            callback.onFailure(2);
        } else if (!characteristic.setValue(data)) {
            MiShareLogger.error("GattConnection", "set value failed");
            callback.onFailure(3);
        } else {
            this.pendingWrites.put(characteristicUuid, callback);
            this.handler.sendMessageDelayed(this.handler.obtainMessage(9, characteristic.getUuid()), this.client.getOperationTimeoutMillis());
            // A refused write removes the callback and timeout it just registered, so a later
            // write to the same UUID is not reported busy.
            if (!this.gatt.writeCharacteristic(characteristic)) {
                this.pendingWrites.remove(characteristicUuid);
                this.handler.removeMessages(9, characteristic.getUuid());
                MiShareLogger.error("GattConnection", "write characteristic failed");
                callback.onFailure(3);
            }
        }
    }
}
