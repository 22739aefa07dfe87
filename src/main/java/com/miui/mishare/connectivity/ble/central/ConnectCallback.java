/*
 * Reports the stages of one GATT connect attempt and its later disconnection.
 */
package com.miui.mishare.connectivity.ble.central;

public interface ConnectCallback {
    void onConnecting();

    void onDisconnected();

    void onFailure();

    void onSuccess();
}
