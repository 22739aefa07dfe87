/*
 * Callbacks reporting devices found or changed, lost by id, and discovery failure.
 */
package com.miui.mishare;

public interface DiscoveryListener2 {

    void onDeviceChanged(RemoteDevice device);

    void onDeviceLost(String deviceId);

    void onDiscoverFailure(int error);

}
