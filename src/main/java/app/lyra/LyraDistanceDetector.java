/*
 * Tracks nearby devices of type 11 and tells the StateListener whether one is at range gear 1 or
 * 2, and whether any device is still held. Found, lost, position and data callbacks update a
 * concurrent map from device id to PositionRecord; missing positions are queried from
 * DeviceManager on the serial worker. After each change, checkDeviceStatus scans the map and
 * reports available or unavailable. While a device still signals sending, it instead defers the
 * unavailable report by 3000 ms through a posted timeout task. A second map of lost ids keeps a
 * late query from re-adding a device that was lost meanwhile.
 */
package app.lyra;

import android.content.Context;
import android.text.TextUtils;

import app.util2.DiscoveryDataUtil;
import app.util2.MiShareLogger;
import app.util2.ThreadUtils;

import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceInfoV2;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.continuity.netbus.DevicePositionInfo;
import com.xiaomi.continuity.netbus.DiscoveryData;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class LyraDistanceDetector {
    private final Context context;
    private final StateListener listener;
    /**
     * Device id to PositionRecord, written both by the public callbacks and by queries run on the
     * worker.
     */
    private final Map deviceMap = new ConcurrentHashMap();
    /** Ids reported lost and not seen again since, so a pending query does not re-add them. */
    private final Map lostDevices = new ConcurrentHashMap();
    /**
     * Last availability sent to the listener; only a change in value triggers onAvailableChanged.
     */
    private final AtomicBoolean available = new AtomicBoolean(false);
    private final Runnable statusCheckTask;
    private final SerialWorker worker;

    LyraDistanceDetector(Context context, StateListener listener, SerialWorker workerThread) {
        this.statusCheckTask = () -> checkDeviceStatus();
        this.context = context;
        this.listener = listener;
        this.worker = workerThread;
    }

    /**
     * Stops at the first active record with range gear 2 or 1. hasSharingDevice turns true once
     * any record has a sending flag other than "0", a null flag included. For example, with one
     * record flagged "0" and one flagged null at gear 0, nothing is in range but sharing is true,
     * so unavailability is reported 3000 ms later unless another check runs first.
     */
    private void checkDeviceStatus() {
        boolean nearbyAvailable = false;
        boolean hasSharingDevice = false;
        for (Object deviceId : this.deviceMap.keySet()) {
            PositionRecord record = (PositionRecord) this.deviceMap.get(deviceId);
            if (record != null && !hasSharingDevice) {
                hasSharingDevice = !record.isSendingStopped();
            }
            if (record == null || record.isInactive()) {
                MiShareLogger.info("LyraDistanceDetector", "checkDeviceStatus| deviceId: " + deviceId + " inactive, ignore");
            } else {
                DevicePositionInfo positionInfo = record.positionInfo;
                if (positionInfo != null && ((positionInfo.getRangeGear() == 2 || positionInfo.getRangeGear() == 1))) {
                    MiShareLogger.info("LyraDistanceDetector", "checkDeviceStatus| deviceId: " + deviceId + " in range, positionInfo: " + positionInfo);
                    nearbyAvailable = true;
                    break;
                }
            }
        }
        MiShareLogger.info("LyraDistanceDetector", "checkDeviceStatus| phonePositionInfo: " + this.deviceMap + ", cnt=" + this.deviceMap.size()
                + ", available=" + nearbyAvailable + ", haveSharingDevice=" + hasSharingDevice);
        // Cancelling first means only the latest check's outcome stands, so a later in-range check
        // drops a pending unavailable report.
        ThreadUtils.cancelPosted(this.timeoutTask);
        if (nearbyAvailable) {
            notifyAvailability(true);
        } else if (hasSharingDevice) {
            // A device is still sending; give it time before reporting unavailability
            ThreadUtils.postDelayed(this.timeoutTask, 3000L);
        } else {
            notifyAvailability(false);
        }
    }

    /**
     * Posted with a delay by checkDeviceStatus and cancelled by every later check and by destroy.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            notifyAvailability(false);
        }
    };

    private void notifyNearby() {
    }

    /**
     * Queries only with non-empty ids and with data that DiscoveryDataUtil accepts as target
     * medium with flag 0 set.
     */
    private void queryPositionIfNeeded(String serviceId, String deviceId, DiscoveryData discoveryData) {
        if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(deviceId) && DiscoveryDataUtil.isTargetMedium(discoveryData) && DiscoveryDataUtil.isFlag0Set(discoveryData)) {
            MiShareLogger.info("LyraDistanceDetector", "fillPositionInfo try query info");
            // Clearing the lost mark lets this query's result be stored; a lost event that arrives
            // before the query ends marks the id again, and the result is discarded.
            this.lostDevices.remove(deviceId);
            this.worker.post(() -> queryPositionInfo(deviceId, discoveryData));
        }
    }

    // Bit 0 of the extend data carries the sending flag
    private static String extractSendingFlag(DiscoveryData discoveryData) {
        // Null or empty extend data gives null, which isSendingStopped treats as still sending.
        // BitSet reads bit 0 from the low bit of the first byte, so {0x03} gives "1" and {0x02}
        // gives "0".
        byte[] extendData = discoveryData != null ? discoveryData.getExtendData() : null;
        if (extendData != null && extendData.length != 0) {
            BitSet bitSet = BitSet.valueOf(extendData);
            return bitSet.get(0) ? "1" : "0";
        } else {
            return null;
        }
    }

    private void queryPositionInfo(String deviceId, DiscoveryData discoveryData) {
        try {
            MiShareLogger.info("LyraDistanceDetector", "fillPositionInfo begin query info");
            // Each await is bounded by 100 ms; devices whose type is not 11 are skipped, and any
            // throwable is logged below.
            DeviceInfoV2 deviceInfo = DeviceManager.getInstance(this.context).getDeviceInfoV2(deviceId).await(100L).getData();
            if (deviceInfo == null || deviceInfo.getDeviceType() != 11) {
                return;
            }
            DevicePositionInfo positionInfo = DeviceManager.getInstance(this.context).getDevicePositionInfo(deviceId, 2).await(100L).getData();
            MiShareLogger.info("LyraDistanceDetector", "fillPositionInfo| positionInfo=" + positionInfo + ", deviceInfo=" + deviceInfo);
            if (positionInfo != null) {
                PositionRecord record = (PositionRecord) this.deviceMap.get(deviceId);
                if (record == null) {
                    record = new PositionRecord(positionInfo);
                    record.updateSendingFlag(discoveryData);
                    // The record is put first and then checked against the lost map, so a loss
                    // that raced this query removes it again. The two-argument remove deletes only
                    // this exact record.
                    this.deviceMap.put(deviceId, record);
                    if (this.lostDevices.containsKey(deviceId)) {
                        this.deviceMap.remove(deviceId, record);
                        return;
                    }
                } else {
                    record.updatePosition(positionInfo);
                }
                // Runs only when a position came back, whether it was stored in a new record or
                // used to update an existing one.
                checkDeviceStatus();
            }
        } catch (Throwable t) {
            MiShareLogger.warnWithThrowable("LyraDistanceDetector", "fillPositionInfo fail", t);
        }

    }

    private void notifyAvailability(boolean targetReady) {
        MiShareLogger.info("LyraDistanceDetector", "notifyTargetDeviceStatusChange| available: " + targetReady + ", former value: " + this.available.get());
        // compareAndSet from the opposite value keeps repeated reports quiet; for example,
        // reporting false twice calls onAvailableChanged at most once.
        if (this.available.compareAndSet(!targetReady, targetReady)) {
            this.listener.onAvailableChanged(targetReady);
        }

        // On an unavailable report with no active record, the listener learns whether any record,
        // even an inactive one, is still held.
        if (!targetReady && !this.hasActiveDevice()) {
            this.listener.onScanChanged(!this.deviceMap.isEmpty());
        }

    }

    /**
     * Clears the records and the pending timeout and resets availability without notifying the
     * listener; lostDevices is kept.
     */
    public void destroy() {
        MiShareLogger.info("LyraDistanceDetector", "destroy");
        this.deviceMap.clear();
        ThreadUtils.cancelPosted(this.timeoutTask);
        this.available.set(false);
    }

    /**
     * Active means the sending flag is not "0", since isSuspended always returns false.
     */
    public boolean hasActiveDevice() {
        if (!this.deviceMap.isEmpty()) {
            for (Object deviceId : this.deviceMap.keySet()) {
                PositionRecord record = (PositionRecord) this.deviceMap.get(deviceId);
                if (record != null && !record.isInactive()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasDevices() {
        return !this.deviceMap.isEmpty();
    }

    /**
     * Returns true only for device type 11. A new record gets an empty position, or range gear 2
     * when fakeRanging is set; a known record only has its time refreshed. fakeRanging also
     * reports availability at once, without a status check.
     */
    public boolean onLyraDeviceFound(String serviceId, DeviceInfo deviceInfo, boolean fakeRanging) {
        if (deviceInfo.getDeviceType() == 11) {
            MiShareLogger.info("LyraDistanceDetector", "onLyraDeviceFound| deviceId: " + deviceInfo.getDeviceId());
            // Clearing the lost mark lets later position queries for this device store their
            // results.
            this.lostDevices.remove(deviceInfo.getDeviceId());
            PositionRecord record = (PositionRecord) this.deviceMap.get(deviceInfo.getDeviceId());
            if (record == null) {
                DevicePositionInfo.Builder builder = new DevicePositionInfo.Builder();
                if (fakeRanging) {
                    MiShareLogger.info("LyraDistanceDetector", "treatAsNear, mock near position info");
                    builder.setRangeGear(2);
                }

                record = new PositionRecord(builder.build());
                this.deviceMap.put(deviceInfo.getDeviceId(), record);
            } else {
                record.touch();
            }

            if (fakeRanging) {
                this.notifyAvailability(true);
            }

            this.notifyNearby();
            return true;
        } else {
            return false;
        }
    }

    public void onLyraDeviceLost(String serviceId, DeviceInfo deviceInfo) {
        if (deviceInfo.getDeviceType() == 11) {
            MiShareLogger.info("LyraDistanceDetector", "onLyraDeviceLost| deviceId: " + deviceInfo.getDeviceId());
            // Marked lost before removal, so a query still running on the worker drops its result
            // instead of re-adding the record.
            this.lostDevices.put(deviceInfo.getDeviceId(), Boolean.TRUE);
            this.deviceMap.remove(deviceInfo.getDeviceId());
            this.checkDeviceStatus();
        }

    }

    public void onDevicePositionChanged(String serviceId, String deviceId, DevicePositionInfo positionInfo) {
        PositionRecord record = (PositionRecord) this.deviceMap.get(deviceId);
        // Only an in-range position for an unknown device triggers the cached lookup. If that
        // device is not type 11, onLyraDeviceFound makes no record and the change is dropped.
        boolean probablyNearby = positionInfo != null && (positionInfo.getRangeGear() == 2 || positionInfo.getRangeGear() == 1);
        if (record == null && probablyNearby) {
            // Blocks the calling thread for up to 100 ms, because this lookup is not posted to the
            // worker.
            DeviceInfoV2 resp = DeviceManager.getInstance(this.context).getDeviceInfoV2(deviceId).await(100L).getData();
            DeviceInfo cachedInfo = resp != null ? resp.getDeviceInfo() : null;
            MiShareLogger.debug("LyraDistanceDetector", "onDevicePositionChanged, query cache deviceInfo=" + cachedInfo);
            if (cachedInfo != null) {
                this.onLyraDeviceFound(serviceId, cachedInfo, false);
                record = (PositionRecord) this.deviceMap.get(deviceId);
            }
        }

        if (record != null) {
            MiShareLogger.info("LyraDistanceDetector", "onLyraDevicePositionChanged| deviceId: " + deviceId + " posInfo: " + positionInfo);
            record.updatePosition(positionInfo);
            this.checkDeviceStatus();
            this.notifyNearby();
        }
    }

    /**
     * A known record with range gear above 0 only refreshes its sending flag and rechecks status.
     * Otherwise, unknown devices included, a position query may be posted. A gear-3 record counts
     * as in range here but not as available in checkDeviceStatus.
     */
    public void onReceiveData(String serviceId, String deviceId, DiscoveryData discoveryData) {
        MiShareLogger.info("LyraDistanceDetector", "onReceiveData| deviceId: " + deviceId + " discoveryData: " + discoveryData);
        PositionRecord record = (PositionRecord) this.deviceMap.get(deviceId);
        if (record != null) {
            record.updateSendingFlag(discoveryData);
            if (record.isInRange()) {
                this.checkDeviceStatus();
                return;
            }
        }

        this.queryPositionIfNeeded(serviceId, deviceId, discoveryData);
    }

    /**
     * Per-device state: the last position, the time of the last update or touch, and the sending
     * flag read from extend data ("1", "0" or null).
     */
    private static class PositionRecord {
        private DevicePositionInfo positionInfo;
        private long lastUpdateTime;
        private String sendingFlag;

        private PositionRecord(DevicePositionInfo info) {
            this.sendingFlag = null;
            this.positionInfo = info;
            this.lastUpdateTime = System.currentTimeMillis();
        }

        private boolean isSendingStopped() {
            return "0".equals(this.sendingFlag);
        }

        private boolean isInRange() {
            return this.positionInfo != null && this.positionInfo.getRangeGear() > 0;
        }

        private boolean isSuspended() {
            return false;
        }

        private boolean isInactive() {
            return this.isSuspended() || this.isSendingStopped();
        }

        private void updatePosition(DevicePositionInfo info) {
            this.positionInfo = info;
            long now = System.currentTimeMillis();
            this.lastUpdateTime = now;
        }

        private void updateSendingFlag(DiscoveryData discoveryData) {
            this.sendingFlag = LyraDistanceDetector.extractSendingFlag(discoveryData);
            MiShareLogger.info("LyraDistanceDetector", "updateSendingFlag| discoveryData: " + discoveryData + ", sendingFlag: " + this.sendingFlag);
        }

        private void touch() {
            this.lastUpdateTime = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "{positionInfo=" + positionInfo + ", lastUpdateTime=" + lastUpdateTime + ", sendingFlag=" + sendingFlag + "}";
        }
    }
}
