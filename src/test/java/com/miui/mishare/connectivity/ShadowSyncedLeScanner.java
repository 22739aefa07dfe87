package com.miui.mishare.connectivity;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.Set;

/**
 * Robolectric's scanner keeps its scans in a plain list, and the share scan (main looper) and the
 * PC scan (its own thread) start at the same moment, so one of them could be lost. This one takes
 * the scanner's lock for each call, as the device's scanner does.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowSyncedLeScanner extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected synchronized void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
    }

    @Implementation
    @Override
    protected synchronized void stopScan(ScanCallback callback) {
        super.stopScan(callback);
    }

    @Override
    public synchronized Set<ScanCallback> getScanCallbacks() {
        return super.getScanCallbacks();
    }
}
