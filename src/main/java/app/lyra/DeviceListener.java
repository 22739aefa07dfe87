package app.lyra;

import com.miui.mishare.RemoteDevice;

/**
 * Callbacks for remote devices appearing and disappearing.
 */
public interface DeviceListener {
    void onDeviceFound2(RemoteDevice device);

    void onDeviceLost2(RemoteDevice device);
}
