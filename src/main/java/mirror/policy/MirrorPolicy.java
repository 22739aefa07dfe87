/*
 * Reports through Callback2 whether mirroring to a device can use a connection of type 2.
 * Unsupported devices get onUnavailable at once. Otherwise a fresh GlobalDeviceManager fetches the
 * device list, looks up the hex-encoded ID and is cleaned up before exactly one callback method
 * runs.
 */
package mirror.policy;

import android.content.Context;

import com.miui.mishare.connectivity.FetchCallback;
import com.miui.mishare.connectivity.GlobalDeviceManager;
import com.miui.mishare.connectivity.MiShareUtils;
import com.xiaomi.mirror.RemoteDeviceInfo;
import com.xiaomi.mirror.synergy.MiuiSynergySdk;

import app.status.GlobalStatusManager;
import app.util2.MiShareLogger;

public abstract class MirrorPolicy {
    /**
     * On the unsupported path the callback runs synchronously, before any manager is created.
     */
    public static void checkLyraConnection(Context context,String deviceId, Callback2 callback) {
        if (!GlobalStatusManager.isSupportedDevice()) {
            callback.onUnavailable();
            return;
        }
        // A new manager per call, and each result path calls cleanUp on it before notifying.
        GlobalDeviceManager deviceManager = new GlobalDeviceManager(context, remoteDeviceListener);
        deviceManager.fetchGlobalDevices(true, new FetchCallback() {
            @Override
            public void onSuccess() {

                // getDevice is queried with the hex-encoded form of deviceId, not the raw string.
                String deviceIDHex = MiShareUtils.encodeHex16(deviceId);

                RemoteDeviceInfo remoteDeviceInfo
                        = deviceManager.getDevice(deviceIDHex);

                deviceManager.cleanUp();
                // A device that is missing from the list also ends in onBusy, not onUnavailable.
                if (remoteDeviceInfo != null && remoteDeviceInfo.getConnectType() == 2) {
                    MiShareLogger.info("MirrorPolicy", "mirror use lyra");
                    callback.onLyraUse();
                } else {
                    MiShareLogger.info("MirrorPolicy", "mirror busy");
                    callback.onBusy();
                }
            }

            @Override
            public void onFailure() {
                deviceManager.cleanUp();
                callback.onUnavailable();
            }
        });
    }
    /**
     * Shared listener that only logs events; this one instance serves every manager created above.
     */
    private static final MiuiSynergySdk.IRemoteDeviceListener remoteDeviceListener = new MiuiSynergySdk.IRemoteDeviceListener() {
        @Override
        public void onFound(String s) {
            MiShareLogger.debug("MirrorPolicy", "onFound");
        }

        @Override
        public void onUpdate(String s) {
            MiShareLogger.debug("MirrorPolicy", "onUpdate");
        }

        @Override
        public boolean enableHistoryListener() {
            return true;
        }

        @Override
        public void onLost(String s) {
            MiShareLogger.debug("MirrorPolicy", "onLost");
        }
    };

    public interface Callback2 {
        void onBusy();

        void onLyraUse();

        void onUnavailable();
    }
}
