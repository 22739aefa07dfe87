/*
 * Process-wide singleton that binds to the remote continuity service manager through a
 * ServiceConnector and fetches named service binders from it. getService and isDeclared post jobs
 * to the connector and block the caller until each result arrives or times out. getService retries
 * with growing timeouts and records each type it obtained. unbindService forgets a recorded type
 * and drops the binding once no type is left other than the universal feature manager. Connection
 * lifecycle events are passed on to every listener added with addServiceListener.
 */
package com.xiaomi.continuity;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;

import com.xiaomi.continuity.channel.ContinuityConnectionManager;
import com.xiaomi.continuity.infra.ServiceConnector;
import com.xiaomi.continuity.netbus.utils.Log;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ContinuityServiceManager {
    private static final String TAG = "ContinuityServiceManager";

    private static volatile ContinuityServiceManager sServiceManager;

    /**
     * Copy-on-write lets the lifecycle callbacks iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ContinuityServiceListener> mListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Types for which getService obtained a binder, with no duplicates. Guarded by synchronizing
     * on the list itself, and read by unbindService to decide when to unbind.
     */
    private final ArrayList<String> serviceTypeList = new ArrayList<>();
    private final Context mContext;
    private final ServiceConnector<IContinuityServiceManager> mConnector;

    private ContinuityServiceManager(Context context) {
        // Holds the application context so that the singleton does not keep a caller's Activity
        // alive.
        this.mContext = context.getApplicationContext();
        this.mConnector = new ContinuityServiceManagerConnector(mContext);
        this.mConnector.setServiceLifecycleCallbacks(new ServiceConnector.ServiceLifecycleCallbacks<IContinuityServiceManager>() {
            @Override
            public void onConnected(IContinuityServiceManager service) {
                for (ContinuityServiceListener listener : mListeners) {
                    listener.onConnected(ContinuityServiceManager.this);
                }
            }

            @Override
            public void onDisconnected(IContinuityServiceManager service) {
                for (ContinuityServiceListener listener : mListeners) {
                    listener.onDisconnected(ContinuityServiceManager.this);
                }
            }

            @Override
            public void onBinderDied() {
                Log.i(TAG, "onBinderDied.");
                for (ContinuityServiceListener listener : mListeners) {
                    listener.onBinderDied();
                }
            }
        });
    }

    /**
     * Double-checked locking on the volatile field creates the instance once. Only the first
     * caller's context is used, and later contexts are ignored.
     */
    public static ContinuityServiceManager getServiceManager(Context context) {
        ContinuityServiceManager manager = sServiceManager;
        if (manager != null) {
            return manager;
        }
        synchronized (ContinuityServiceManager.class) {
            manager = sServiceManager;
            if (manager == null) {
                manager = new ContinuityServiceManager(context);
                sServiceManager = manager;
            }
            return manager;
        }
    }

    public void addServiceListener(ContinuityServiceListener listener) {
        Objects.requireNonNull(listener);

        mListeners.add(listener);
    }

    /**
     * Makes up to 4 attempts, each waiting for the remote getService job. A timeout or any other
     * exception is logged and counts as a null result. Returns null if every attempt fails.
     */
    public IBinder getService(String serviceType) {
        IBinder result = null;
        int defaultTimeout = 300;
        int retry = 0;
        while (retry < 4) {
            // Timeouts grow linearly: 300, 600, 900, then 1200 ms, so a caller can block for about
            // 3 seconds in total.
            int timeout = defaultTimeout * (retry + 1);
            try {
                result = mConnector.postForResult(client -> client.getService(serviceType)).get(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                Log.e(TAG, "getService fail:" + serviceType + " Connector:" + mConnector, e);
            }
            if (result == null) {
                retry++;
            } else {
                // Records the type once, so that a later unbindService for it can tell when no
                // obtained services remain.
                synchronized (serviceTypeList) {
                    if (!serviceTypeList.contains(serviceType)) {
                        serviceTypeList.add(serviceType);
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Returns false when the connection manager reports no API feature string (null or empty).
     * Otherwise VersionFeatureHelper compares that string with the requested feature. A null
     * feature throws NullPointerException.
     */
    public boolean hasFeature(String feature) {
        Objects.requireNonNull(feature);

        ContinuityConnectionManager cm = ContinuityConnectionManager.getInstance(mContext);
        String apiFeature = cm.getApiFeature();
        if (TextUtils.isEmpty(apiFeature)) {
            return false;
        }

        return VersionFeatureHelper.hasFeature(apiFeature, feature);
    }

    public boolean isDeclared(String serviceType) {
        boolean result = false;
        try {
            // Waits up to 5 seconds. A timeout or a remote failure is logged and reported as
            // false.
            result = mConnector.postForResult(client -> client.isDeclared(serviceType)).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "check isDeclared fail. " + serviceType, e);
        }
        return result;
    }

    public void removeServiceListener(ContinuityServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Also unbinds when called for a type that was never recorded, if the list is already empty.
     */
    public void unbindService(String serviceType) {
        synchronized (serviceTypeList) {
            if (serviceTypeList.contains(serviceType)) {
                serviceTypeList.remove(serviceType);
            }
            // && binds tighter than ||, so this unbinds when the list is empty, or when its only
            // entry is the universal feature manager.
            if (serviceTypeList.isEmpty() || serviceTypeList.size() == 1 && serviceTypeList.contains(ContextCompat.UNIVERSAL_FEATURE_MANAGER_SERVICE)) {
                serviceTypeList.clear();
                mConnector.unbind();
            }
        }
    }
}
