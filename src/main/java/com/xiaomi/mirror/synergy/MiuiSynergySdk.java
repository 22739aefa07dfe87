/*
 * Keeps one process-wide client that turns each request into a call on the mirror app's provider,
 * adds the caller's package, and decodes the reply Bundle. It keeps two kinds of watchers: one
 * device listener, fed by comparing each device list with the last one, and any number of
 * advanced-connection callbacks, each backed by a ContentObserver. Observers and the first device
 * read run on one lazily started background thread. One lock guards the listener, the observers
 * and the known-device map, and listener calls are made outside that lock once the comparison is
 * done.
 */
package com.xiaomi.mirror.synergy;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.xiaomi.mirror.MirrorDesktopInfo;
import com.xiaomi.mirror.RemoteDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import app.util2.MiShareLogger;

/**
 * Client of the cross-device (synergy) service of the mirror app. Everything goes through the
 * app's call provider (CallMethod); values the app publishes live under getUriFor(key), and a
 * change of such a value is announced as a change of that uri. When the mirror app is missing,
 * queries answer with empty results and requests with -1.
 */
public class MiuiSynergySdk {
    private static final String TAG = "MiuiSynergySdk";
    private static final String KEY_REMOTE_DEVICE_UPDATE = "remote_device_update";
    private static final String KEY_MIRROR_ADV_CONNECTION = "mirror_adv_connection";

    /**
     * Guards the handler, the device listener, its observer, knownDevices and advObservers; calls
     * to the mirror app and to the listener are made outside it.
     */
    private final Object lock = new Object();
    private Handler workHandler;
    private ContentObserver deviceObserver;
    private IRemoteDeviceListener deviceListener;
    /**
     * The last device list seen by refreshDevices, keyed by id; it is emptied whenever the
     * listener is replaced.
     */
    private final Map<String, RemoteDeviceInfo> knownDevices = new HashMap<>();
    /**
     * Keyed by identity, so two callbacks that are equal but distinct objects each get their own
     * observer, and release needs the very object that was registered.
     */
    private final Map<AdvConnectionCallback, ContentObserver> advObservers = new IdentityHashMap<>();

    /**
     * Told about devices appearing, changing and going away, by device id.
     */
    public interface IRemoteDeviceListener {
        void onFound(String deviceId);

        void onUpdate(String deviceId);

        void onLost(String deviceId);

        /**
         * Whether devices that were connected before (not only those present now) count.
         */
        boolean enableHistoryListener();
    }

    /**
     * Called when the advanced (mirror) connection that was requested changes state.
     */
    public interface AdvConnectionCallback {
        void onAdvConnectionChanged();
    }

    public static class MiuiSynergyException extends Exception {
        public MiuiSynergyException(String message) {
            super(message);
        }
    }

    private MiuiSynergySdk() {
    }

