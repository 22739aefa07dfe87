/*
 * Delays and batches discovered devices before passing them to a DeviceCacheCallback. startCache
 * opens two timed windows on a main-looper handler; devices arriving inside a window are held in
 * one of two maps keyed by address and released together when its message fires. Same-account
 * devices are held only during the first window, while other-account devices are held during
 * theirs and afterwards released in rounds every two seconds. One-hop devices always pass straight
 * through, and clearCache empties both maps and cancels every pending message.
 */
package app.devicecache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.device.DiscoveredDevice;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class DeviceCacheStrategy {

    private final HashMap<String, DiscoveredDevice> sameAccountCache;

    private final HashMap<String, DiscoveredDevice> otherAccountCache;

    private final DeviceCacheCallback callback;

    /**
     * Bound to the main looper, so every flush and the callbacks it makes run on the main thread.
     */
    private final CacheHandler handler;

    DeviceCacheStrategy(DeviceCacheCallback callback) {
        this.callback = callback;
        otherAccountCache = new HashMap<>();
        sameAccountCache = new HashMap<>();
        handler = new CacheHandler(Looper.getMainLooper(), this);
    }

    private void notifyListener(DiscoveredDevice device) {
        callback.onDeviceCached(device);
    }

    private boolean removeFromSameAccountCache(String deviceId) {
        DiscoveredDevice cacheGlobal = sameAccountCache.remove(deviceId);
        return cacheGlobal != null;
    }

    private boolean removeFromOtherAccountCache(String deviceId) {
        DiscoveredDevice cacheGroup = otherAccountCache.remove(deviceId);
        return cacheGroup != null;
    }

    public void cacheDevice(DiscoveredDevice device) {
        // One-hop devices skip both buffers even inside an open window.
        if (device.fromOneHop) {
            android.util.Log.i("DeviceCacheStrategy", "device from one hop, update now!");
            notifyListener(device);
            return;
        }
        if (device.sameAccount) {
            // CACHE_ACCOUNT is pending only during the 30 ms after startCache; a later device with
            // the same address replaces the held one, so only the newest is delivered.
            if (handler.hasPendingFlush(true)) {
                Log.d("DeviceCacheStrategy", "同账号----首次缓存----");
                sameAccountCache.put(device.address, device);
            } else {
                notifyListener(device);
            }
        } else {
            if (handler.hasPendingFlush(false)) {
                Log.d("DeviceCacheStrategy", "非同账号----首次缓存----");
                otherAccountCache.put(device.address, device);
                return;
            }
            // Example: with startCache at 0 ms, other-account devices are held until the 600 ms
            // flush, then each flush queues FLUSH_OTHER 2000 ms ahead, so later arrivals are held
            // and released at 2600 ms, 4600 ms and so on.
            if (handler.hasOtherPendingFlush()) {
                Log.d("DeviceCacheStrategy", "非同账号----间隔2s缓存----");
                otherAccountCache.put(device.address, device);
                return;
            }
            notifyListener(device);
        }
    }

    public void clearCache() {
        Log.d("DeviceCacheStrategy", "clear");
        sameAccountCache.clear();
        otherAccountCache.clear();
        // Cancelling also stops the repeating FLUSH_OTHER chain, so no other-account device is
        // held again until startCache runs.
        handler.cancelPendingFlushes();
    }

    public boolean hasSameAccountPending() {
        return handler.hasPendingFlush(true);
    }

    public void removeDevice(String deviceId) {
        boolean cacheGlobal = removeFromSameAccountCache(deviceId);
        android.util.Log.i("DeviceCacheStrategy", "removeDevice|cacheGlobal=" + cacheGlobal);

        // A device found in the same-account buffer was never reported, so no removal is reported
        // either; otherwise onDeviceRemoved fires whether or not the other-account buffer held it.
        if (!cacheGlobal) {
            removeFromOtherAccountCache(deviceId);
            callback.onDeviceRemoved(deviceId);
        }
    }

    public void startCache() {
        Log.d("DeviceCacheStrategy", "startCached");
        handler.scheduleFlush();
    }

    private final boolean enabled = true;

    private static class CacheHandler extends Handler {

        private static final int CACHE_ACCOUNT = 1;
        private static final int CACHE_OTHER = 2;
        private static final int FLUSH_OTHER = 3;
        private static final int SAME_ACCOUNT_DELAY = 30;
        private static final int OTHER_ACCOUNT_DELAY = 600;
        private static final int OTHER_DELAY_INTERVAL = 2000;

        /**
         * A weak reference, so queued messages do not keep the strategy reachable; handleMessage
         * does nothing once it is collected.
         */
        private final WeakReference<DeviceCacheStrategy> manager;

        public CacheHandler(Looper looper, DeviceCacheStrategy cache) {
            super(looper);
            manager = new WeakReference<>(cache);
        }

        private void flushSameAccountCache(DeviceCacheStrategy cache) {
            for (DiscoveredDevice device: cache.sameAccountCache.values()) {
                cache.notifyListener(device);
            }
            // Cleared only after every held device is notified, leaving the map empty for the next
            // window.
            cache.sameAccountCache.clear();
        }

        private void flushOtherAccountCache(DeviceCacheStrategy cache) {
            for (DiscoveredDevice device: cache.otherAccountCache.values()) {
                cache.notifyListener(device);
            }
            cache.otherAccountCache.clear();
        }

        public void cancelPendingFlushes() {
            removeMessages(CACHE_ACCOUNT);
            removeMessages(CACHE_OTHER);
            removeMessages(FLUSH_OTHER);
        }

        public boolean hasPendingFlush(boolean sameAccount) {
            int msgType = sameAccount ? CACHE_ACCOUNT : CACHE_OTHER;
            return hasMessages(msgType);
        }

        public boolean hasOtherPendingFlush() {
            return hasMessages(FLUSH_OTHER);
        }

        public void scheduleFlush() {
            // Cancelling first means a repeated startCache restarts both windows from now instead
            // of stacking messages.
            cancelPendingFlushes();
            sendEmptyMessageDelayed(CACHE_ACCOUNT, SAME_ACCOUNT_DELAY);
            sendEmptyMessageDelayed(CACHE_OTHER, OTHER_ACCOUNT_DELAY);
        }

        @Override
        public void handleMessage(Message msg) {
            final DeviceCacheStrategy cache = manager.get();
            if (cache == null) {
                return;
            }
            switch (msg.what) {
                case CACHE_ACCOUNT:
                    flushSameAccountCache(cache);
                    break;
                case CACHE_OTHER: // fall through
                case FLUSH_OTHER:
                    flushOtherAccountCache(cache);
                    // Rescheduled on every flush, even an empty one, so the two-second rounds go
                    // on until cancelPendingFlushes.
                    sendEmptyMessageDelayed(FLUSH_OTHER, OTHER_DELAY_INTERVAL);
                default:
                    break;
            }
        }
    }
}
