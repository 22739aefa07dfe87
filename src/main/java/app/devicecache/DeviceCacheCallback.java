package app.devicecache;

import app.device.DiscoveredDevice;

/**
 * The interface Device cache callback.
 */
public interface DeviceCacheCallback {
    /**
     * On device cached.
     *
     * @param device the device
     */
    void onDeviceCached(DiscoveredDevice device);

    /**
     * On device removed.
     *
     * @param device the device
     */
    void onDeviceRemoved(String device);
}
