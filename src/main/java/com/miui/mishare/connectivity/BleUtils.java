/*
 * Wraps Android BLE GATT-server, advertising and scanning calls. Each method first returns quietly
 * when its server, advertiser, set or adapter is null, then logs a SecurityException (such as a
 * missing Bluetooth permission) instead of letting it escape. The methods are static and share no
 * state. Callers own the framework objects and keep them across calls; for example, they must pass
 * the same callback to stopAdvertising or stopAdvertisingSet that they passed to the matching
 * start call. Only the two scan methods also check that Bluetooth is on, and they catch any
 * Exception, not just SecurityException.
 */
package com.miui.mishare.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import app.device.BluetoothStateManager;
import app.util2.MiShareLogger;

import java.util.ArrayList;

public abstract class BleUtils {
    /**
     * Returns the framework's own result when the call goes through. It returns false both for a
     * null server and for a SecurityException, so the return value does not tell a rejected
     * service apart from a refused permission.
     */
    public static boolean addService(BluetoothGattServer bluetoothGattServer, BluetoothGattService bluetoothGattService) {
        if (bluetoothGattServer == null) {
            return false;
        }
        try {
            return bluetoothGattServer.addService(bluetoothGattService);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "addService exception:" + e);
            return false;
        }
    }

    /**
     * A null server and a refused close both end silently apart from the log line, so callers
     * cannot learn whether the server was actually closed.
     */
    public static void closeServer(BluetoothGattServer bluetoothGattServer) {
        if (bluetoothGattServer == null) {
            return;
        }
        try {
            bluetoothGattServer.close();
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "close exception:" + e);
        }
    }

    /**
     * Passes duration and maxExtendedAdvertisingEvents straight to the set; their units and the
     * meaning of zero are those defined by AdvertisingSet.enableAdvertising.
     */
    public static void enableAdvertising(AdvertisingSet advertisingSet, boolean enable, int duration, int maxExtendedAdvertisingEvents) {
        if (advertisingSet == null) {
            return;
        }
        try {
            advertisingSet.enableAdvertising(enable, duration, maxExtendedAdvertisingEvents);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "enableAdvertising exception:" + e);
        }
    }

    /**
     * Answers a GATT read or write request; requestId must be the id that came with that request
     * in the server callback. Nothing is reported back to the caller when the server is null or
     * the call is refused.
     */
    public static void sendResponse(BluetoothGattServer bluetoothGattServer, BluetoothDevice bluetoothDevice, int requestId, int status, int offset, byte[] value) {
        if (bluetoothGattServer == null) {
            return;
        }
        try {
            bluetoothGattServer.sendResponse(bluetoothDevice, requestId, status, offset, value);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "sendResponse exception:" + e);
        }
    }

    public static void setAdvertisingData(AdvertisingSet advertisingSet, AdvertiseData advertiseData) {
        if (advertisingSet == null) {
            return;
        }
        try {
            advertisingSet.setAdvertisingData(advertiseData);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "setAdvertisingData exception:" + e);
        }
    }

    public static void setAdvertisingParameters(AdvertisingSet advertisingSet, AdvertisingSetParameters advertisingSetParameters) {
        if (advertisingSet == null) {
            return;
        }
        try {
            advertisingSet.setAdvertisingParameters(advertisingSetParameters);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "setAdvertisingParameters exception:" + e);
        }
    }

    /**
     * Legacy advertising. Errors the stack reports later still arrive on advertiseCallback; only a
     * SecurityException thrown by the call itself is swallowed here.
     */
    public static void startAdvertising(BluetoothLeAdvertiser bluetoothLeAdvertiser, AdvertiseSettings advertiseSettings, AdvertiseData advertiseData, AdvertiseCallback advertiseCallback) {
        if (bluetoothLeAdvertiser == null) {
            return;
        }
        try {
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "startAdvertising exception:" + e);
        }
    }

    /**
     * Extended advertising. The AdvertisingSet that setAdvertisingData, setAdvertisingParameters
     * and enableAdvertising take arrives later through advertisingSetCallback, not as a return
     * value. Until then those methods receive null and do nothing.
     */
    public static void startAdvertisingSet(BluetoothLeAdvertiser bluetoothLeAdvertiser, AdvertisingSetParameters advertisingSetParameters, AdvertiseData advertiseData, AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicAdvertisingParameters, AdvertiseData periodicData, int duration, int maxExtendedAdvertisingEvents, AdvertisingSetCallback advertisingSetCallback) {
        if (bluetoothLeAdvertiser == null) {
            return;
        }
        try {
            bluetoothLeAdvertiser.startAdvertisingSet(advertisingSetParameters, advertiseData, scanResponse, periodicAdvertisingParameters, periodicData, duration, maxExtendedAdvertisingEvents, advertisingSetCallback);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "startAdvertisingSet exception:" + e);
        }
    }

    /**
     * Returns without scanning when the adapter or its LE scanner is null, or when
     * BluetoothStateManager reports Bluetooth off for context. The scanner is fetched a second
     * time for the call itself, and any Exception from it is logged, not only a SecurityException.
     */
    public static void startScan(Context context, BluetoothAdapter bluetoothAdapter, ArrayList<ScanFilter> arrayList, ScanSettings scanSettings, ScanCallback scanCallback) {
        if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null || !BluetoothStateManager.isEnabled(context)) {
            return;
        }
        try {
            bluetoothAdapter.getBluetoothLeScanner().startScan(arrayList, scanSettings, scanCallback);
        } catch (Exception e) {
            MiShareLogger.error("BleUtils", "startScan exception:" + e);
        }
    }

    public static void stopAdvertising(BluetoothLeAdvertiser bluetoothLeAdvertiser, AdvertiseCallback advertiseCallback) {
        if (bluetoothLeAdvertiser == null) {
            return;
        }
        try {
            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "stopAdvertising exception:" + e);
        }
    }

    public static void stopAdvertisingSet(BluetoothLeAdvertiser bluetoothLeAdvertiser, AdvertisingSetCallback advertisingSetCallback) {
        if (bluetoothLeAdvertiser == null) {
            return;
        }
        try {
            bluetoothLeAdvertiser.stopAdvertisingSet(advertisingSetCallback);
        } catch (SecurityException e) {
            MiShareLogger.error("BleUtils", "stopAdvertisingSet exception:" + e);
        }
    }

    /**
     * Uses the same guards as startScan, so if Bluetooth was turned off after a scan started, this
     * returns without ever calling stopScan on the scanner.
     */
    public static void stopScan(Context context, BluetoothAdapter bluetoothAdapter, ScanCallback scanCallback) {
        if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null || !BluetoothStateManager.isEnabled(context)) {
            return;
        }
        try {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } catch (Exception e) {
            MiShareLogger.error("BleUtils", "stopScan exception:" + e);
        }
    }
}
