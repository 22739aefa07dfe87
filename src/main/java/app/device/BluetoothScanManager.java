/*
 * Connects to the system nearby Bluetooth service through a bound service and passes each device
 * it reports to one replaceable listener. bind takes the application context, builds the
 * connection and asks for the service; the scan callback is registered only once the binder
 * arrives in onServiceConnected. Each onDeviceFound from the service goes to whatever listener is
 * set at that moment. unbind clears the scan config and releases the binding, and does nothing
 * unless the last bind succeeded. setScanCallback and clearScanCallback may be called before or
 * after binding.
 */
package app.device;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.bluetooth.ble.app.IMiuiNearbyApiService;
import com.android.bluetooth.ble.app.IMiuiNearbyScanCallback;

import app.util2.MiShareLogger;

public class BluetoothScanManager {
    /**
     * True only between a successful bindService and the next unbind, so a second unbind call does
     * nothing.
     */
    private boolean bound;
    private Context context;
    private ServiceConnection connection;
    /**
     * Read for each found device, so setting it to null stops delivery without unbinding.
     */
    private DeviceFoundListener callback;
    /**
     * Set when the service connects and nulled when it disconnects; unbind skips
     * clearNearbyScanConfig while it is null.
     */
    private IMiuiNearbyApiService nearbyApiService;

    public interface DeviceFoundListener {
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] data);
    }

    public void unbind() {
        if (bound) {
            if (nearbyApiService != null) {
                try {
                    nearbyApiService.clearNearbyScanConfig();
                } catch (RemoteException e) {
                    MiShareLogger.error("MIUIBlueToothCommonScanManager", "clearNearbyScanConfig failed:" + e);
                }
            }
            context.unbindService(connection);
            bound = false;
        }
    }

    public boolean bind(Context callerContext) {
        // The application context is kept so the binding does not depend on the caller's lifetime,
        // and unbind must use this same context.
        context = callerContext.getApplicationContext();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface turns the raw binder into the service proxy; registration happens
                // here rather than in bind because the proxy exists only once the connection is
                // up.
                nearbyApiService = IMiuiNearbyApiService.Stub.asInterface(service);
                if (nearbyApiService != null) {
                    try {
                        MiShareLogger.error("MIUIBlueToothCommonScanManager", "setNearbyScanConfig result :"
                                + nearbyApiService.setNearbyScanConfig(new IMiuiNearbyScanCallback.Stub() {
                            @Override
                            public void onScanStart() {
                            }

                            @Override
                            public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                if (callback != null) {
                                    callback.onDeviceFound(device, rssi, scanRecord);
                                }
                            }

                            @Override
                            public void onScanStop() {
                            }
                        }, null, "android.bluetooth.action.BACKGROUND_SCANNING"));
                    } catch (RemoteException e) {
                        MiShareLogger.error("MIUIBlueToothCommonScanManager", "register error: " + e);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                nearbyApiService = null;
            }
        };
        Intent intent = new Intent();
        intent.setAction("miui.bluetooth.mible.MiuiNearbyApiService");
        intent.setClassName("com.xiaomi.bluetooth", "com.android.bluetooth.ble.app.MiuiNearbyService");
        try {
            // A SecurityException leaves bound false, so bind returns false.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            MiShareLogger.error("MIUIBlueToothCommonScanManager", "bindService failed:" + e);
        }
        if (!bound) {
            // release on the same context the connection was bound with
            context.unbindService(connection);
        }
        return bound;
    }

    public void setScanCallback(DeviceFoundListener scanCallback) {
        this.callback = scanCallback;
    }

    public void clearScanCallback() {
        this.callback = null;
    }
}
