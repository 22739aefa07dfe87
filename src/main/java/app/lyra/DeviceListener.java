/*
 * Callback for a remote device being lost or having its details updated.
 */
package app.lyra;

import com.miui.mishare.RemoteDevice;

public interface DeviceListener {
    void onDeviceLost(RemoteDevice device);

    void onDeviceUpdated(RemoteDevice device);
}