    public static MiuiSynergySdk getInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        /**
         * Created on first use of getInstance under the class-loading rules, with no explicit
         * locking.
         */
        private static final MiuiSynergySdk INSTANCE = new MiuiSynergySdk();
    }

    public static Uri getUriFor(String key) {
        // Appends the key as the last path segment, which getInt later reads back as the key to
        // ask for.
        return Uri.withAppendedPath(CallMethod.CONTENT_URI, key);
    }

    private Handler getWorkHandler() {
        synchronized (this.lock) {
            if (this.workHandler == null) {
                // Started once and reused; nothing in this class quits it, so it lives as long as
                // the process.
                HandlerThread thread = new HandlerThread("synergy_sdk");
                thread.start();
                this.workHandler = new Handler(thread.getLooper());
            }
            return this.workHandler;
        }
    }

    private static Bundle call(Context context, String method, String arg, Bundle extras) {
        // A caller's extras Bundle is changed in place, since the package entry is added to it.
        Bundle args = extras != null ? extras : new Bundle();
        args.putString("package", context.getPackageName());
        return CallMethod.doCall(context.getContentResolver(), method, arg, args);
    }

    private static List<RemoteDeviceInfo> readDevices(Bundle result) {
        List<RemoteDeviceInfo> devices = new ArrayList<>();
        if (result == null) {
            return devices;
        }
        // Set before reading so the RemoteDeviceInfo entries can be unparceled with this class's
        // loader.
        result.setClassLoader(RemoteDeviceInfo.class.getClassLoader());
        // A null result or a missing devices entry both yield an empty list, so callers never get
        // null.
        ArrayList<RemoteDeviceInfo> list = result.getParcelableArrayList("devices", RemoteDeviceInfo.class);
        if (list != null) {
            devices.addAll(list);
        }
        return devices;
    }

    public List<RemoteDeviceInfo> queryRemoteDevices(Context context, boolean includeHistory) {
        Bundle extras = new Bundle();
        extras.putBoolean("include_history", includeHistory);
        return readDevices(call(context, "queryRemoteDevices", null, extras));
    }

    public List<RemoteDeviceInfo> queryMirrorDesktopDevices(Context context) {
        return readDevices(call(context, "queryMirrorDesktopDevices", null, null));
    }

    public MirrorDesktopInfo queryMirrorDesktopInfo(Context context) {
        Bundle result = call(context, "queryMirrorDesktopInfo", null, null);
        if (result == null) {
            return null;
        }
        result.setClassLoader(MirrorDesktopInfo.class.getClassLoader());
        // Null both when the app does not answer and when the reply has no info entry.
        return result.getParcelable("info", MirrorDesktopInfo.class);
    }

    /**
     * The integer the mirror app publishes under the uri's key, or the default.
     */
    public int getInt(Context context, Uri uri, int defaultValue) {
        // Example: getUriFor("x") gives a uri whose last segment is "x", so the app is asked for
        // getInt with argument "x"; a missing result entry also gives the default.
        Bundle result = call(context, "getInt", uri.getLastPathSegment(), null);
        if (result == null) {
            return defaultValue;
        }
        return result.getInt("result", defaultValue);
    }

    /**
     * A binder living in the mirror app's process, to watch that process die.
     */
    public IBinder getAliveBinder(Context context) {
        Bundle result = call(context, "getAliveBinder", null, null);
        // Null when the app is missing or sends no binder.
        return result == null ? null : result.getBinder("binder");
    }

    /**
     * Empty when nothing is being shared.
     */
    public String getShareStatus(Context context) throws MiuiSynergyException {
        // Unlike the other queries, a missing app throws here instead of returning a default, so
        // callers can tell it apart from an empty status.
        Bundle result = call(context, "getShareStatus", null, null);
        if (result == null) {
            throw new MiuiSynergyException("synergy service is not available");
        }
        String status = result.getString("result");
        return status == null ? "" : status;
    }

    /**
     * Requests the advanced connection; 0 on success. The callback hears of later changes until
     * it is released.
     */
    public int getMirrorAdvConnection(Context context, final AdvConnectionCallback callback) {
        Bundle result = call(context, "getMirrorAdvConnection", null, null);
        // A missing reply and a missing result key both count as -1.
        int code = result == null ? -1 : result.getInt("result", -1);
        if (code == 0 && callback != null) {
            synchronized (this.lock) {
                // A callback already registered keeps its one observer, so a second successful
                // request does not double its notifications.
                if (!this.advObservers.containsKey(callback)) {
                    // The observer runs on the work thread, so the callback is invoked there
                    // rather than on the caller's thread.
                    ContentObserver observer = new ContentObserver(getWorkHandler()) {
                        @Override
                        public void onChange(boolean selfChange) {
                            callback.onAdvConnectionChanged();
                        }
                    };
                    this.advObservers.put(callback, observer);
                    // notifyForDescendants is false, so only a change of exactly this uri fires
                    // the observer.
                    context.getContentResolver().registerContentObserver(getUriFor(KEY_MIRROR_ADV_CONNECTION), false, observer);
                }
            }
        }
        return code;
    }

    public int releaseMirrorAdvConnection(Context context, AdvConnectionCallback callback) {
        ContentObserver observer;
        synchronized (this.lock) {
            // Removed under the lock and unregistered outside it; an unknown or null callback
            // simply skips the unregister.
            observer = this.advObservers.remove(callback);
        }
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }
        // The release is sent to the app even when no callback was registered here.
        Bundle result = call(context, "releaseMirrorAdvConnection", null, null);
        return result == null ? -1 : result.getInt("result", -1);
    }

    /**
     * Replaces the listener; null stops listening. The device list is read once right away, so
     * the new listener hears of every device present now.
     */
    public void setRemoteDeviceListener(final Context context, IRemoteDeviceListener listener) {
        synchronized (this.lock) {
            // The old observer is dropped first so that device changes stop reaching the previous
            // listener.
            if (this.deviceObserver != null) {
                context.getContentResolver().unregisterContentObserver(this.deviceObserver);
                this.deviceObserver = null;
            }
            this.deviceListener = listener;
            // Clearing the known devices makes the first refresh report every present device as
            // found.
            this.knownDevices.clear();
            if (listener == null) {
                return;
            }
            // The observer and work-thread tasks keep only the application context, so a
            // shorter-lived context passed in is not held.
            final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.deviceObserver = new ContentObserver(getWorkHandler()) {
                @Override
                public void onChange(boolean selfChange) {
                    refreshDevices(appContext);
                }
            };
            context.getContentResolver().registerContentObserver(getUriFor(KEY_REMOTE_DEVICE_UPDATE), false, this.deviceObserver);
            // The first read runs on the work thread rather than here, so this method does not
            // wait on the mirror app, and every listener call arrives on the work thread.
            getWorkHandler().post(() -> refreshDevices(appContext));
        }
    }

    /**
     * Reads the device list again and reports the difference to the previous one.
     */
    private void refreshDevices(Context context) {
        IRemoteDeviceListener listener;
        synchronized (this.lock) {
            // The listener is captured under the lock, because the query below is a cross-process
            // call made outside it.
            listener = this.deviceListener;
        }
        if (listener == null) {
            return;
        }
        List<RemoteDeviceInfo> devices = queryRemoteDevices(context, listener.enableHistoryListener());
        List<String> found = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        List<String> lost = new ArrayList<>();
        synchronized (this.lock) {
            // If the listener was replaced while the query ran, this result belongs to the old one
            // and is dropped, since setRemoteDeviceListener has already reset knownDevices.
            if (listener != this.deviceListener) {
                return;
            }
            Set<String> present = new HashSet<>();
            for (RemoteDeviceInfo device : devices) {
                // Entries with no id cannot be keyed and are skipped, so they are never reported
                // as found or lost.
                if (device == null || device.getId() == null) {
                    continue;
                }
                present.add(device.getId());
                // put returns the entry it replaces. Example: known {A, B} and a new list {B with
                // a new name, C} gives found C, updated B and, in the loop below, lost A. An id
                // listed twice is compared with its own first entry.
                RemoteDeviceInfo previous = this.knownDevices.put(device.getId(), device);
                if (previous == null) {
                    found.add(device.getId());
                } else if (!sameState(previous, device)) {
                    updated.add(device.getId());
                }
            }
            // Iterates a copy of the keys because entries are removed from the map inside the
            // loop.
            for (String id : new ArrayList<>(this.knownDevices.keySet())) {
                if (!present.contains(id)) {
                    this.knownDevices.remove(id);
                    lost.add(id);
                }
            }
        }
        MiShareLogger.debug(TAG, "refreshDevices found=" + found.size() + " updated=" + updated.size() + " lost=" + lost.size());
        // Calls go out after the lock is released, in the order found, updated, lost, so a
        // listener can call back into this class without deadlock.
        for (String id : found) {
            listener.onFound(id);
        }
        for (String id : updated) {
            listener.onUpdate(id);
        }
        for (String id : lost) {
            listener.onLost(id);
        }
    }

    private static boolean sameState(RemoteDeviceInfo a, RemoteDeviceInfo b) {
        // Compares only link type, last-connect time, name and address; a change in the bundle
        // alone is not reported as an update.
        return a.getConnectType() == b.getConnectType()
                && a.getLastConnectTimestamp() == b.getLastConnectTimestamp()
                && Objects.equals(a.getDisplayName(), b.getDisplayName())
                && Objects.equals(a.getAddress(), b.getAddress());
    }
}
