/*
 * Client-side access to the continuity connection system service, whose binder is looked up by the
 * name "continuity_connection". One process-wide instance caches that binder and the service's API
 * feature string; binder death or disconnect clears both, and getService and getApiFeature fetch
 * them again lazily. Most operations first get the binder, then test the feature string to pick
 * between older and newer remote method variants, and report a missing service or a
 * RemoteException as a numeric code instead of throwing. Channel and server listeners are wrapped
 * in ChannelListenerTransport objects that register for binder death with this manager, and server
 * registrations are tracked per ServiceName.
 */
package com.xiaomi.continuity.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.xiaomi.continuity.ContinuityServiceListener;
import com.xiaomi.continuity.ContinuityServiceManager;
import com.xiaomi.continuity.IContinuityConnectionManager;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.VersionFeatureHelper;
import com.xiaomi.continuity.constant.ConnectMediumType;
import com.xiaomi.continuity.netbus.AsyncResult;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.utils.Log;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Instances come only from getInstance, because the constructor is private.
 */
public class ContinuityConnectionManager {
    private static final String TAG = "ContinuityConnection.Manager";
    /**
     * Created lazily under the class lock in getInstance and never replaced afterwards.
     */
    private static ContinuityConnectionManager sInstance;
    /**
     * Feature string reported by the service. It stays null until first fetched and is reset to
     * null on binder death or disconnect, so the next feature check fetches it again from
     * whichever service is current.
     */
    private String mApiFeature = null;
    private final Context mContext;
    /**
     * Sent with every create and register call; only the String-address createChannel may replace
     * it with another name.
     */
    private final String mPackageName;
    /**
     * Written under this instance's monitor by getService, unbindService and the service listener,
     * and may be null at any time.
     */
    private IContinuityConnectionManager mService;
    /**
     * Server-side transports keyed by service name, at most one per name as
     * registerChannelListener enforces. Access is guarded by the map's own monitor, and binder
     * death or disconnect clears it whole.
     */
    private final HashMap<ServiceName, ChannelListenerTransport> mServerChannelListener;

