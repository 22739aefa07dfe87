/*
 * Tracks devices that are in a file transfer and reports when a finished transfer's grace period
 * runs out. A transfer start records the device by id and clears any pending expiry. A transfer
 * end removes the device and schedules a main-looper message 1000 ms later. When that message
 * arrives, the handler checks the recorded expiry time and calls the single
 * TransferExpiryListener, which DeviceListManager sets to its onTransferEnd.
 */
package discover;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.miui.mishare.RemoteDevice;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransferringDeviceManager {
    private static volatile TransferringDeviceManager instance;

    private TransferExpiryListener deviceListManager;

    /**
     * RemoteDevice to the uptime at which its expiry may fire; removing an entry makes the queued
     * message do nothing.
     */
    private final Map transferTimes = new ConcurrentHashMap<>();

    /**
     * Device id to device for transfers in progress.
     */
    private final Map transferringDevices = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what != 0) {
                return;
            }
            RemoteDevice device = (RemoteDevice) message.obj;
            Long expiryTime = (Long) transferTimes.get(device);
            // Skips stale messages. Example: an end at 100 ms schedules 1100; a second end at 600
            // rewrites the time to 1600, so the 1100 message finds 1600 still ahead and returns,
            // and only the 1600 message notifies.
            if (expiryTime == null || expiryTime > SystemClock.uptimeMillis() || deviceListManager == null) {
                return;
            }
            deviceListManager.onDeviceExpired(device);
        }
    };

    private TransferringDeviceManager() {
    }

    public static TransferringDeviceManager getInstance() {
        if (instance == null) {
            synchronized (TransferringDeviceManager.class) {
                if (instance == null) {
                    instance = new TransferringDeviceManager();
                }
            }
        }
        return instance;
    }

    public void setDeviceListManager(TransferExpiryListener transferExpiryListener) {
        this.deviceListManager = transferExpiryListener;
    }

    public boolean isTransferring(RemoteDevice remoteDevice) {
        return transferringDevices.get(remoteDevice.getDeviceId()) != null;
    }

    public void onDeviceTransferStart(RemoteDevice device) {
        MiShareLogger.debug("TransferringDeviceManager", 
            DeviceUtil.buildDeviceDebugInfo(device, " onDeviceTransferStart() called"));
        // Removing the expiry time makes any queued expiry message return without notifying.
        transferTimes.remove(device);
        transferringDevices.put(device.getDeviceId(), device);
    }

    public void onDeviceTransferEnd(RemoteDevice remoteDevice) {
        MiShareLogger.debug("TransferringDeviceManager", 
            DeviceUtil.buildDeviceDebugInfo(remoteDevice, " onDeviceTransferEnd() called"));
        scheduleDeviceExpiry(remoteDevice);
        transferringDevices.remove(remoteDevice.getDeviceId());
    }

    private void scheduleDeviceExpiry(RemoteDevice remoteDevice) {
        long nextDispatchTime = SystemClock.uptimeMillis() + 1000;
        transferTimes.put(remoteDevice, nextDispatchTime);
        Message message = handler.obtainMessage(0, remoteDevice);
        handler.sendMessageAtTime(message, nextDispatchTime);
    }

    public interface TransferExpiryListener {
        void onDeviceExpired(RemoteDevice remoteDevice);
    }
}
