/*
 * Reports whether a characteristic write succeeded, or gives its error code.
 */
package com.miui.mishare.connectivity.ble.central;

public interface WriteCallback {
    void onFailure(int errorCode);

    void onSuccess();
}
