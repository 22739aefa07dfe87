/*
 * Connection2 contract extended with connecting to a remote device and reporting a device id.
 */
package app.connection;

import com.miui.mishare.RemoteDevice;

import channel.Connection2;

public interface DeviceCallback extends Connection2 {
    void connectTo(RemoteDevice device);

    String getDeviceId();

}
