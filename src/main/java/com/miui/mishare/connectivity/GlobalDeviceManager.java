/*
 * Keeps an in-memory cache of remote devices reported by the synergy SDK and answers lookups,
 * freshness checks and connection-type checks against it. fetchGlobalDevices throttles and gates
 * requests, clears the cache, and queues fetchDevices on the shared single-thread FETCH_EXECUTOR,
 * which refills the cache and then calls the FetchCallback. Every lookup goes through findDevice,
 * which tries an exact key first and then an id match. cleanUp empties the cache and detaches the
 * SDK, after which a queued fetch returns early; the mirror connection calls hand the SDK one
 * callback object created in the constructor.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.xiaomi.mirror.RemoteDeviceInfo;
import com.xiaomi.mirror.synergy.MiuiSynergySdk;

import app.util2.DeviceUtil;
import app.lyra.LyraManager;
import app.util2.MiShareLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GlobalDeviceManager {
    /**
     * Maximum age, in seconds, of a device's last connection for isTimestampValid to accept it;
     * 7776000 s is 90 days.
     */
    private static final Long DEVICE_EXPIRY_SECONDS = 7776000L;
    /**
     * One worker thread shared with MirrorManagerHelper, so device fetches and mirror queries run
     * one at a time in submission order.
     */
    public static final Executor FETCH_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Keys are MiShareUtils.encodeHex16 of each device id and values are RemoteDeviceInfo;
     * concurrent so the fetch thread can fill it while other threads read.
     */
    private final Map devicesById = new ConcurrentHashMap();
    private final MiuiSynergySdk.AdvConnectionCallback advCallback;
    private final Context context;
    /**
     * Wall-clock millis of the last accepted fetch, used for the 1000 ms throttle; stays 0 until
     * the first accepted fetch.
     */
    private long lastFetchTime;
    private MiuiSynergySdk synergySdk;

    public GlobalDeviceManager(Context context, MiuiSynergySdk.IRemoteDeviceListener listener) {
        this.synergySdk = MiuiSynergySdk.getInstance();
        this.synergySdk.setRemoteDeviceListener(context, listener);
        // Created once so startMirrorAdvConnection and stopMirrorAdvConnection hand the SDK the
        // same instance.
        this.advCallback = () -> GlobalDeviceManager.this.onAdvConnectionChanged();
        this.context = context;
    }

    /**
     * Only devices whose bundle sets is_lyra can match by DeviceUtil.isSameDeviceId instead of by
     * exact key.
     */
    private boolean matchesDevice(String oldId, RemoteDeviceInfo remoteInfo) {
        if (!isLyraDevice(remoteInfo)) {
            return false;
        }
        return DeviceUtil.isSameDeviceId(oldId, remoteInfo.getId());
    }

    private RemoteDeviceInfo findDevice(String id) {
        if (!hasDevices()) {
            return null;
        }
        RemoteDeviceInfo info = (RemoteDeviceInfo) this.devicesById.getOrDefault(id, null);
        if (info != null) {
            return info;
        }
        // After a missed exact key, the linear scan runs only when LyraManager.isSupportMiShare()
        // is true, and returns the first match in the map's iteration order.
        if (!LyraManager.isSupportMiShare()) {
            return null;
        }
        return (RemoteDeviceInfo) this.devicesById.values().stream()
            .filter(device -> GlobalDeviceManager.this.matchesDevice(id, (RemoteDeviceInfo) device))
            .findFirst()
            .orElse(null);
    }

    private static void onAdvConnectionChanged() {
    }

    private boolean isLyraDevice(RemoteDeviceInfo device) {
        BaseBundle extras = device.getBundle();
        if (extras == null) {
            return false;
        }
        // A missing key reads as false.
        return extras.getBoolean("is_lyra");
    }

    private static boolean isTimestampValid(long timestamp) {
        // A zero timestamp is accepted as valid rather than expired.
        if (timestamp == 0) {
            return true;
        }
        // Compared in seconds: with now at 1,000,000,000 s, a timestamp of 992,300,000 gives an
        // age of 7,700,000 < 7,776,000 and is valid; 992,000,000 gives 8,000,000 and is not.
        return (System.currentTimeMillis() / 1000) - timestamp < DEVICE_EXPIRY_SECONDS.longValue();
    }

    public static boolean isMiConnectSupported(Context callerContext) {
        // Gated on the installed connect service package having a version code of at least 40.
        return MiShareUtils.getVersionCode(callerContext, "com.xiaomi.mi_connect_service") >= 40;
    }

    public void cleanUp() {
        MiShareLogger.debug("GlobalManager", "cleanUp");
        this.devicesById.clear();
        // Afterwards synergySdk is null, so a fetch already queued on FETCH_EXECUTOR exits at its
        // null check.
        this.synergySdk.setRemoteDeviceListener(this.context, null);
        this.synergySdk = null;
    }

    public RemoteDeviceInfo getDevice(String id) {
        return findDevice(id);
    }

    public boolean hasDevices() {
        Map map = this.devicesById;
        return (map == null || map.isEmpty()) ? false : true;
    }

    public boolean isDeviceFresh(String id) {
        RemoteDeviceInfo device = findDevice(id);
        // An absent device is never fresh; a found one is judged on its last connect timestamp.
        if (device == null) {
            return false;
        }
        return isTimestampValid(device.getLastConnectTimestamp());
    }

    public boolean isMirrorAdvConnect(Device device) {
        boolean advConnect = false;
        if (device == null || device.extras == null) {
            MiShareLogger.warn("GlobalManager", "isMirrorAdvConnect null device or extras, device:" + device);
            return false;
        }
        boolean isPC = device.isHotspotGuided();
        String deviceId = device.deviceId;
        // Hotspot-guided devices are looked up by MiShareUtils.swapHalves of their id, others by
        // the id unchanged.
        String searchId = isPC ? MiShareUtils.swapHalves(deviceId) : deviceId;
        RemoteDeviceInfo mirrorDevice = findDevice(searchId);
        String mirrorDesc = mirrorDevice == null ? "null" : (mirrorDevice.getId() + ":" + mirrorDevice.getDisplayName() + ":" +
                                                             mirrorDevice.getConnectType());
        MiShareLogger.debug("GlobalManager", "isMirrorAdvConnect isPC:" + isPC +
                                          ",device.deviceId:" + device.deviceId +
                                          ",globalDeviceInfo:" + mirrorDesc);
        // True only when a device is found and its connect type is 2 or higher.
        if (mirrorDevice != null && mirrorDevice.getConnectType() >= 2) {
            advConnect = true;
        }
        return advConnect;
    }

    public boolean isSharing() {
        try {
            // Any non-empty share status means sharing; an SDK exception is logged and reported as
            // not sharing.
            return !TextUtils.isEmpty(this.synergySdk.getShareStatus(this.context));
        } catch (MiuiSynergySdk.MiuiSynergyException ex) {
            MiShareLogger.error("GlobalManager", ex.toString());
            return false;
        }
    }

    public boolean startMirrorAdvConnection() {
        // The SDK signals success with 0; any other return value maps to false.
        return this.synergySdk.getMirrorAdvConnection(this.context, this.advCallback) == 0;
    }

    public boolean stopMirrorAdvConnection() {
        return this.synergySdk.releaseMirrorAdvConnection(this.context, this.advCallback) == 0;
    }

    public void fetchGlobalDevices(boolean force, FetchCallback callback) {
        long now = System.currentTimeMillis();
        // A non-forced call within 1000 ms of the last accepted fetch fails at once without
        // touching the cache or lastFetchTime; e.g. last at 5000 and now 5800 gives 800 < 1000, so
        // onFailure.
        if (!force && now - this.lastFetchTime < 1000) {
            if (callback != null) {
                callback.onFailure();
            }
        } else if (!isMiConnectSupported(this.context)) {
            if (callback != null) {
                callback.onFailure();
            }
        } else {
            this.lastFetchTime = now;
            // Cleared before the query is queued, so lookups see an empty cache until fetchDevices
            // refills it.
            this.devicesById.clear();
            MiShareLogger.debug("GlobalManager", "fetchGlobalDevices");
            FETCH_EXECUTOR.execute(() -> fetchDevices(callback));
        }
    }

    private void fetchDevices(FetchCallback callback) {
        // Read once into a local so a cleanUp on another thread after the null check cannot null
        // it mid-call.
        MiuiSynergySdk sdk = this.synergySdk;
        if (sdk == null) {
            return;
        }
        List devices = sdk.queryRemoteDevices(this.context, true);
        // A null or empty result leaves the cache empty and reports failure.
        if (devices == null || devices.size() == 0) {
            MiShareLogger.debug("GlobalManager", "fetch global devices is empty");
            if (callback != null) {
                callback.onFailure();
                return;
            }
            return;
        }
        MiShareLogger.debug("GlobalManager", "fetch global devices size is " + devices.size());
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            RemoteDeviceInfo device = (RemoteDeviceInfo) it.next();
            // Null entries are skipped; an entry whose encoded id equals an earlier one replaces
            // it.
            if (device != null) {
                String encodedId = MiShareUtils.encodeHex16(device.getId());
                this.devicesById.put(encodedId, device);
                MiShareLogger.debug("GlobalManager", "fetch global device id: " + encodedId + " ,origin global device id: " + device.getId() + " ,name: " + device.getDisplayName() + " ,connectType: " + device.getConnectType() + " ,timestamp: " + device.getLastConnectTimestamp());
            }
        }
        // Success is reported once the list was non-empty, even if every entry was null.
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
