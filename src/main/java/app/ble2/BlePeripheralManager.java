/*
 * Runs a BLE GATT server and a legacy connectable advertising set, so a nearby device can read
 * this device's status bytes and write connection info to it. Server start, stop and status
 * updates are posted as messages to one dedicated handler thread, while GATT and network callbacks
 * arrive on other threads. deviceStatus is shared under stateLock, and the advertising fields are
 * shared under advertiseLock. A peer reads the client characteristic, which may block until
 * setP2pMacAddress supplies an address, then writes to the status characteristic, possibly in
 * several prepared chunks; the finished data is decrypted and broadcast. The volatile flags
 * closed, serverStarting and serverStarted decide which requests are accepted, and release sets
 * closed and ends the handler thread.
 */
package app.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.miui.mishare.connectivity.BleUtils;
import com.miui.mishare.connectivity.DeviceStatus;
import com.miui.mishare.connectivity.P2pInfo;
import com.miui.mishare.connectivity.LocalBroadcastManager;
import com.miui.mishare.connectivity.MiShareUtils;

import app.device.BluetoothStateManager;
import ble.BleAdvertising;
import ble.BleConnectionManager;
import app.util2.MiShareLogger;

import java.util.Arrays;
import java.util.UUID;

/**
 * Owned by a BleConnectionManager, which supplies the Context. Callers check shouldStartServer
 * before startServer, and release is final because nothing here clears closed.
 */
public class BlePeripheralManager {
    private final BleConnectionManager host;
    private final BluetoothManager bluetoothManager;
    private final HandlerThread gattThread;

    /**
     * Assigned only on the handler thread: set after the service is added, and cleared by message
     * 2 or by a failed start.
     */
    private BluetoothGattServer gattServer;
    /**
     * Set once, by release; postMessage and the public entry points drop work after that.
     */
    private volatile boolean closed;
    /**
     * True once onServiceAdded reports while not closed. stopServer clears it before the close
     * message runs, so the read and write callbacks refuse requests as soon as a stop is asked
     * for.
     */
    private volatile boolean serverStarted;
    /**
     * True from startServer until message 1 finishes on the handler thread, whether the start
     * succeeds or fails.
     */
    private volatile boolean serverStarting;

    private BluetoothLeAdvertiser advertiser;
    private final Object advertiseLock = new Object();
    /**
     * Parameters queued by a repeat startAdvertising call while the set is being disabled; null
     * when no update is in flight. The callbacks compare it by reference.
     */
    private AdvertisingSetParameters pendingParams;
    private AdvertisingSet advertisingSet;
    /**
     * Non-null from the start request until stopAdvertising or a failed start. Whether it is set
     * decides if startAdvertising starts a new set or updates the running one.
     */
    private AdvertisingSetCallback advertiseCallback;
    /**
     * Only read and cleared here, by stopExtraAdvertising.
     */
    private AdvertisingSetCallback extraAdvertiseCallback;

    private final Object stateLock = new Object();
    /**
     * Holds the status bytes served on the client characteristic. Every change takes stateLock and
     * then rewrites the characteristic value if the server is running.
     */
    private final DeviceStatus deviceStatus = new DeviceStatus();

