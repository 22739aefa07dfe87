/*
 * Gives client code access to a remote networking service for trusted-device queries, networking
 * policy and type, and service info publishing and discovery, through one lazily created instance
 * per process. Each public call hands a lambda to mExecutor, which receives the INetworkingManager
 * proxy built by Stub::asInterface. Remote failures become null, 0 or a numeric error code, and
 * absent optional features either raise MiContinuityException or fall back to an older call.
 * Caller listeners are wrapped in binder stubs kept in listerMap, and when the service dies that
 * map is cleared and every registered death callback is posted to the main thread.
 */
package com.xiaomi.continuity.networking;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.xiaomi.continuity.ContinuityServiceManager;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.AsyncResult;
import com.xiaomi.continuity.netbus.NetBusUtils;
import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.util.MiContinuityException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkingManager {
    private static final String TAG = "TrustedDeviceManager";

    private static final String PACKAGE_NAME = "com.xiaomi.mi_connect_service";
    private static final String SERVICE_CLASS_NAME = "com.xiaomi.continuity.networking.service.NetworkingService";
    private static final String ACTION_NAME = "com.xiaomi.continuity.networking.service.NetworkingService";
    private static final String REGION_CN = "cn";
    /**
     * Created once under the class lock in getInstance and never reset, even by unbindService.
     */
    private static NetworkingManager sInstance;
    public static final int NETWORKING_TYPE_NONE = 0;
    /**
     * The flags are single bits, so BLE | WLAN gives 2 + 128 = 130; setNetworkingType passes
     * whatever int it gets to the service unchanged.
     */
    public static final int NETWORKING_TYPE_BLE = 1 << 1;
    public static final int NETWORKING_TYPE_WLAN = 1 << 7;
    private final ServiceExecutor<INetworkingManager> mExecutor;
    /**
     * Maps each caller listener to the binder stub registered for it, so that removal can hand the
     * service the same stub object; every access synchronizes on the map itself.
     */
    private final Map<ServiceListener, ServiceListenerImpl> listerMap = new HashMap<>();
    /**
     * One Binder created per instance and sent with every setNetworkingTypeV2 call, so the service
     * always sees the same token from this instance.
     */
    private final IBinder mToken;
    private final String mPkgName;
    private final Context mContext;
    /**
     * Copy-on-write so binderDied can iterate while callbacks are registered or removed on other
     * threads.
     */
    private final List<Runnable> mDeathList = new CopyOnWriteArrayList<>();

    /**
     * Keeps the application context and package name, builds an explicit intent for the service
     * component, and requests binding at once. This means binding starts as soon as getInstance
     * first runs.
     */
    private NetworkingManager(Context context) {
        Objects.requireNonNull(context);
        mContext = context.getApplicationContext();
        mToken = new Binder();
        mPkgName = context.getPackageName();
        Intent intent = new Intent();
        intent.setPackage(PACKAGE_NAME);
        intent.setClassName(PACKAGE_NAME, SERVICE_CLASS_NAME);
        this.mExecutor = new ServiceExecutor<>(context, intent, TAG,
                INetworkingManager.Stub::asInterface, this::binderDied);
        mExecutor.postBindService();
    }

    /**
     * Runs as the death handler given to mExecutor. Clearing listerMap lets the same listener
     * objects be added again later; otherwise addServiceListener would return 1301000 for them.
     * Each callback is posted separately, in registration order, to the main looper, so apps are
     * notified off the binder thread.
     */
    private synchronized void binderDied() {
        Log.d(TAG, "binderDied need notify app.size=" + mDeathList.size());
        synchronized (listerMap) {
            listerMap.clear();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable runnable : mDeathList) {
            handler.post(runnable);
        }
    }
    /**
     * A RemoteException yields 0, which cannot be told apart from a property whose real value is
     * 0.
     */
    public int getIntProperty(String trustedDeviceId, int propertyId) {
        return mExecutor.execute(manager -> {
            try {
                return manager.getIntProperty(trustedDeviceId, propertyId, mPkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return 0;
            }
        });
    }

    public String getStringProperty(String trustedDeviceId, int propertyId) {
        return mExecutor.execute(manager -> {
            try {
                String prop = manager.getStringProperty(trustedDeviceId, propertyId, mPkgName);
                // Only for PropBuildRegion (ordinal 11): a null or empty reply becomes "cn". Any
                // other property returns an empty string unchanged.
                if (TextUtils.isEmpty(prop) && propertyId ==
                        PropertyType.PropBuildRegion.toInteger()) {
                    prop = REGION_CN;
                }
                return prop;
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * Returns null if the remote call throws.
     */
    public TrustedDeviceInfo getLocalDeviceInfo() {
        return mExecutor.execute(manager -> {
            try {
                return manager.getLocalDeviceInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        });
    }

    public TrustedDeviceInfo getTrustedDeviceInfo(String deviceId) {
        return mExecutor.execute(manager -> {
            try {
                return manager.getTrustedDeviceInfo(deviceId);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        });
    }

    public List<TrustedDeviceInfo> getTrustedDeviceList() {
        return mExecutor.execute(manager -> {
            try {
                return manager.getTrustedDeviceList();
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * Returns the service's own code on success, 1302000 when the remote call throws, and 1303000
     * from the second supplier given to mExecutor.
     */
    public int updateNetworkingPolicy(int policy, String policyInfo) {
        return mExecutor.execute(manager -> {
            try {
                return manager.updateNetworkingPolicy(policy, policyInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return 1302000;
        }, () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
    }

    /**
     * The feature check runs through mExecutor, and any exception from it counts as unsupported,
     * which throws before the query is sent. A null filter is sent as a null string rather than an
     * empty JSON object.
     */
    public List<TrustedDeviceInfo> getTrustedDeviceList(ServiceFilter filter) throws MiContinuityException {
        boolean hasFilterFeature = mExecutor.execute(manager -> {
            try {
                return ContinuityServiceManager.getServiceManager(mContext).hasFeature("network.DEVICE_FILTER");
            } catch (Exception exception) {
                return false;
            }
        });
        if (!hasFilterFeature) {
            throw new MiContinuityException(MiContinuityException.RUNTIME_NOT_SUPPORT_EXCEPTION);
        }
        return mExecutor.execute(manager -> {
            String filterStr = filter != null ? filter.toJsonString() : null;
            try {
                return manager.getTrustedDeviceListByFilter(filterStr);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * The feature check and the filter serialization happen on the calling thread, and the
     * AsyncResult is returned right away. It is later completed by the ResultReceiver, or with
     * code -1 through handleException.
     */
    public AsyncResult<List<TrustedDeviceInfo>> getTrustedDeviceList(
            ServiceFilter filter, TrustedDeviceFilter deviceFilter) throws MiContinuityException {
        if (!hasFeature("network.DEVICE_ASYNCRESULT")) {
            throw new MiContinuityException(MiContinuityException.RUNTIME_NOT_SUPPORT_EXCEPTION);
        }
        AsyncResult<List<TrustedDeviceInfo>> result = new AsyncResult<>();
        ResultReceiver resultReceiver = createResultReceiver(result);
        String filterStr = filter != null ? filter.toJsonString() : null;
        String deviceFilterStr = deviceFilter != null ? deviceFilter.toFilterString() : null;

        mExecutor.execute(manager -> {
            try {
                return manager.getTrustedDeviceListAsync(filterStr, deviceFilterStr, resultReceiver);
            } catch (RemoteException re) {
                // Wrapping the RemoteException lets the error handler passed as the next argument
                // route it into result.error(-1, ...), so the caller's AsyncResult is not left
                // pending.
                throw new RuntimeException(re);
            }
        }, e -> handleException(e, result), null);
        return result;
    }

    /**
     * Frame 1 of a fresh stack trace is the method that called this helper, for example
     * getTrustedDeviceList; its name is used only in the log line.
     */
    private <T> ResultReceiver createResultReceiver(AsyncResult<T> asyncResult) {
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        String callerMethodName = stackTraceElements[1].getMethodName();
        // With a null Handler, onReceiveResult runs directly on the binder thread that delivers
        // the result, not on the main thread.
        return new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Without the app's class loader, the parcelables in the "data" list could not be
                // unmarshalled.
                resultData.setClassLoader(getClass().getClassLoader());
                Log.i(TAG, "%s result code:%s, message:%s, data:%d", callerMethodName, resultCode,
                        resultData.getString("message"),
                        (resultData.getParcelableArrayList("data") == null)
                                ? 0 : resultData.getParcelableArrayList("data").size());
                // Code 0 means success, and "data" is passed through even when it is absent, which
                // gives a null list. Any other code becomes an error carrying the service's
                // "message".
                if (resultCode == 0) {
                    asyncResult.success((T) resultData.getParcelableArrayList("data"));
                } else {
                    asyncResult.error(resultCode, resultData.getString("message"));
                }
            }
        };
    }

    /**
     * Every local failure is reported with code -1 and the exception message, which may be null.
     */
    private <T> void handleException(Exception e, AsyncResult<T> result) {
        Log.e(TAG, e.getMessage(), e);
        result.error(-1, e.getMessage());
    }

    /**
     * Nothing is sent when the feature check returns false or throws, so the call returns 1304000.
     * When the feature is present, deviceFilter must be non-null because toString is called on it
     * for logging.
     */
    public int updateNetworkingPolicy(int policy, String policyInfo, DeviceFilter deviceFilter) {
        return mExecutor.execute(manager -> {
            int result = 1304000;
            boolean hasDeviceFilter = false;
            try {
                hasDeviceFilter = ContinuityServiceManager.getServiceManager(mContext)
                        .hasFeature("network.DEVICE_FILTER");
            } catch (Exception ignored) {
            }
            if (hasDeviceFilter) {
                try {
                    Log.i(TAG, "updateNetworkingPolicyV2, filter = " + deviceFilter.toString());
                    result = manager.updateNetworkingPolicyV2(policy, policyInfo, deviceFilter);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return 1302000;
                }
            }
            return result;
        }, () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
    }

    /**
     * Returns null if the remote call throws, and the same holds for getServiceInfoList.
     */
    public BusinessServiceInfo getServiceInfo(String deviceId, ServiceName serviceName) {
        return mExecutor.execute(manager -> {
            try {
                return manager.getServiceInfo(deviceId, serviceName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        });
    }
    public List<BusinessServiceInfo> getServiceInfoList(String serviceName) {
        return mExecutor.execute(manager -> {
            try {
                return manager.getServiceInfoList(serviceName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * The caller's package name is sent with the info. The error codes are the same as in
     * updateNetworkingPolicy.
     */
    public int addServiceInfo(BusinessServiceInfo serviceInfo) {
        Log.i(TAG, "addServiceInfo, version:" + NetBusUtils.getVersionName());
        return mExecutor.execute(manager -> {
            try {
                return manager.addServiceInfo(serviceInfo, mPkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return 1302000;
            }
        }, () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
    }
    public int removeServiceInfo(BusinessServiceInfo serviceInfo) {
        return mExecutor.execute(manager -> {
            try {
                return manager.removeServiceInfo(serviceInfo, mPkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return 1302000;
            }
        }, () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
    }

    /**
     * The duplicate check and map insertion happen together under the map lock and before the
     * remote call. This means two threads adding the same listener cannot both register it; the
     * second gets 1301000.
     */
    public int addServiceListener(ServiceFilter filter, ServiceListener listener) {
        Log.i(TAG, "addServiceListener, version:" + NetBusUtils.getVersionName());
        return mExecutor.execute(manager -> {
            try {
                String filterStr = null;
                if (filter != null) {
                    filterStr = filter.toJsonString();
                }
                ServiceListenerImpl impl;
                synchronized (listerMap) {
                    if (listerMap.containsKey(listener)) {
                        Log.e(TAG, "listener has been registered");
                        return 1301000;
                    }
                    impl = new ServiceListenerImpl(listener);
                    listerMap.put(listener, impl);
                }
                return manager.addServiceListener(filterStr, impl);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return 1302000;
        }, () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
    }
    /**
     * For a listener that was never added, or was cleared by binderDied, the call logs and returns
     * without a remote call. Otherwise the stored stub is removed from the map first and then
     * unregistered with the service.
     */
    public void removeServiceListener(ServiceListener listener) {
        Log.i(TAG, "removeServiceListener");
        mExecutor.execute(manager -> {
            ServiceListenerImpl impl;
            synchronized (listerMap) {
                if (!listerMap.containsKey(listener)) {
                    Log.e(TAG, "listener is not registered");
                    return null;
                }
                impl = listerMap.get(listener);
                listerMap.remove(listener);
            }
            try {
                manager.removeServiceListener(impl);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * Binder stub that logs each event and forwards it unchanged to the wrapped listener. The
     * calls arrive on binder threads, so the listener must handle its own threading.
     */
    public static class ServiceListenerImpl extends IServiceListener.Stub {
        private ServiceListener listener;
        public ServiceListenerImpl(ServiceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDeviceChanged(TrustedDeviceInfo deviceInfo) throws RemoteException {
            Log.i(TAG, "onDeviceChanged, deviceId:" + deviceInfo.getDeviceId());
            this.listener.onDeviceChanged(deviceInfo);
        }

        @Override
        public void onServiceChanged(BusinessServiceInfo serviceInfo,
                                     TrustedDeviceInfo deviceInfo) throws RemoteException {
            Log.i(TAG, "onServiceChanged, serviceName:" + serviceInfo.getServiceName()
                    + ", deviceId:" + deviceInfo.getDeviceId());
            this.listener.onServiceChanged(serviceInfo, deviceInfo);
        }

        @Override
        public void onServiceOffline(BusinessServiceInfo serviceInfo,
                                     TrustedDeviceInfo deviceInfo, int reason) throws RemoteException {
            Log.i(TAG, "onServiceOffline, serviceName:" + serviceInfo.getServiceName()
                    + ", deviceId:" + deviceInfo.getDeviceId() + ", reason = " + reason);
            this.listener.onServiceOffline(serviceInfo, deviceInfo, reason);
        }

        @Override
        public void onServiceOnline(BusinessServiceInfo serviceInfo,
                                    TrustedDeviceInfo deviceInfo) throws RemoteException {
            Log.i(TAG, "onServiceOnline, serviceName:" + serviceInfo.getServiceName()
                    + ", deviceId:" + deviceInfo.getDeviceId());
            this.listener.onServiceOnline(serviceInfo, deviceInfo);
        }
    }

    /**
     * Only the first caller's application context is used; contexts passed later are only
     * null-checked.
     */
    public static synchronized NetworkingManager getInstance(Context context) {
        Objects.requireNonNull(context);
        if (sInstance == null) {
            sInstance = new NetworkingManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The singleton is kept, so later calls still go through the same mExecutor.
     */
    public void unbindService() {
        Log.i(TAG, "unbindService");
        mExecutor.unbindService();
    }

    /**
     * If the token feature is reported, setNetworkingTypeV2 carries mToken; if the check fails or
     * throws, the call without a token is used.
     */
    public int setNetworkingType(int networkingType) {
        Log.i(TAG, "setNetworkingType networkingTypes:" + networkingType);
        return mExecutor.execute(manager -> {
            boolean hasFeatureToken = false;
            try {
                hasFeatureToken = ContinuityServiceManager.getServiceManager(mContext)
                        .hasFeature("network.SET_NETWORKING_TYPE_WITH_TOKEN");
            } catch (Exception ignored) {}
            try {
                if (hasFeatureToken) {
                    return manager.setNetworkingTypeV2(mToken, networkingType);
                }
                return manager.setNetworkingType(networkingType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return 1302000;
        }, () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
    }

    /**
     * Duplicates are detected with equals, so adding the same Runnable twice leaves one entry and
     * binderDied posts it only once.
     */
    public synchronized void registerDeathCallback(Runnable callback) {
        Objects.requireNonNull(callback);
        if (!this.mDeathList.contains(callback)) {
            this.mDeathList.add(callback);
        }
        Log.d(TAG, "registerDeathCallback.size=" + this.mDeathList.size());
    }

    /**
     * Removing a callback that was never registered only logs the unchanged size.
     */
    public synchronized void unregisterDeathCallback(Runnable callback) {
        Objects.requireNonNull(callback);
        this.mDeathList.remove(callback);
        Log.d(TAG, "unregisterDeathCallback.size=" + this.mDeathList.size());
    }

    /**
     * The query runs inside mExecutor.execute, and any exception from the service manager yields
     * false.
     */
    private boolean hasFeature(String featureName) {
        return mExecutor.execute(manager -> {
            boolean hasFeature = false;
            try {
                hasFeature = ContinuityServiceManager.getServiceManager(mContext).hasFeature(featureName);
            } catch (Exception ignored) {
            }
            return hasFeature;
        });
    }

    /**
     * If the service does not report the feature, the call falls back to the one-argument
     * addServiceInfo and the option is dropped. serviceInfoOption must be non-null because it is
     * logged first.
     */
    public int addServiceInfo(BusinessServiceInfo serviceInfo, ServiceInfoOption serviceInfoOption) {
        Log.i(TAG, "addServiceInfo, version:" + NetBusUtils.getVersionName()
                + ", " + serviceInfoOption.toString());
        boolean hasServiceOptionFeature = hasFeature("network.SERVICE_OPTION");
        if (!hasServiceOptionFeature) return addServiceInfo(serviceInfo);
        return mExecutor.execute(manager -> {
            try {
                return manager.addServiceInfoV2(serviceInfo, serviceInfoOption, mPkgName);
            } catch (RemoteException re) {
                re.printStackTrace();
                return 1302000;
            }
        }, () -> {
            Log.e(TAG, "executor exception");
            return 1303000;
        });
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface NetworkingPolicyFlags {
    }

    /**
     * Consecutive ints from 0 to 4. updateNetworkingPolicy passes its policy int to the service as
     * is.
     */
    public static final int UPDATE_POLICY_USER_DEFAULT = 0;
    public static final int UPDATE_POLICY_ONDEMAND_NETWORKING = 1;
    public static final int UPDATE_POLICY_RESTRICTED_WLAN_NETWORKING = 2;
    public static final int UPDATE_POLICY_APPLE_BLE_NETWORKING = 3;
    public static final int UPDATE_POLICY_REMOTE_NETWORKING = 4;
}