    /**
     * Returns the channel id from the service, -3 when there is no service or the remote call
     * throws, and -4 when Wi-Fi Aware is requested but the service does not advertise it.
     */
    public int createChannel(LinkAddress deviceId, ServiceName serviceName, ClientChannelOptionsV2 channelOptions, ChannelInnerListener listener, Executor executor) {
        Objects.requireNonNull(deviceId, "deviceId must not be null");
        Objects.requireNonNull(serviceName, "serviceName must not be null");
        Objects.requireNonNull(channelOptions, "options must not be null");
        Objects.requireNonNull(listener, "listener must not be null");
        Objects.requireNonNull(executor, "executor must not be null");
        // These overrides drop the transport's death registration when the channel ends through
        // death, failed creation or release, so a finished channel does not stay registered with
        // this manager.
        ChannelListenerTransport transport = new ChannelListenerTransport(channelOptions.getTrustLevel(), listener) {
            @Override
            public void onBinderDied() {
                super.onBinderDied();
                // Calls the transport's own inherited method, passing the enclosing manager.
                unregisterBinderDeathListener(ContinuityConnectionManager.this);
            }

            @Override
            public void onChannelCreateFailed(String failedDeviceId, ServiceName failedServiceName, int reason, int channelId) {
                super.onChannelCreateFailed(failedDeviceId, failedServiceName, reason, channelId);
                unregisterBinderDeathListener(ContinuityConnectionManager.this);
            }

            @Override
            public void onChannelRelease(int channelId, int reason) {
                super.onChannelRelease(channelId, reason);
                unregisterBinderDeathListener(ContinuityConnectionManager.this);
            }
        };
        // Kept when the service is null or the remote call throws; because it is negative, the
        // cleanup at the end still runs.
        int channelId = -3;
        try {
            // Registration happens before the remote call, so each failing exit has to undo it, as
            // the -4 return and the negative-id check below do.
            transport.registerBinderDeathListener(this);
            IContinuityConnectionManager service = getService();
            if (service != null) {
                // Checked only once a service exists, so a missing service gives -3 rather than
                // -4.
                if (channelOptions.getConnectMediumType() == ConnectMediumType.WIFI_AWARE && !checkApiFeatureWifiAwareChannel()) {
                    Log.e(TAG, "createChannel: wifi aware channel not support");
                    transport.unregisterBinderDeathListener(this);
                    return -4;
                }
                // A service that advertises CONFIRM_WITH_USER_DATA takes the V2 options object
                // whole; an older one gets the legacy form from toClientChannelOptions.
                if (checkApiFeatureUserData()) {
                    channelId = service.createChannelbyAddressV2(this.mPackageName, deviceId, serviceName, channelOptions, transport);
                } else {
                    channelId = service.createChannelbyAddress(this.mPackageName, deviceId, serviceName, channelOptions.toClientChannelOptions(), transport);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "createChannel:", e, new Object[0]);
        }
        // A negative id means no channel exists, so no release or failure callback will come to
        // remove the death registration; it is removed here instead.
        if (channelId < 0) {
            transport.unregisterBinderDeathListener(this);
        }
        return channelId;
    }

    /**
     * Behaves like the LinkAddress overload, with the same return codes, but addresses the device
     * by string and lets system apps create the channel under another package name.
     */
    public int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptionsV2 channelOptions, ChannelInnerListener listener, Executor executor) {
        Objects.requireNonNull(deviceId, "deviceId must not be null");
        Objects.requireNonNull(serviceName, "serviceName must not be null");
        Objects.requireNonNull(channelOptions, "options must not be null");
        Objects.requireNonNull(listener, "listener must not be null");
        Objects.requireNonNull(executor, "executor must not be null");
        ChannelListenerTransport transport = new ChannelListenerTransport(channelOptions.getTrustLevel(), listener) {
            @Override
            public void onBinderDied() {
                super.onBinderDied();
                unregisterBinderDeathListener(ContinuityConnectionManager.this);
            }

            @Override
            public void onChannelCreateFailed(String failedDeviceId, ServiceName failedServiceName, int reason, int channelId) {
                super.onChannelCreateFailed(failedDeviceId, failedServiceName, reason, channelId);
                unregisterBinderDeathListener(ContinuityConnectionManager.this);
            }

            @Override
            public void onChannelRelease(int channelId, int reason) {
                super.onChannelRelease(channelId, reason);
                unregisterBinderDeathListener(ContinuityConnectionManager.this);
            }
        };
        int channelId = -3;
        try {
            transport.registerBinderDeathListener(this);
            IContinuityConnectionManager service = getService();
            if (service != null) {
                String packageName = this.mPackageName;
                // A custom name counts only when it is non-empty. For example, an app whose flags
                // hold only FLAG_SYSTEM (1) gives 1 & 129 = 1 and uses the custom name. An app
                // with neither bit set keeps mPackageName and logs nothing.
                if (channelOptions.getPackageName() != null && !channelOptions.getPackageName().isEmpty()) {
                    ApplicationInfo info = this.mContext.getApplicationInfo();
                    // only system or updated system apps may act under another package name
                    if (info != null && (info.flags & 129) != 0) {
                        packageName = channelOptions.getPackageName();
                        Log.i(TAG, "current packageName:" + this.mPackageName + ", use custom packageName:" + packageName);
                    }
                }
                // The package choice has already been made here, but the -4 exit still removes the
                // death registration made above.
                if (channelOptions.getConnectMediumType() == ConnectMediumType.WIFI_AWARE && !checkApiFeatureWifiAwareChannel()) {
                    Log.e(TAG, "createChannel: wifi aware channel not support");
                    transport.unregisterBinderDeathListener(this);
                    return -4;
                }
                if (checkApiFeatureUserData()) {
                    channelId = service.createChannelV2(packageName, deviceId, serviceName, channelOptions, transport);
                } else {
                    channelId = service.createChannel(packageName, deviceId, serviceName, channelOptions.toClientChannelOptions(), transport);
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "createChannel:", e, new Object[0]);
        }
        if (channelId < 0) {
            transport.unregisterBinderDeathListener(this);
        }
        return channelId;
    }

    /**
     * Fetches the feature string at once so later checks can use the cache; it stays null if the
     * service is not available yet.
     */
    private ContinuityConnectionManager(IContinuityConnectionManager service, Context context) {
        HashMap<ServiceName, ChannelListenerTransport> hashMap = new HashMap<>();
        this.mServerChannelListener = hashMap;
        this.mService = service;
        this.mContext = context;
        this.mPackageName = context.getPackageName();
        getApiFeature();
        // Registered with the shared ContinuityServiceManager and never removed, so it lasts as
        // long as the singleton.
        addServiceListener(new ContinuityServiceListener() {
            @Override
            public void onBinderDied() {
                Log.i(ContinuityConnectionManager.TAG, "onBinderDied.");
                // Cleared under the same monitor getService uses, so the next getService call
                // looks the binder up again and the next feature check fetches the string anew.
                synchronized (ContinuityConnectionManager.this) {
                    ContinuityConnectionManager.this.mService = null;
                    ContinuityConnectionManager.this.mApiFeature = null;
                }
                // Clears only the local records, so a later registerChannelListener for the same
                // name is no longer rejected as a duplicate.
                synchronized (ContinuityConnectionManager.this.mServerChannelListener) {
                    ContinuityConnectionManager.this.mServerChannelListener.clear();
                }
            }

            @Override
            public void onDisconnected(ContinuityServiceManager manager) {
                // Resets exactly the same state as binder death.
                synchronized (ContinuityConnectionManager.this) {
                    ContinuityConnectionManager.this.mService = null;
                    ContinuityConnectionManager.this.mApiFeature = null;
                }
                synchronized (ContinuityConnectionManager.this.mServerChannelListener) {
                    ContinuityConnectionManager.this.mServerChannelListener.clear();
                }
            }
        });
    }

    /**
     * Each checkApiFeature helper goes through getApiFeature and tests the string for one named
     * capability, so a call may contact the service when nothing is cached.
     */
    private boolean checkApiFeatureChannelOptions() {
        String apiFeature = getApiFeature();
        return VersionFeatureHelper.hasFeature(apiFeature, "channel.CHANNEL_SET_CHANNEL_OPTIONS");
    }

    private boolean checkApiFeatureQosDecision() {
        String apiFeature = getApiFeature();
        return VersionFeatureHelper.hasFeature(apiFeature, "channel.RT_SUPPORT_QOS_DECISION");
    }

    private boolean checkApiFeatureSharedMemoryChannel() {
        String apiFeature = getApiFeature();
        return VersionFeatureHelper.hasFeature(apiFeature, "channel.SUPPORT_SHARE_MEMORY");
    }

    private boolean checkApiFeatureStatusChanged() {
        String apiFeature = getApiFeature();
        return VersionFeatureHelper.hasFeature(apiFeature, "channel.NOTIFY_QOS_STATUS_CHANGED");
    }

    private boolean checkApiFeatureSupportSdkNegotiation() {
        String apiFeature = getApiFeature();
        return VersionFeatureHelper.hasFeature(apiFeature, "channel.SDK_SUPPORT_NEGOTIATION");
    }

    private boolean checkApiFeatureSupportServerOptions() {
        String apiFeature = getApiFeature();
        return VersionFeatureHelper.hasFeature(apiFeature, "channel.SUPPORT_SERVER_OPTIONS");
    }

    private boolean checkApiFeatureUserData() {
        String apiFeature = getApiFeature();
        return VersionFeatureHelper.hasFeature(apiFeature, "channel.CONFIRM_WITH_USER_DATA");
    }

    private boolean checkApiFeatureWifiAwareChannel() {
        String apiFeature = getApiFeature();
        return VersionFeatureHelper.hasFeature(apiFeature, "channel.SUPPORT_WIFI_AWARE_CONNECT");
    }

    /**
     * Later calls return the existing instance and ignore their context. The instance keeps the
     * application context, not the one passed in, and its binder may start out null because
     * getService retries later.
     */
    public static synchronized ContinuityConnectionManager getInstance(Context context) {
        if (sInstance == null) {
            IContinuityConnectionManager service = getSystemService(context);
            sInstance = new ContinuityConnectionManager(service, context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * On API 30 and above this uses rethrowFromSystemServer; below that it wraps the exception in
     * a plain RuntimeException.
     */
    private RuntimeException getRuntimeException(RemoteException e) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return e.rethrowFromSystemServer();
        }
        return new RuntimeException(e);
    }

    /**
     * Returns the cached binder if it is alive and answers a ping, otherwise looks it up again.
     * The result may still be null, and every caller checks for that.
     */
    private synchronized IContinuityConnectionManager getService() {
        IContinuityConnectionManager iContinuityConnectionManager = this.mService;
        // pingBinder makes a real transaction, so a binder whose remote process has died fails
        // here even if the local object still exists.
        if (iContinuityConnectionManager == null || !iContinuityConnectionManager.asBinder().isBinderAlive() || !this.mService.asBinder().pingBinder()) {
            this.mService = getSystemService(this.mContext);
        }
        if (this.mService == null) {
            Log.e(TAG, "get Service binder fail");
        }
        return this.mService;
    }

    private static IContinuityConnectionManager getSystemService(Context context) {
        // Looked up by name through ContinuityServiceManager; a null binder gives null and an
        // error log.
        IBinder binder = ContinuityServiceManager.getServiceManager(context).getService("continuity_connection");
        if (binder != null) {
            return IContinuityConnectionManager.Stub.asInterface(binder);
        }
        Log.e(TAG, "getSystemService fail");
        return null;
    }

    /**
     * Returns -4 when the feature is missing, 1101000 when there is no service or the remote call
     * throws, and otherwise the service's own code.
     */
    public int GetChannelOptions(int channelId, Bundle options, Bundle result) {
        IContinuityConnectionManager service = getService();
        if (!checkApiFeatureChannelOptions()) {
            Log.e(TAG, "Runtime not supported, setchanneloptions feature is not available");
            return -4;
        }
        try {
            if (service != null) {
                int errorCode = service.GetChannelOptions(channelId, options, result);
                return errorCode;
            }
            Log.e(TAG, "service not bind.");
            return 1101000;
        } catch (RemoteException e) {
            Log.e(TAG, "GetConnectionOptions:", e, new Object[0]);
            return 1101000;
        }
    }

    /**
     * Uses the same return codes as GetChannelOptions; options must not be null, but a null
     * service is reported rather than thrown.
     */
    public int SetChannelOptions(int channelId, Bundle options) {
        Objects.requireNonNull(options, "extras must not be null");
        IContinuityConnectionManager service = getService();
        if (!checkApiFeatureChannelOptions()) {
            Log.e(TAG, "Runtime not supported, setchanneloptions feature is not available");
            return -4;
        }
        try {
            if (service != null) {
                int errorCode = service.SetChannelOptions(channelId, options);
                return errorCode;
            }
            Log.e(TAG, "service not bind.");
            return 1101000;
        } catch (RemoteException e) {
            Log.e(TAG, "SetConnectionOptions:", e, new Object[0]);
            return 1101000;
        }
    }

    /**
     * Delegates to the shared ContinuityServiceManager for this context; the constructor uses it
     * to watch for death and disconnect.
     */
    public void addServiceListener(ContinuityServiceListener listener) {
        ContinuityServiceManager.getServiceManager(this.mContext).addServiceListener(listener);
    }

    /**
     * Returns at once. The AsyncResult is completed later on the executor thread with either the
     * medium type or an error code. Only deviceId is checked for null here.
     */
    public AsyncResult<Integer> chooseBizBestMedium(String deviceId, BusinessProfile params, Executor executor) {
        Objects.requireNonNull(deviceId, "deviceId must not be null");
        final AsyncResult<Integer> qosResult = new AsyncResult<>();
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                ContinuityConnectionManager.this.doChooseBizBestMedium(qosResult, params, deviceId);
            }
        });
        return qosResult;
    }

    /**
     * Errors are 3001000 for no service or a remote failure, -4 when QoS decision is not
     * advertised, and otherwise the code carried in the returned wrapper.
     */
    private void doChooseBizBestMedium(AsyncResult qosResult, BusinessProfile params, String deviceId) {
        try {
            IContinuityConnectionManager service = getService();
            if (service == null) {
                Log.e(TAG, "service not bind.");
                qosResult.error(3001000, "fail");
                return;
            }
            if (!checkApiFeatureQosDecision()) {
                Log.e(TAG, "not support qos decision");
                qosResult.error(-4, "fail");
                return;
            }
            Bundle bundle = new Bundle();
            // The profile is written into a new bundle, tagged with the operation name, before it
            // crosses the binder.
            params.attachTo(bundle, "chooseBizBestMedium");
            ReturnValueWrapper wrapper = service.chooseBizBestMedium(deviceId, bundle);
            int errorCode = wrapper.getError();
            if (errorCode == 0) {
                // A zero error means the wrapper holds the chosen medium under "key_medium_type".
                qosResult.success(wrapper.getValue("key_medium_type"));
            } else {
                qosResult.error(wrapper.getError(), "fail");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "chooseBizBestMedium:", e, new Object[0]);
            qosResult.error(3001000, "fail");
        }
    }

    /**
     * Picks the newest confirm variant the service advertises: V3 with the full options, then V2
     * with only the user data, then the plain form. Returns 1101000 when there is no service or
     * the remote call throws.
     */
    public int confirmChannel(int channelId, int result, ChannelConfirmOptions options) {
        IContinuityConnectionManager service = getService();
        try {
            if (service != null) {
                if (checkApiFeatureSupportSdkNegotiation()) {
                    service.confirmChannelV3(channelId, result, options);
                } else if (checkApiFeatureUserData()) {
                    service.confirmChannelV2(channelId, result, options.getUserData());
                } else {
                    service.confirmChannel(channelId, result);
                }
                // Zero means only that the call was delivered, because no value from the remote
                // confirm call is examined.
                return 0;
            }
            Log.e(TAG, "Cannot confirm channel because service not bind.");
        } catch (RemoteException e) {
            Log.e(TAG, "confirmChannel:", e, new Object[0]);
        }
        return 1101000;
    }

    /**
     * Returns 0 once the request is delivered, and 1101000 when there is no service or the remote
     * call throws.
     */
    public int destroyChannel(int channelId) {
        IContinuityConnectionManager service = getService();
        try {
            if (service != null) {
                service.destroyChannel(channelId);
                return 0;
            }
            Log.e(TAG, "Cannot destroy channel because service not bind.");
            return 1101000;
        } catch (RemoteException e) {
            Log.e(TAG, "destroyChannel:", e, new Object[0]);
            return 1101000;
        }
    }

    /**
     * Fetches the string once and then reuses it. With no service or a RemoteException it stays
     * null, so the next call tries again.
     */
    public String getApiFeature() {
        IContinuityConnectionManager service;
        if (this.mApiFeature == null && (service = getService()) != null) {
            try {
                this.mApiFeature = service.getApiFeature();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return this.mApiFeature;
    }

    /**
     * When there is no service or the call throws, callers get a new bundle whose "result" is
     * 1101000 instead of the service's data.
     */
    public Bundle getChannelInfoExt(int channelId, int infoType) {
        IContinuityConnectionManager service = getService();
        if (service != null) {
            try {
                return service.getChannelInfoExt(channelId, infoType);
            } catch (RemoteException e) {
                Log.e(TAG, "getChannelInfoExt:", e, new Object[0]);
            }
        }
        Bundle defaultData = new Bundle();
        defaultData.putInt("result", 1101000);
        return defaultData;
    }

    /**
     * Forwarded only when the service advertises NOTIFY_SERVER_CONNECTED; otherwise nothing is
     * sent and nothing is logged.
     */
    public void notifyChannelServerConnected(ServiceName serviceName, int channelId) {
        IContinuityConnectionManager service = getService();
        try {
            if (service != null) {
                String apiFeature = getApiFeature();
                if (VersionFeatureHelper.hasFeature(apiFeature, "channel.NOTIFY_SERVER_CONNECTED")) {
                    service.notifyChannelServerConnected(serviceName, channelId);
                }
            } else {
                Log.e(TAG, "Cannot notify channel connected success because service not bind.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "notifyChannelServerConnected:", e, new Object[0]);
        }
    }

    /**
     * Failure is reported through notifyChannelServerCreated with port 0, a value
     * notifyChannelServerCreated's own range check never lets through for a real port.
     */
    public void notifyChannelServerCreateFailed(int channelId) {
        IContinuityConnectionManager service = getService();
        try {
            if (service != null) {
                service.notifyChannelServerCreated(channelId, 0);
            } else {
                Log.e(TAG, "Cannot notify channel created failed because service not bind.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "notifyChannelServerCreateFailed:", e, new Object[0]);
        }
    }

    /**
     * Valid ports are 1 to 65535. For example, port 0 or 70000 is logged and turned into a failure
     * report instead.
     */
    public void notifyChannelServerCreated(int channelId, int port) {
        if (port <= 0 || port > 65535) {
            Log.e(TAG, "invalid port = " + port);
            notifyChannelServerCreateFailed(channelId);
            return;
        }
        IContinuityConnectionManager service = getService();
        try {
            if (service != null) {
                service.notifyChannelServerCreated(channelId, port);
            } else {
                Log.e(TAG, "Cannot notify channel created success because service not bind.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "notifyChannelServerCreated:", e, new Object[0]);
        }
    }

    /**
     * Allows one registration per service name; a second one throws RuntimeException, which the
     * RemoteException handler does not catch. Returns 1101000 when there is no service or the
     * remote call fails, and otherwise the service's result.
     */
    public int registerChannelListener(ServiceName serviceName, ServerChannelOptionsV2 serverChannelOptions, ChannelInnerListener listener, Executor executor) {
        Objects.requireNonNull(serviceName, "serviceName must not be null");
        Objects.requireNonNull(serverChannelOptions, "options must not be null");
        Objects.requireNonNull(listener, "listener must not be null");
        Objects.requireNonNull(executor, "executor must not be null");
        try {
            IContinuityConnectionManager service = getService();
            if (service == null) {
                return 1101000;
            }
            // The duplicate check, insertion and remote call all run under the map lock, so two
            // concurrent registrations for one name cannot both pass the check.
            synchronized (this.mServerChannelListener) {
                ChannelListenerTransport channelListenerTransport = this.mServerChannelListener.get(serviceName);
                if (channelListenerTransport != null) {
                    throw new RuntimeException("already register");
                }
                ChannelListenerTransport transport = new ChannelListenerTransport(serverChannelOptions.getTrustLevel(), listener);
                transport.registerBinderDeathListener(this);
                // Inserted before the remote call and removed again if it throws or returns
                // non-zero, so once this returns the map holds only registrations the service
                // accepted.
                this.mServerChannelListener.put(serviceName, transport);
                int rst;
                boolean supportServerOptions = checkApiFeatureSupportServerOptions();
                try {
                    if (supportServerOptions) {
                        rst = service.registerChannelListenerV2(this.mPackageName, serviceName, serverChannelOptions, transport);
                    } else {
                        rst = service.registerChannelListener(this.mPackageName, serviceName, serverChannelOptions.toServerChannelOptions(), transport);
                    }
                } catch (RemoteException e) {
                    this.mServerChannelListener.remove(serviceName);
                    transport.unregisterBinderDeathListener(this);
                    // Rethrown so that the outer handler logs it and returns 1101000.
                    throw e;
                }
                if (rst != 0) {
                    this.mServerChannelListener.remove(serviceName);
                    transport.unregisterBinderDeathListener(this);
                }
                return rst;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException registerChannelListener:", e, new Object[0]);
            return 1101000;
        }
    }

    /**
     * Removes a listener from the shared ContinuityServiceManager for this context.
     */
    public void removeServiceListener(ContinuityServiceListener listener) {
        ContinuityServiceManager.getServiceManager(this.mContext).removeServiceListener(listener);
    }

    /**
     * The callback is wrapped so that results are handed to the given executor. This returns the
     * service's result, or 3 when there is no service or the remote call throws, unlike the
     * 1101000 that other methods use.
     */
    public int send(int channelId, byte[] data, Bundle options, SendResultCallback callback, Executor executor) {
        Objects.requireNonNull(data, "data must not be null");
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executor);
        IContinuityConnectionManager service = getService();
        try {
            if (service != null) {
                SendResultCallbackTransport transport = new SendResultCallbackTransport(callback, executor);
                return service.send(channelId, data, options, transport);
            }
            Log.e(TAG, "Cannot send data because service not bind.");
            return 3;
        } catch (RemoteException e) {
            Log.e(TAG, "send:", e, new Object[0]);
            return 3;
        }
    }

    /**
     * Sends a file descriptor with the same codes as send; no shared-memory feature check is made
     * before the call.
     */
    public int sendSharedMemory(int channelId, ParcelFileDescriptor data, Bundle options, SendResultCallback callback, Executor executor) {
        Objects.requireNonNull(data, "data must not be null");
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executor);
        IContinuityConnectionManager service = getService();
        try {
            if (service != null) {
                SendResultCallbackTransport transport = new SendResultCallbackTransport(callback, executor);
                return service.sendSharedMemory(channelId, data, options, transport);
            }
            Log.e(TAG, "Cannot sendSharedMemory data because service not bind.");
            return 3;
        } catch (RemoteException e) {
            Log.e(TAG, "send:", e, new Object[0]);
            return 3;
        }
    }

    /**
     * Unbinds by name and drops the cached binder so the next getService looks it up again. The
     * feature string and the server listener map are left as they are.
     */
    public void unbindService() {
        if (this.mService != null) {
            Log.i(TAG, "unbind Connection Service");
            ContinuityServiceManager.getServiceManager(this.mContext).unbindService("continuity_connection");
            synchronized (this) {
                this.mService = null;
            }
        }
    }

    /**
     * The local entry is removed before the remote call, so if that call fails the local record is
     * already gone. Returns 1103000 when no entry exists, including after binder death has cleared
     * the map.
     */
    public int unregisterChannelListener(ServiceName serviceName) {
        Objects.requireNonNull(serviceName, "serviceName must not be null");
        try {
            ChannelListenerTransport lt;
            synchronized (this.mServerChannelListener) {
                lt = this.mServerChannelListener.remove(serviceName);
            }
            if (lt == null) {
                Log.e(TAG, "Cannot unregister channel listener because it is never registered.");
                return 1103000;
            }
            lt.unregisterBinderDeathListener(this);
            IContinuityConnectionManager service = getService();
            if (service != null) {
                int rst = service.unregisterChannelListener(serviceName);
                return rst;
            }
            Log.e(TAG, "Cannot unregister channel listener because service not bind.");
            return 1101000;
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterChannelListener:", e, new Object[0]);
            return 1101000;
        }
    }
}
