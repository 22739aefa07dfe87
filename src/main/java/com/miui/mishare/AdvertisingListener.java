/*
 * Callbacks that report whether advertising started and which remote devices are trying to
 * connect.
 */
package com.miui.mishare;

public interface AdvertisingListener {

    void onAdvertiseFailure(int error);

    void onAdvertiseSuccess();

    void onDeviceConnecting(RemoteDevice device, ConnectionConfig config);
}
