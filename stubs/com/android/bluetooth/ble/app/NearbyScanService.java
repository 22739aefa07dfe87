// Stand-in for the vendor Bluetooth app's nearby-scan service (the component BluetoothScanManager binds; not on this machine): keeps one scan registration and forwards the scan results it is given.
package com.android.bluetooth.ble.app;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

/**
 * One registration at a time: a new setNearbyScanConfig stops the previous callback's scan.
 * Scan results come in through reportScanResult (the radio this machine lacks) and go to the
 * registered callback.
 */
public class NearbyScanService extends Service {
    private static final String TAG = "NearbyScanService";

    /** setNearbyScanConfig result: registered. */
    public static final int RESULT_OK = 0;
    /** setNearbyScanConfig result: no callback or no action given. */
    public static final int RESULT_INVALID_ARGUMENT = -1;

    private final Object mLock = new Object();
    private IMiuiNearbyScanCallback mCallback;
    private String mAction;

    private final IMiuiNearbyApiService.Stub mBinder = new IMiuiNearbyApiService.Stub() {
        @Override
        public int setNearbyScanConfig(IMiuiNearbyScanCallback callback, Object options, String action)
                throws RemoteException {
            if (callback == null || TextUtils.isEmpty(action)) {
                return RESULT_INVALID_ARGUMENT;
            }
            IMiuiNearbyScanCallback previous;
            synchronized (mLock) {
                previous = mCallback;
                mCallback = callback;
                mAction = action;
            }
            if (previous != null && previous.asBinder() != callback.asBinder()) {
                notifyStop(previous);
            }
            callback.onScanStart();
            return RESULT_OK;
        }

        @Override
        public void clearNearbyScanConfig() {
            clearRegistration();
        }
    };

    private void clearRegistration() {
        IMiuiNearbyScanCallback previous;
        synchronized (mLock) {
            previous = mCallback;
            mCallback = null;
            mAction = null;
        }
        if (previous != null) {
            notifyStop(previous);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The action of the current registration, or null when none is registered.
     */
    public String getScanAction() {
        synchronized (mLock) {
            return mAction;
        }
    }

    /**
     * Hands one scan result to the registered callback. Returns false when nobody is registered
     * or the callback is gone.
     */
    public boolean reportScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        IMiuiNearbyScanCallback callback;
        synchronized (mLock) {
            callback = mCallback;
        }
        if (callback == null) {
            return false;
        }
        try {
            callback.onDeviceFound(device, rssi, scanRecord);
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "callback gone: " + e);
            clearRegistration();
            return false;
        }
    }

    private static void notifyStop(IMiuiNearbyScanCallback callback) {
        try {
            callback.onScanStop();
        } catch (RemoteException e) {
            Log.w(TAG, "onScanStop failed: " + e);
        }
    }
}
