package com.drariro.sdk.client;

import com.drariro.sdk.cast.DrariRoDevice;

/**
 * Cast targets appearing and going away during startDiscovery.
 */
public interface DrariRoDeviceListener {
    void onDeviceFound(DrariRoDevice device);

    void onDeviceLost(DrariRoDevice device);
}