    public BlePeripheralManager(BleConnectionManager host) {
        this.host = host;
        bluetoothManager = (BluetoothManager) host.getContext().getSystemService(Context.BLUETOOTH_SERVICE);

        // 在不同线程开启server
        gattThread = new HandlerThread("BluetoothGatt");
        // The looper must exist before the handler is built, so the thread is started first; all
        // GattHandler messages then run one after another on it.
        gattThread.start();
        gattHandler = new GattHandler(gattThread.getLooper());

        connectivityManager = (ConnectivityManager) host.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager)host.getContext().getSystemService(Context.WIFI_SERVICE);
        // A snapshot of the Wi-Fi connection taken once, used only as a fallback in onAvailable
        // when the host has no Context.
        wifiInfo= wifiManager.getConnectionInfo();
    }

    /**
     * After release, closed is set and gattHandler is cleared, so the message is dropped. Copying
     * the field into a local makes the null check and the send use the same handler.
     */
    private void postMessage(Message msg) {
        GattHandler handler = gattHandler;
        if(!closed && handler!= null) {
            handler.sendMessage(msg);
        }
    }

    //会在workThread执行
    public class GattHandler extends Handler {

        GattHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                MiShareLogger.debug("BlePeripheralManager", "start GATT server");
                BleConnectionManager.AdvertiseCallback2 result = (BleConnectionManager.AdvertiseCallback2) msg.obj;

                Context context = host.getContext();
                if (context == null) {
                    return;
                }
                BluetoothGattServer server = bluetoothManager.openGattServer(context, gattServerCallback);
                // On failure this undoes startServer: it clears the starting flag, drops the
                // network callback registered there and reports failure. It also removes any
                // queued stop message, since there is no server to close.
                if (server == null) {
                    serverStarting=false;
                    gattServer=null;
                    unregisterNetworkCallbackQuietly();
                    result.onFailure();
                    GattHandler handler = gattHandler;
                    if(handler != null) {
                        handler.removeMessages(2);
                    }
                    return;
                }
                // One primary service with two read/write characteristics: clientUuid carries this
                // device's status bytes for peers to read, and statusUuid receives the data peers
                // write.
                BluetoothGattService gattService = new BluetoothGattService(BleAdvertising.deviceUuid,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic clientCharacteristic = new BluetoothGattCharacteristic(BleAdvertising.clientUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ |
                        BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ |
                        BluetoothGattCharacteristic.PERMISSION_WRITE);

                // The current Wi-Fi frequency is read under stateLock, so the first characteristic
                // value matches deviceStatus at this moment. Later changes are pushed by the
                // network callback and by messages 3 and 4.
                synchronized(stateLock) {
                    WifiInfo currentInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                    if(currentInfo != null) {
                        deviceStatus.wifiFrequency = currentInfo.getFrequency();
                        MiShareLogger.debug("BlePeripheralManager", "gatt service start, get wifi frequency:"+deviceStatus.wifiFrequency);
                    }
                    clientCharacteristic.setValue(deviceStatus.toBytes());
                }
                gattService.addCharacteristic(clientCharacteristic);

                BluetoothGattCharacteristic statusCharacteristic = new BluetoothGattCharacteristic(BleAdvertising.statusUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ |
                                BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ |
                                BluetoothGattCharacteristic.PERMISSION_WRITE);
                gattService.addCharacteristic(statusCharacteristic);


                // If adding the service fails, the half-built server is closed and the same
                // rollback as a failed open runs. On success, serverStarted is not set here;
                // onServiceAdded sets it later.
                if (!BleUtils.addService(server, gattService)) {
                    MiShareLogger.warn("BlePeripheralManager", "Unable to add GATT service");
                    BleUtils.closeServer(server);
                    serverStarting=false;
                    gattServer=null;
                    unregisterNetworkCallbackQuietly();
                    result.onFailure();
                    return;
                }
                // gattServer is published before onSuccess, so the callback can already see it;
                // serverStarting is cleared last.
                gattServer = server;
                result.onSuccess();
                serverStarting=false;

                break;
            case 2:
                MiShareLogger.debug("BlePeripheralManager", "stop GATT server");
                // Closes whatever server exists. If the start failed, gattServer is null and only
                // the fields are reset.
                BluetoothGattServer gattServerLocal = gattServer;
                if(gattServerLocal != null) {
                    BleUtils.closeServer(gattServerLocal);
                }
                gattServer = null;
                serverStarted = false;

                break;
            case 3:
                // Stored under stateLock and followed by notify, which wakes a read request
                // waiting in onCharacteristicReadRequest for this address.
                String p2pMacAddress = (String) msg.obj;
                synchronized(stateLock) {
                    deviceStatus.p2pMacAddress = p2pMacAddress;
                    if (serverStarted) {
                        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(
                                BleAdvertising.deviceUuid, BleAdvertising.clientUuid);
                        if (gattCharacteristic != null) {
                            gattCharacteristic.setValue(deviceStatus.toBytes());
                        }
                    }
                    stateLock.notify();
                }

                break;
            case 4:
                // arg1 of 1 means busy and anything else means idle; deviceStatus.state uses 1 and
                // 0 the same way.
                boolean isBusy = msg.arg1 == 1;
                int busyReason = msg.arg2;

                synchronized(stateLock) {
                    // A reason of zero or less keeps the previous reason. For example,
                    // setBusy(false, 0) after setBusy(true, 3) leaves busyReason 3 with state 0.
                    if(busyReason > 0) {
                        deviceStatus.busyReason = busyReason;
                    }

                    // If the state is unchanged, break leaves both the switch and the synchronized
                    // block without rewriting the characteristic, even when busyReason was just
                    // changed.
                    if(deviceStatus.state == (isBusy?1:0)) {
                        break;
                    }

                    deviceStatus.state = isBusy?1:0;

                    if(serverStarted) {
                        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(
                                BleAdvertising.deviceUuid, BleAdvertising.clientUuid);
                        if(gattCharacteristic != null) {
                            gattCharacteristic.setValue(deviceStatus.toBytes());
                        }
                    }
                }

                break;
            }
        }
    }

    private GattHandler gattHandler;
    /**
     * The server callbacks share connectedDevice and pendingData, which buffer writes from one
     * peer at a time.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            MiShareLogger.debug("BlePeripheralManager", "[CONNECT]onConnectionStateChange(" + device + ", " + status + ", " + newState + ")");
            // When the peer whose write is buffered disconnects, that partial data is discarded so
            // another device can write next.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && device != null && device.equals(this.connectedDevice)) {
                this.connectedDevice = null;
                this.pendingData = null;
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            MiShareLogger.debug("BlePeripheralManager", "[CONNECT]onServiceAdded(" + status + "," + closed + ", " + service + ")");

            // Only the closed flag is checked; the status argument is only logged.
            if (!closed) {
                serverStarted = true;
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            MiShareLogger.debug("BlePeripheralManager", "[CONNECT]onCharacteristicReadRequest");
            BluetoothGattServer server = gattServer;
            // Requests that arrive before onServiceAdded or after stopServer get no response at
            // all.
            if (!serverStarted || server == null) {
                MiShareLogger.warn("BlePeripheralManager", "[CONNECT]onCharacteristicReadRequest but service not added");
                return;
            }

            UUID characteristicUuid = characteristic.getUuid();
            if (BleAdvertising.clientUuid.equals(characteristicUuid)) {
                //client uuid
                if(offset == 0 && deviceStatus.state == 0) {
                    synchronized (stateLock) {
                        if (deviceStatus.p2pMacAddress == null) {
                            // Asks the rest of the app to supply the address through
                            // setP2pMacAddress, which posts message 3 to the handler thread.
                            LocalBroadcastManager.getInstance().broadcastBleReadDeviceRequest();

                            long beginAt = SystemClock.uptimeMillis();
                            // Waits at most 4000 ms of uptime. For example, a wait begun at 10000
                            // has a deadline of 14000, and each wake recomputes remaining, so an
                            // early notify just waits again for the time left. wait releases
                            // stateLock, which lets message 3 take the lock and set the address.
                            long timeout = beginAt + 4000L;
                            while (deviceStatus.p2pMacAddress == null) {
                                long now = SystemClock.uptimeMillis();
                                long remaining = timeout - now;
                                if (now >= timeout) {
                                    MiShareLogger.warn("BlePeripheralManager", "get status timeout");
                                    // On timeout the peer gets a failure instead of a status with
                                    // no address.
                                    BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                                    return;
                                }
                                try {
                                    stateLock.wait(remaining);
                                } catch (InterruptedException e) {
                                    // Interrupts are logged, and the loop goes on until the
                                    // address arrives or the deadline passes.
                                    MiShareLogger.errorWithThrowable( "BlePeripheralManager", "",e);
                                }
                            }
                        }
                    }
                }

                byte[] value = characteristic.getValue();
                if (offset < 0) {
                    MiShareLogger.warn("BlePeripheralManager", "Invalid read offset: " + offset);
                    BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, 0, null);
                    return;
                }
                // Serves the tail of the value from offset. A 20-byte value read at offset 8 gives
                // remaining 12 and bytes 8 to 19. An offset at or past the end gives remaining of
                // 0 or less, so success is sent with no data.
                int remaining = value.length - offset;
                byte[] sendValue = null;
                if (remaining > 0) {
                    sendValue = Arrays.copyOfRange(value, offset, remaining + offset);
                }
                BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_SUCCESS, 0, sendValue);
            } else {
                MiShareLogger.warn("BlePeripheralManager", "Invalid Characteristic Read: " + characteristic.getUuid());
                BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            MiShareLogger.debug("BlePeripheralManager", "[CONNECT]onCharacteristicWriteRequest " + preparedWrite);
            BluetoothGattServer server = gattServer;
            if (!serverStarted || server == null) {
                MiShareLogger.warn("BlePeripheralManager", "[CONNECT]onCharacteristicWriteRequest but service not added");
                return;
            }

            UUID uuid = characteristic.getUuid();
            // Only the status characteristic accepts writes; any other gets a failure when a
            // response is needed.
            if (BleAdvertising.statusUuid.equals(uuid)) {
                // The first write while no device holds the buffer claims it for this device and
                // stores value as the whole buffer; the offset is not consulted.
                if (this.connectedDevice == null) {
                    this.connectedDevice = device;
                    this.pendingData = value;
                } else if (this.connectedDevice.equals(device)) {
                    int oldLength = 0;
                    if (this.pendingData != null) {
                        oldLength = this.pendingData.length;
                    }
                    // A chunk may only start inside or just after the buffered data. With 10 bytes
                    // buffered, offsets 0 to 10 are accepted and 11 is rejected.
                    if (offset < 0 || offset > oldLength) {
                        MiShareLogger.warn("BlePeripheralManager", "Invalid write offset: " + offset);
                        if (responseNeeded) {
                            BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, 0, null);
                        }
                        return;
                    }
                    if (value != null) {
                        // The buffer grows when a chunk reaches its end. With 10 bytes buffered,
                        // offset 8 and 5 bytes give a new 13-byte array: the old 10 are copied,
                        // then bytes 8 to 12 are overwritten. A chunk that ends inside the buffer,
                        // such as offset 2 with 3 bytes, overwrites in place.
                        if (value.length + offset >= oldLength) {
                            byte[] newData = new byte[value.length + offset];
                            if (this.pendingData != null) {
                                System.arraycopy(this.pendingData, 0, newData, 0, oldLength);
                            }
                            this.pendingData = newData;
                        }
                        System.arraycopy(value, 0, this.pendingData, offset, value.length);
                    }
                } else {
                    // A different device writing while another holds the buffer is refused, and
                    // the buffer is kept.
                    if (responseNeeded) {
                        BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    }
                    return;
                }
                // A plain write is complete at once; prepared writes stay buffered until
                // onExecuteWrite.
                if (!preparedWrite) {
                    this.flushP2pInfo();
                }
                if (responseNeeded) {
                    // Wakes the screen before acknowledging, and echoes the written chunk back in
                    // the response.
                    MiShareUtils.wakeUpScreen(host.getContext(), 50L);
                    BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
                }
            } else if (responseNeeded) {
                BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_FAILURE, 0, value);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            MiShareLogger.debug("BlePeripheralManager", "[CONNECT]onExecuteWrite");
            BluetoothGattServer server = gattServer;
            if (!serverStarted || server == null) {
                MiShareLogger.warn("BlePeripheralManager", "[CONNECT]onExecuteWrite but service not added");
                return;
            }

            // An execute of true commits the buffered prepared writes; false cancels and clears
            // them. Either way the peer gets success.
            if (execute) {
                this.flushP2pInfo();
            } else {
                this.connectedDevice = null;
                this.pendingData = null;
            }
            BleUtils.sendResponse(server, device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            MiShareLogger.debug("BlePeripheralManager", "onMtuChanged");
        }

        // Used only from the server callbacks; flushP2pInfo, a disconnect or a cancelled execute
        // reset them.
        private BluetoothDevice connectedDevice;
        private byte[] pendingData;

        // Copies the buffered bytes into the status characteristic, parses them as P2pInfo,
        // decrypts them with the key carried inside, and broadcasts the result keyed by device id.
        private void flushP2pInfo() {
            BluetoothGattServer server = gattServer;
            if (this.connectedDevice == null || server == null) {
                return;
            }

            MiShareLogger.debug("BlePeripheralManager", "[CONNECT]flushP2pInfo");

            BluetoothGattCharacteristic characteristic = findCharacteristic(BleAdvertising.deviceUuid,
                    BleAdvertising.statusUuid);
            // Returning here keeps both the buffer and connectedDevice, so the same peer can keep
            // writing.
            if (characteristic == null) {
                return;
            }

            characteristic.setValue(pendingData);

            try {
                P2pInfo info = new P2pInfo(pendingData);
                info = BleAdvertising.decryptInfo(info, info.key);

                if(info.hasDeviceId()) {
                    LocalBroadcastManager.getInstance().broadcastBleReceiveP2pInfo(info.getDeviceId(), info);
                } else {
                    MiShareLogger.error("BlePeripheralManager", "flushP2pInfo, ignore invalid data: "+info);
                }

            } catch(Exception e) {
                MiShareLogger.errorWithThrowable("BlePeripheralManager", "decrypt p2p info failed", e);
            }

            this.connectedDevice = null;
            this.pendingData = null;
        }
    };

    /**
     * Returns null when the server is closed or lacks the service or characteristic, so callers
     * check for null before setting a value.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattServer server = gattServer;
        BluetoothGattService gattService =
                server != null ? server.getService(serviceUuid) : null;

        return gattService != null ? gattService.getCharacteristic(characteristicUuid) : null;
    }

    /**
     * Unregistering a callback that was never registered throws IllegalArgumentException. Catching
     * it lets rollback and release call this whether or not startServer registered the callback.
     */
    private void unregisterNetworkCallbackQuietly() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException e) {
            MiShareLogger.debug("BlePeripheralManager", "network callback not registered");
        }
    }

    private final ConnectivityManager connectivityManager;
    private final WifiInfo wifiInfo;
    /**
     * startServer registers this as the default network callback, so it follows the system default
     * network and keeps deviceStatus.wifiFrequency current in the client characteristic.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            MiShareLogger.debug("BlePeripheralManager","network available!");

            Context context = host.getContext();
            // Queries a fresh Wi-Fi frequency when a Context exists, and otherwise uses the
            // snapshot taken at construction.
            WifiInfo currentInfo = context != null
                    ? ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo() : wifiInfo;
            if(currentInfo != null) {
                synchronized(stateLock) {
                    deviceStatus.wifiFrequency = currentInfo.getFrequency();

                    // Before the service is added, only deviceStatus changes; message 1 writes it
                    // into the new characteristic.
                    if(serverStarted) {
                        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(BleAdvertising.deviceUuid, BleAdvertising.clientUuid);
                        if(gattCharacteristic != null) {
                            gattCharacteristic.setValue(deviceStatus.toBytes());
                            MiShareLogger.debug("BlePeripheralManager", "network available, update wifi frequency:"+ deviceStatus.wifiFrequency);
                        } else {
                            MiShareLogger.warn("BlePeripheralManager", "network available, no match gatt characteristic");
                        }
                    }
                }
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            MiShareLogger.debug("BlePeripheralManager","network unAvailable!");
            // The frequency is set to -1 only while the server runs; otherwise deviceStatus keeps
            // the last frequency.
            if(serverStarted) {
                synchronized(stateLock) {
                    deviceStatus.wifiFrequency = -1;
                    BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(BleAdvertising.deviceUuid, BleAdvertising.clientUuid);
                    if(gattCharacteristic != null) {
                        gattCharacteristic.setValue(deviceStatus.toBytes());
                    }
                    MiShareLogger.debug("BlePeripheralManager", "network unavailable, update wifi frequency:"+ deviceStatus.wifiFrequency);
                }
            }

        }
    };


    /**
     * Sets serverStarting before posting, so shouldStartServer reports a start in progress at
     * once. The network callback is registered here and dropped by stopServer or by a failed
     * start. The callback's onSuccess or onFailure runs on the handler thread.
     */
    public void startServer(BleConnectionManager.AdvertiseCallback2 callback) {
        MiShareLogger.debug("BlePeripheralManager", "startServer");
        serverStarting = true;
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = callback;

        this.postMessage(msg);
    }


    /**
     * Fetches the LE advertiser lazily and returns quietly if the adapter gives none. Stopping
     * drops advertiseCallback, so the next startAdvertising starts a new set.
     */
    public void stopAdvertising() {
        if (closed) {
            MiShareLogger.debug(
                    "BlePeripheralManager", "closed");
            return;
        } else if (advertiser == null && (advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()) == null) {
            return;
        }

        synchronized(advertiseLock) {
            if (advertiseCallback != null) {
                BleUtils.stopAdvertisingSet(advertiser, advertiseCallback);
                advertiseCallback = null;
            }
        }
    }

    /**
     * Does nothing if the server is neither starting nor started. serverStarted is cleared here,
     * before the handler closes the server, so GATT callbacks stop serving at once; the close
     * message queues behind any pending start message.
     */
    public void stopServer() {
        MiShareLogger.debug(
                "BlePeripheralManager", "stopServer "+closed+","+serverStarting+","+serverStarted);
        if (!serverStarted && !serverStarting) {
            return;
        } else if (closed) {
            MiShareLogger.debug(
                    "BlePeripheralManager", "closed");
            return;
        }

        serverStarted = false;
        Message msg = Message.obtain();
        msg.what = 2;
        this.postMessage(msg);

        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    public void stopExtraAdvertising() {
        if (closed) {
            MiShareLogger.debug(
                    "BlePeripheralManager", "closed");
            return;
        } else if (advertiser == null && (advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()) == null) {
            return;
        }

        synchronized(advertiseLock) {
            if (extraAdvertiseCallback != null) {
                BleUtils.stopAdvertisingSet(advertiser, extraAdvertiseCallback);
                extraAdvertiseCallback = null;
            }
        }
    }

    /**
     * With Bluetooth off, only the network callback is dropped and the stack calls are skipped.
     * quitSafely lets messages already due, including a stop just posted, run before the looper
     * ends; clearing the handler and setting closed then makes postMessage drop anything later.
     */
    public void release() {
        if (BluetoothStateManager.isEnabled(host.getContext())) {
            this.stopServer();
            this.stopAdvertising();
            this.stopExtraAdvertising();
        } else {
            unregisterNetworkCallbackQuietly();
        }

        gattThread.quitSafely();
        gattHandler = null;
        closed = true;
    }

    /**
     * Returns true only when not closed, not started and not starting. During a start it removes
     * any queued stop message, so a stop followed by a new start request keeps the server opening.
     */
    public boolean shouldStartServer() {
        MiShareLogger.debug("BlePeripheralManager", "need start server "+closed+","+serverStarting+","+serverStarted);
        if (closed) {
            MiShareLogger.warn("BlePeripheralManager", "closed");
            return false;
        } else if (serverStarted) {
            MiShareLogger.warn("BlePeripheralManager", "BluetoothGattServer is already start or in starting");
            return false;
        }else if(serverStarting) {
            if(gattHandler.hasMessages(2)) {
                gattHandler.removeMessages(2);
            }
            return false;
        }

        return true;
    }

    /**
     * Only posts a message; the state change and the characteristic update happen on the handler
     * thread.
     */
    public void setBusy(boolean busy, int busyReason) {
        MiShareLogger.debug("BlePeripheralManager", "setBusy("+busy+")");
        if (closed) {
            MiShareLogger.debug("BlePeripheralManager", "closed");
            return;
        }

        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = busy?1:0;
        msg.arg2 = busyReason;
        this.postMessage(msg);
    }

    public void setP2pMacAddress(String p2pMacAddress) {
        if (closed) {
            MiShareLogger.debug("BlePeripheralManager", "closed");
            return;
        }

        // Lower-cases the address so it is stored in one case. A null or empty address posts
        // nothing but notifies stateLock; a waiting read then sees the address still null and
        // keeps waiting until its deadline.
        if(p2pMacAddress != null) {
            p2pMacAddress = p2pMacAddress.toLowerCase();
        }

        if(TextUtils.isEmpty(p2pMacAddress)) {
            synchronized(stateLock){
                stateLock.notify();
            }

            return;
        }

        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = p2pMacAddress;
        this.postMessage(msg);
    }


    /**
     * Returns false only when closed or when no advertiser exists; start failures are reported
     * through callback. The first call starts a new set, and later calls while the set runs only
     * change the interval.
     */
    public boolean startAdvertising(int frequency, final BleConnectionManager.AdvertiseCallback2 callback) {
        if (closed) {
            MiShareLogger.debug("BlePeripheralManager", "closed");
            return false;
        }

        int advertiseFrequency;
        // The interval is in units of 0.625 ms: 1 gives 400 (250 ms), 2 gives 160 (100 ms), and
        // anything else 1600 (1000 ms).
        switch (frequency) {
        case 1:
            advertiseFrequency = 400;
            break;
        case 2:
            advertiseFrequency = 160;
            break;
        default:
            advertiseFrequency = 1600;
        }

        if (advertiser == null && (advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()) == null) {
            return false;
        }

        AdvertisingSetParameters.Builder parameterBuilder =
                new AdvertisingSetParameters.Builder().
                        setLegacyMode(true).
                        setConnectable(true).
                        setScannable(true).
                        setInterval(advertiseFrequency).
                        setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH);


        synchronized(advertiseLock) {
            if (advertiseCallback == null) {
                advertiseCallback = new AdvertisingSetCallback() {

                    // Points to the parameter object last passed to setAdvertisingParameters.
                    // Comparing it with pendingParams shows whether a newer request arrived in the
                    // meantime.
                    private AdvertisingSetParameters  appliedParams;
                    @Override
                    public void onAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enabled, int error) {
                        if (advertisingSet == null) {
                            return;
                        }

                        // When enabled, if applied equals pending the update is finished and
                        // pending is cleared; otherwise a newer request came in during the update,
                        // so the set is disabled again to apply it. The first enable after start
                        // sees both null and simply clears.
                        if (enabled) {
                            synchronized (advertiseLock) {
                                if (appliedParams == pendingParams) {
                                    pendingParams = null;
                                } else {
                                    BleUtils.enableAdvertising(advertisingSet, false, 0, 0);
                                }
                                appliedParams = null;
                            }
                        } else {
                            // When disabled, a pending update is applied now, and the set
                            // re-enables in onAdvertisingParametersUpdated. With nothing pending,
                            // the set is stopped entirely.
                            synchronized (advertiseLock) {
                                if (pendingParams != null) {
                                    appliedParams = pendingParams;
                                    BleUtils.setAdvertisingParameters(advertisingSet, pendingParams);
                                    return;
                                }
                            }

                            BlePeripheralManager.this.stopAdvertising();
                        }
                    }

                    @Override
                    public void onAdvertisingParametersUpdated(AdvertisingSet advertisingSet, int txPower, int error) {
                        if (advertisingSet == null) {
                            return;
                        }

                        // If no newer request arrived, the set is re-enabled; otherwise the newer
                        // parameters are applied first. For example, calls with frequency 1 and
                        // then 2 cause one disable, P2 replaces P1 as pending, and P2 is applied
                        // and then enabled.
                        synchronized (advertiseLock) {
                            if (appliedParams == pendingParams) {
                                BleUtils.enableAdvertising(advertisingSet, true, 0, 0);
                            } else {
                                appliedParams = pendingParams;
                                BleUtils.setAdvertisingParameters(advertisingSet, appliedParams);
                            }
                        }
                    }
                    @Override
                    public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
                        // On success the set is kept for later parameter updates. On failure
                        // advertiseCallback is cleared, so the next call tries a fresh start.
                        if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                            synchronized(advertiseLock) {
                                BlePeripheralManager.this.advertisingSet = advertisingSet;
                            }
                            callback.onSuccess();
                        }else {
                            synchronized(advertiseLock) {
                                advertiseCallback = null;
                                BlePeripheralManager.this.advertisingSet = null;
                            }
                            callback.onFailure();
                        }
                    }
                };

                try {
                    // The start result arrives later, in onAdvertisingSetStarted.
                    AdvertiseData advertiseData = BleAdvertising.createFullAdvertiseData(host.getContext());
                    AdvertiseData scanResponseData = BleAdvertising.createAdvertiseData(host.getContext());

                    BleUtils.startAdvertisingSet(advertiser, parameterBuilder.build(), advertiseData, scanResponseData, null, null, 0, 0, advertiseCallback);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    advertiseCallback = null;
                    callback.onFailure();
                    MiShareLogger.error("BlePeripheralManager", "BT Adapter is not turned ON");
                }
            } else if(advertisingSet != null) {
                //disable first, then update param
                if (pendingParams == null) {
                    // Only the first update in a burst disables the set; later calls just replace
                    // pendingParams, and the callbacks apply whichever is newest. While the set is
                    // still starting (advertisingSet null), the new interval is not applied.
                    BleUtils.enableAdvertising(advertisingSet, false, 0, 0);
                }
                pendingParams = parameterBuilder.build();
            }
        }

        // true means the request was accepted, not that advertising is running.
        return true;
    }


}
