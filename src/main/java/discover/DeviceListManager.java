/*
 * Publishes the set of discovered remote devices to registered binder callbacks. Devices arrive
 * through addOrUpdateDevice and removeDevice and pass through a DiscoverSourceHelper, which merges
 * reports of one device from several discover sources. Only the resulting primary device is sent
 * out as an update or a loss, and the helper's own restore and remove events are broadcast the
 * same way. Each callback can carry an option bundle, keyed by its binder, that filters or
 * rewrites what it receives. TransferringDeviceManager holds back loss reports for devices
 * mid-transfer and later calls onTransferEnd.
 */
package discover;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.miui.mishare.IMiShareDiscoverCallback;
import com.miui.mishare.RemoteDevice;

import app.util2.DeviceUtil;
import app.util2.MiShareLogger;
import stats.StatTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceListManager {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance;
     * destroy resets it to null.
     */
    private static volatile DeviceListManager instance;
    private final Object lock = new Object();
    /**
     * Holds the wrappers built in registerDiscoverCallback. The list keys entries by asBinder,
     * which the wrapper forwards, so unregistering with the caller's own object finds the wrapper.
     */
    private final RemoteCallbackList callbacks = new RemoteCallbackList() { 
        @Override
        public void onCallbackDied(IInterface callback) {
            onDiscoverCallbackDied((IMiShareDiscoverCallback) callback);
        }
        
        public void onDiscoverCallbackDied(IMiShareDiscoverCallback callback) {
            MiShareLogger.error("DeviceListManager", 
                "onCallbackDied() called with: callback = [" + callback + "]");
            
            if (deviceListener != null) {
                deviceListener.onCallbackDied(callback);
            }
        }
    };
    

    /**
     * Maps a callback's IBinder to the option bundle given at registration. Callbacks registered
     * with a null bundle have no entry and get default behaviour.
     */
    private final ConcurrentHashMap callbackBundles = new ConcurrentHashMap<>();
    
    /**
     * Set through setDeviceListener and may stay null, in which case callback deaths are only
     * logged.
     */
    private CallbackDiedListener deviceListener;
    
   
    /**
     * A restore means a remaining discover source became the primary and is re-sent as an update.
     * A remove means a shown entry was merged away or re-keyed, and it is reported lost.
     */
    private final DiscoverSourceHelper discoverSources = new DiscoverSourceHelper(new DiscoverSourceHelper.DiscoverSourceListener() {
        @Override
        public void onRestoreDevice(RemoteDevice device) {
            MiShareLogger.debug("DeviceListManager", 
                DeviceUtil.buildDeviceDebugInfo(device, "DiscoverSourceChange onRestoreDevice"));
            notifyDeviceUpdated(device);
        }

        @Override
        public void onRemoveDevice(RemoteDevice device) {
            MiShareLogger.debug("DeviceListManager", 
                DeviceUtil.buildDeviceDebugInfo(device, "DiscoverSourceChange doRemoveDevice"));
            notifyDeviceLost(device);
        }
    });
    
    private DeviceListManager() {
        // Registers the expiry hook. The transfer manager keeps a single listener, so a new
        // instance created after destroy replaces the earlier hook.
        TransferringDeviceManager.getInstance().setDeviceListManager(this::onTransferEnd);
    }
    
    public static DeviceListManager getInstance() {
        if (instance == null) {
            synchronized (DeviceListManager.class) {
                if (instance == null) {
                    instance = new DeviceListManager();
                }
            }
        }
        return instance;
    }
    
    public interface CallbackDiedListener {
        void onCallbackDied(IMiShareDiscoverCallback callback);
    }
    
   
    private void notifyDeviceLost(RemoteDevice device) {
        // beginBroadcast returns the callback count and must be paired with finishBroadcast. The
        // loop walks the indices from count - 1 down to 0 and finishes the broadcast once the
        // index goes negative.
        int i = callbacks.beginBroadcast();
        while (true) {
            i--;
            if (i < 0) {
                callbacks.finishBroadcast();
                return;
            }
            IMiShareDiscoverCallback iMiShareDiscoverCallback = (IMiShareDiscoverCallback) callbacks.getBroadcastItem(i);
            
            // Callbacks whose bundle sets the scan-only flag get no loss report for devices
            // outside the own ecosystem, matching the filter applied to updates.
            if (isScanOnlyXiaomi(iMiShareDiscoverCallback) && !DeviceUtil.isOwnEcosystemDevice(device)) {
                MiShareLogger.debug("DeviceListManager", "only scan xiaomi device, but this device is not a xiaomi device");
            } else {
                try {
                    iMiShareDiscoverCallback.onDeviceLost(device.getDeviceId());
                } catch (RemoteException e) {
                    MiShareLogger.errorWithThrowable("DeviceListManager", "onDeviceLost error", e);
                }
            }
        }
    }
    
    private void notifyDeviceUpdated(RemoteDevice device) {
        int i = callbacks.beginBroadcast();
        while (true) {
            i--;
            if (i < 0) {
                callbacks.finishBroadcast();
                return;
            } else {
                IMiShareDiscoverCallback iMiShareDiscoverCallback = (IMiShareDiscoverCallback) callbacks.getBroadcastItem(i);
                // Each callback gets its own filtering and its own extras handling in
                // notifyCallbackDeviceUpdated.
                notifyCallbackDeviceUpdated(device, iMiShareDiscoverCallback);
            }
        }
    }

    private boolean isScanOnlyXiaomi(IMiShareDiscoverCallback iMiShareDiscoverCallback) {
        // False when the callback registered without a bundle or when the bundle lacks the flag.
        Bundle bundle = (Bundle) callbackBundles.get(iMiShareDiscoverCallback.asBinder());
        if (bundle == null || !bundle.getBoolean("scan_only_xiaomi_device")) {
            return false;
        }
        return true;
    }

    private void notifyCallbackDeviceUpdated(RemoteDevice device, IMiShareDiscoverCallback iMiShareDiscoverCallback) {
        if (isScanOnlyXiaomi(iMiShareDiscoverCallback) && !DeviceUtil.isOwnEcosystemDevice(device)) {
            return;
        }
        // Callbacks without the apple-style flag get type-specific extras written before
        // onDeviceUpdated, so they see them in the same update. They are written into a copy, so
        // other callbacks and the stored device do not get them.
        if (!supportsAppleStyle(iMiShareDiscoverCallback)) {
            MiShareLogger.warn("DeviceListManager", "callback not support apple style");
            device = new RemoteDevice.Builder().setDeviceId(device.getDeviceId()).putExtras(device.getExtras()).build();
            BaseBundle extras = device.getExtras();
            int deviceType = DeviceUtil.getDeviceType(device);
            if (DeviceUtil.isTypePhone(deviceType)) {
                extras.putInt("mc", 30);
            } else if (DeviceUtil.isTypeWatch(deviceType)) {
                extras.putBoolean("isPad", true);
                extras.putInt("mc", 33);
            } else if (DeviceUtil.isTypeTv(deviceType)) {
                extras.putBoolean("is_pc", true);
            }
        }
        try {
            iMiShareDiscoverCallback.onDeviceUpdated(device);
        } catch (RemoteException e) {
            MiShareLogger.errorWithThrowable("DeviceListManager", "onDeviceUpdated error", e);
        }
    }
    
    private void removeAllDevices() {
        // removeDevice reports a loss only when no other source holds the device and it is not
        // transferring. clearAll then drops every entry and alias regardless. removeDevice takes
        // lock again, which works because Java monitors are reentrant.
        Iterator it = discoverSources.getAllDevices().iterator();
        while (it.hasNext()) {
            removeDevice((RemoteDevice) it.next());
        }
        discoverSources.clearAll();
    }

    private boolean supportsAppleStyle(IMiShareDiscoverCallback iMiShareDiscoverCallback) {
        Bundle bundle = (Bundle) callbackBundles.get(iMiShareDiscoverCallback.asBinder());
        return bundle != null && bundle.getBoolean("UI_MISHARE_SUPPORT_APPLE_STYLE", false);
    }

    private void onTransferEnd(RemoteDevice device) {
        synchronized (lock) {
            // Runs when a finished transfer's expiry message fires. removeDevice skipped the loss
            // report while the device was transferring, so it is sent now if no discover source
            // still holds the device; otherwise the device stays listed.
            if (discoverSources.isIdDeviceEmpty(device)) {
                MiShareLogger.debug("DeviceListManager", 
                    DeviceUtil.buildDeviceDebugInfo(device, "onTransferEnd doRemoveDevice"));
                notifyDeviceLost(device);
            } else {
                MiShareLogger.debug("DeviceListManager", 
                    DeviceUtil.buildDeviceDebugInfo(device, "onTransferEnd discover source not empty"));
            }
        }
    }

    public void addOrUpdateDevice(RemoteDevice device) {
        synchronized (lock) {
            MiShareLogger.debug("DeviceListManager", 
                DeviceUtil.buildDeviceDebugInfo(device, "addOrUpdateDevice() called"));
            // Null means this report is not the device's primary source or was not stored, so
            // callbacks hear nothing. Otherwise the helper returns the primary device to send.
            RemoteDevice addDevice = discoverSources.addDevice(device);
            if (addDevice == null) {
                MiShareLogger.warn("DeviceListManager", 
                    DeviceUtil.buildDeviceDebugInfo(device, "won't be show"));
                return;
            }
            notifyDeviceUpdated(addDevice);
        }
    }

    public void saveDevicesAndRemoveAll() {
        synchronized (lock) {
            HashMap deviceStats = new HashMap<>();
            // Stats are gathered first because removeAllDevices empties the helper.
            for (RemoteDevice device : discoverSources.getAllDevices()) {
                deviceStats.put(device.getDeviceId(), StatTracker.getDeviceStat(device));
            }
            StatTracker.saveDeviceStats(deviceStats);
            removeAllDevices();
        }
    }
    
    public int getRegisteredCallbackCount() {
        synchronized (lock) {
            return callbacks.getRegisteredCallbackCount();
        }
    }

    public void destroy() {
        MiShareLogger.debug("DeviceListManager", "destroy() called");
        synchronized (lock) {
            if (callbacks != null) {
                // kill unregisters every callback, so the loss reports sent by
                // saveDevicesAndRemoveAll below reach no one.
                callbacks.kill();
            }
            callbackBundles.clear();
            saveDevicesAndRemoveAll();
            // The next getInstance call builds a fresh manager.
            instance = null;
        }
    }

    public boolean registerDiscoverCallback(IMiShareDiscoverCallback iMiShareDiscoverCallback, Bundle bundle) {
        MiShareLogger.debug("DeviceListManager", "registerDiscoverCallback() called with: callback = [" + iMiShareDiscoverCallback + "], bundle = [" + bundle + "]");
        synchronized (lock) {
            // The caller's callback is wrapped so that each update carries two timing extras
            // measured from registration: when this device was first seen and when any device was
            // first seen. Example: an update 300 ms after registering sets both to 300; a new
            // device at 800 ms gets 800, while the first-device time stays 300.
            boolean registerResult = callbacks.register(new IMiShareDiscoverCallback() {
                private final IMiShareDiscoverCallback callback = iMiShareDiscoverCallback;
                private final long registerTime = SystemClock.elapsedRealtime();
                private final ConcurrentHashMap deviceFoundTimes = new ConcurrentHashMap<>();
                private final AtomicLong firstFoundTime = new AtomicLong(-1L);

                @Override
                public IBinder asBinder() {
                    return this.callback.asBinder();
                }

                @Override
                public void onDeviceLost(String deviceId) throws RemoteException {
                    this.callback.onDeviceLost(deviceId);
                }

                @Override
                public void onDeviceUpdated(RemoteDevice remoteDevice) throws RemoteException {
                    long elapsedRealtime = SystemClock.elapsedRealtime() - this.registerTime;
                    // compareAndSet from -1 keeps only the earliest time, and putIfAbsent keeps
                    // each device's first time across later updates.
                    this.firstFoundTime.compareAndSet(-1L, elapsedRealtime);
                    this.deviceFoundTimes.putIfAbsent(remoteDevice, elapsedRealtime);
                    remoteDevice.getExtras().putLong("device_found_time", (Long) this.deviceFoundTimes.get(remoteDevice));
                    remoteDevice.getExtras().putLong("first_device_found_time", this.firstFoundTime.get());
                    this.callback.onDeviceUpdated(remoteDevice);
                }

                @Override
                public String toString() {
                    return this.callback.toString();
                }
            });
            // Registration fails once destroy has killed the list or when the callback's process
            // is already gone; no bundle is stored then.
            if (!registerResult) {
                MiShareLogger.error("DeviceListManager", "registerDiscoverCallback failed.");
                return false;
            }
            if (bundle != null) {
                // Stored before the replay below, so the new callback's filters already apply to
                // the devices it is sent.
                callbackBundles.put(iMiShareDiscoverCallback.asBinder(), bundle);
            }
            // Replays every current primary device, so a late registrant sees the existing list,
            // with the same filtering as live updates.
            Iterator<RemoteDevice> it = discoverSources.getAllDevices().iterator();
            while (it.hasNext()) {
                RemoteDevice device = it.next();
                notifyCallbackDeviceUpdated(device, iMiShareDiscoverCallback);
            }
            return true;
        }
    }


    public void removeDevice(RemoteDevice remoteDevice) {
        synchronized (lock) {
            // The helper returns false while another discover source still holds the device, so
            // the device stays listed.
            if (!discoverSources.removeDevice(remoteDevice)) {
                MiShareLogger.debug("DeviceListManager", 
                    DeviceUtil.buildDeviceDebugInfo(remoteDevice, " removeDevice discover source not empty"));
                return;
            }
            // A transferring device keeps showing; onTransferEnd sends the loss once the
            // transfer's expiry fires.
            if (TransferringDeviceManager.getInstance().isTransferring(remoteDevice)) {
                MiShareLogger.debug("DeviceListManager", 
                    DeviceUtil.buildDeviceDebugInfo(remoteDevice, " removeDevice is transferring device"));
                return;
            }
            MiShareLogger.debug("DeviceListManager", DeviceUtil.buildDeviceDebugInfo(remoteDevice, " removeDevice doRemoveDevice"));
            notifyDeviceLost(remoteDevice);
        }
    }
    
    public void setDeviceListener(CallbackDiedListener callbackDiedListener) {
        // Replaces any previous listener; only one is kept.
        deviceListener = callbackDiedListener;
    }

    public int unregisterDiscoverCallback(IMiShareDiscoverCallback iMiShareDiscoverCallback) {
        MiShareLogger.debug("DeviceListManager", "unregisterDiscoverCallback() called with: callback = [" + iMiShareDiscoverCallback + "]");
        synchronized (lock) {
            callbacks.unregister(iMiShareDiscoverCallback);
            int registeredCallbackCount = callbacks.getRegisteredCallbackCount();
            // When the last callback leaves, the list is saved to stats and emptied, so the next
            // registrant starts from fresh discovery reports.
            if (registeredCallbackCount == 0) {
                saveDevicesAndRemoveAll();
            }
            callbackBundles.remove(iMiShareDiscoverCallback.asBinder());
             MiShareLogger.debug("DeviceListManager", "unregisterDiscoverCallback() done, callbacks=" + callbacks.getRegisteredCallbackCount() + ", bundles=" + callbackBundles.size());
            // The count after this removal, so 0 tells the caller that no callback remains.
            return registeredCallbackCount;
        }
    }
}
