/*
 * Receives discovered devices and the start, finish and error events of a scan.
 */
package com.miui.mishare.connectivity.ble.central;

public interface DiscoverCallback {
    void onDeviceFound(MiBleDevice miBleDevice);

    void onDiscoverError();

    void onDiscoverFinished();

    void onDiscoverStarted();
}
