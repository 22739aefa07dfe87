/*
 * Delivers the bytes of a characteristic read, or an error code.
 */
package com.miui.mishare.connectivity.ble.central;

public interface ReadCallback {
    void onFailure(int errorCode);

    void onRead(byte[] data);
}
