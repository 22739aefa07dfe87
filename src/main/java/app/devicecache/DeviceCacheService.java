/*
 * Puts a buffering step between discovery events and the discovery base class. Found devices go to
 * a DeviceCacheStrategy, which later calls back onDeviceCached or onDeviceRemoved, and only those
 * callbacks forward to super.onDeviceFound and super.onDeviceLost. An optional CacheListener hears
 * each released device while discovery runs; startCache opens the buffering windows, and reset
 * drops held devices before the base reset.
 */
package app.devicecache;

import android.content.Context;

import app.device.DiscoveredDevice;
import app.discovery.DiscoveryService;

public abstract class DeviceCacheService extends DiscoveryService implements DeviceCacheCallback {

    private final DeviceCacheStrategy cacheStrategy;
    private final Context context;
    private CacheListener listener = null;

    private boolean hasSameAccountPending() {
        return cacheStrategy.hasSameAccountPending();
    }

    public DeviceCacheService(Context context) {
        this.listener = null;
        cacheStrategy = new DeviceCacheStrategy(this);
        this.context = context;
    }

    @Override
    public void onDeviceFound(DiscoveredDevice device, Context context) {
        cacheStrategy.cacheDevice(device);
    }

    @Override
    public void reset() {
        cacheStrategy.clearCache();
        super.reset();
    }

    @Override
    public void onDeviceLost(String deviceId) {
        // A device still held in the same-account buffer is dropped there and never reaches
        // super.onDeviceLost.
        cacheStrategy.removeDevice(deviceId);
    }

    public void setCacheListener(CacheListener listener) {
        this.listener = listener;
    }

    public void onDeviceRemoved(String device) {
        super.onDeviceLost(device);
    }

    public boolean isCachingActive() {
        return isDiscovering() && !hasSameAccountPending();
    }

    public void startCache() {
        cacheStrategy.startCache();
    }

    @Override
    public void onDeviceCached(DiscoveredDevice device) {
        if (isDiscovering()) {
            CacheListener listener = this.listener;
            if (listener != null) {
                listener.onCached();
            }
        }
        super.onDeviceFound(device, context);
    }

    public interface CacheListener {
        abstract void onCached();
    }
}
