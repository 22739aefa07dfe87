/*
 * Keeps device names in a memory map backed by DeviceDbHelper. A single-thread executor first
 * loads every unexpired row, marks the manager ready and deletes expired rows; each later change
 * is written on the same executor, so database work runs one task at a time in submission order.
 * getDeviceName reads the map and may fall back to a direct query.
 */
package app.devicename;

import android.os.SystemClock;
import android.text.TextUtils;

import app.util2.MiShareLogger;
import app.util2.PendingHandler;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备名缓存管理
 */
public class DeviceNameManager extends PendingHandler {

    /**
     * A ConcurrentHashMap because loadCache fills it on the executor thread while getDeviceName
     * reads it on caller threads.
     */
    private final ConcurrentHashMap<String, DeviceModel> cache;
    private final ExecutorService executor;
    private final DeviceDbHelper dbHelper;

    private DeviceNameManager() {
        cache = new ConcurrentHashMap<>();
        executor = Executors.newSingleThreadExecutor();
        dbHelper = new DeviceDbHelper();
        runAsync(this::loadCache);
    }

    public static DeviceNameManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void putCache(DeviceModel model) {
        cache.put(model.deviceId, model);
    }

    private void loadCache() {
        // 加载
        long before = SystemClock.elapsedRealtime();
        List<DeviceModel> all = dbHelper.queryAllDevices();
        all.forEach(this::putCache);
        MiShareLogger.info("DeviceNameManager", "load cost:" + (SystemClock.elapsedRealtime() - before) + ", size=" + all.size());
        // ready() comes after the map is filled and before the expired-row delete, so the delete
        // does not hold it back.
        ready();

        // 删除已过期的数据
        before = SystemClock.elapsedRealtime();
        dbHelper.deleteExpiredData();
        MiShareLogger.info("DeviceNameManager", "delete cost:" + (SystemClock.elapsedRealtime() - before));
    }

    private void persist(DeviceModel device) {
        dbHelper.saveDevice(device);
    }

    private void insertOrUpdateDeviceName(String deviceId, String deviceName) {
        DeviceModel device = cache.get(deviceId);
        final boolean insert = device == null;
        if (!insert) {
            // Skips the write only when the name is unchanged and the stored time is no more than
            // one day before DeviceDbSchema's start; a same-name entry dated three days earlier is
            // rewritten with a fresh time.
            if (TextUtils.equals(deviceName, device.name) && !device.needsUpdate()) {
                return;
            }
            MiShareLogger.info("DeviceNameManager", "saveDeviceName| update=" + deviceId + ", name=" + deviceName + ", needUpdate=" + device.needsUpdate());
            device.updateName(deviceName);
        } else {
            MiShareLogger.info("DeviceNameManager", "saveDeviceName| insert=" + deviceId + ", name=" + deviceName);
            device = new DeviceModel(deviceId, deviceName);
            cache.put(deviceId, device);
        }

        final DeviceModel cached = device;
        // The task saves the same object held in the map, so it writes whatever fields it has when
        // the task runs.
        runAsync(() -> persist(cached));
    }

    private void runAsync(Runnable task) {
        executor.execute(task);
    }

    public String getDeviceName(String deviceId, boolean isFromMDNS) {
        boolean ready = isReady();
        DeviceModel device = cache.get(deviceId);
        // Before loading finishes, a lookup with isFromMDNS set that misses the map queries the
        // database synchronously on the caller thread; other misses return null.
        if (device == null && !ready && isFromMDNS) {
            device = dbHelper.queryDevice(deviceId);
        }

        return device == null ? null : device.name;
    }

    public void saveDeviceName(String deviceId, String deviceName) {
        runWhenReady(() -> insertOrUpdateDeviceName(deviceId, deviceName));
    }

    private static abstract class InstanceHolder {
        private static final DeviceNameManager INSTANCE = new DeviceNameManager();
    }
}
