/*
 * Abstract base over the platform AdvertiseCallback; it declares no members of its own.
 */
package app.ble;

import android.bluetooth.le.AdvertiseCallback;

public abstract class BleAdvertiseCallback extends AdvertiseCallback {
}
