/*
 * Gives apps one shared entry point for continuity channels, checking arguments and passing
 * channel work to an NChannelManager and service-level calls to the ContinuityConnectionManager.
 * Old-style client and server options are wrapped in their V2 forms, so both API generations end
 * up in the same NChannelManager methods. When the connection manager reports that its service
 * binder died, the report is debounced on the main looper for 100 ms, and then each registered
 * death callback is posted to that looper. An optional extension manager can be created by
 * reflection from a class that supplies a static getInstance(Context) and is then cached.
 * getInstance must create the singleton before any other call; it builds the channel and
 * connection managers once.
 */
package com.xiaomi.continuity.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.continuity.ContinuityServiceListener;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.AsyncResult;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.NetBusUtils;
import com.xiaomi.continuity.netbus.utils.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class ContinuityChannelManager implements IContinuityChannelManager {
    private static final String TAG = "ContinuityChannel.Manager";
    private static ContinuityChannelManager sInstance;
    /**
     * Static, but assigned in the constructor; getInstance creates only one instance, so it holds
     * the connection manager of the first context.
     */
    private static ContinuityConnectionManager mConnManager;
    /**
     * Cached only after a successful reflective creation, so a failed attempt is retried on the
     * next call.
     */
    private static IContinuityChannelManager sExtManager;
    private final NChannelManager mNChMgr;
    /**
     * Bound to the main looper, so the debounce delay and every death callback run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets binderDied loop over a snapshot while callbacks are added or removed.
     */
    private final List<Runnable> mDeathList = new CopyOnWriteArrayList<>();

    /**
     * Kept as one instance so that removeCallbacks in onBinderDied can find and cancel the pending
     * run.
     */
    private final Runnable mBinderRunnable = this::binderDied;

    private ContinuityChannelManager(Context context, ContinuityConnectionManager connManager) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(connManager);
        mConnManager = connManager;
        // The application context is used so the manager does not keep an activity context alive.
        mNChMgr = new NChannelManager(context.getApplicationContext(), connManager);
        connManager.addServiceListener(new ContinuityServiceListener() {
            @Override
            public void onBinderDied() {
                Log.i(TAG, "onBinderDied.");
                // Cancelling before reposting merges death reports that come close together:
                // reports at 0 ms and 50 ms lead to a single binderDied run at 150 ms.
                mHandler.removeCallbacks(mBinderRunnable);
                mHandler.postDelayed(mBinderRunnable, 100);
            }
        });
    }

    /**
     * Service death handle.
     */
    private synchronized void binderDied() {
        // Callbacks are posted instead of run here, so each one runs as its own main-looper
        // message after this loop ends.
        Log.d(TAG, "binderDied need notify app.size=" + mDeathList.size());
        for (Runnable runnable : mDeathList) {
            mHandler.post(runnable);
        }
    }

    @Override
    public String getApiFeature() {
        return mConnManager.getApiFeature();
    }

    /**
     * The class must implement IContinuityChannelManager and declare a static
     * getInstance(Context). Invoking with a null receiver fails for an instance method; like any
     * reflection error, that is logged and null is returned.
     */
    public static IContinuityChannelManager getExChannelManager(Context context, Class<?> cls) {
        if (sExtManager != null) {
            return sExtManager;
        }
        if (IContinuityChannelManager.class.isAssignableFrom(cls)) {
            try {
                Method method = cls.getDeclaredMethod("getInstance", Context.class);
                if (method != null) {
                    sExtManager = (IContinuityChannelManager) method.invoke(null, context);
                    return sExtManager;
                }
            } catch (Exception e) {
                Log.e(TAG, "create ext manager fail for cls:" + cls.getSimpleName(), e);
            }
        }
        return null;
    }

    /**
     * Synchronized so concurrent first calls build one instance; only the context from the first
     * call is used.
     */
    public static synchronized ContinuityChannelManager getInstance(Context context) {
        if (sInstance == null) {
            ContinuityConnectionManager cm = ContinuityConnectionManager.getInstance(context);
            sInstance = new ContinuityChannelManager(context, cm);
        }
        return sInstance;
    }

    @Override
    public int createChannel(LinkAddress address, ServiceName serviceName,
                             ClientChannelOptions options, ChannelListener channelListener,
                             Executor executor) {
        Objects.requireNonNull(address);
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(channelListener);
        Objects.requireNonNull(executor);
        // Wraps the V1 options so that the address-based V1 and V2 calls share createChannel2.
        ClientChannelOptionsV2 optionsV2 = new ClientChannelOptionsV2(options);
        Log.i(TAG, "createChannel by address, version:" + NetBusUtils.getVersionName());
        return mNChMgr.createChannel2(address, serviceName, optionsV2, channelListener
            , executor);
    }

    @Override
    public int createChannelV2(LinkAddress address, ServiceName serviceName,
                               ClientChannelOptionsV2 options, ChannelListener channelListener,
                               Executor executor) {
        Objects.requireNonNull(address);
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(channelListener);
        Objects.requireNonNull(executor);
        Log.i(TAG, "createChannelV2 by address, version:" + NetBusUtils.getVersionName());
        return mNChMgr.createChannel2(address, serviceName, options, channelListener,
            executor);
    }

    @Override
    public int registerChannelListener(ServiceName serviceName, ServerChannelOptions options,
                                       ChannelListener channelListener, Executor executor) {
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(channelListener);
        Objects.requireNonNull(executor);
        // Wraps V1 server options so that both registerChannelListener overloads reach the same
        // NChannelManager method.
        ServerChannelOptionsV2 optionsV2 = new ServerChannelOptionsV2(options);
        Log.i(TAG, "registerChannelListener, serviceName: " + serviceName.toMergeString()
            + ", trustLevel:" + options.getTrustLevel()
            + ", listener:" + channelListener.getClass().getSimpleName()
            + ", version:" + NetBusUtils.getVersionName());
        return mNChMgr.registerChannelListener(serviceName, optionsV2, channelListener,
            executor);
    }

    @Override
    public int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptions options,
                             ChannelListener channelListener, Executor executor) {
        Objects.requireNonNull(deviceId);
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(channelListener);
        Objects.requireNonNull(executor);
        Log.i(TAG, "createChannel by device ID, version:" + NetBusUtils.getVersionName());
        ClientChannelOptionsV2 optionsV2 = new ClientChannelOptionsV2(options);
        // Device-ID channels go through createChannel, while address-based channels use
        // createChannel2.
        return mNChMgr.createChannel(deviceId, serviceName, optionsV2, channelListener,
            executor);
    }

    @Override
    public int createChannelV2(String deviceId, ServiceName serviceName,
                               ClientChannelOptionsV2 options, ChannelListener channelListener,
                               Executor executor) {
        Objects.requireNonNull(deviceId);
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(channelListener);
        Objects.requireNonNull(executor);
        Log.i(TAG, "createChannelV2 by device ID, version:" + NetBusUtils.getVersionName());
        return mNChMgr.createChannel(deviceId, serviceName, options, channelListener,
            executor);
    }

    @Override
    public int registerChannelListener(ServiceName serviceName, ServerChannelOptionsV2 options,
                                       ChannelListener channelListener, Executor executor) {
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(channelListener);
        Objects.requireNonNull(executor);
        Log.i(TAG, "registerChannelListener, serviceName: " + serviceName.toMergeString()
            + ", trustLevel:" + options.getTrustLevel()
            + ", listener:" + channelListener.getClass().getSimpleName()
            + ", version:" + NetBusUtils.getVersionName());
        return mNChMgr.registerChannelListener(serviceName, options, channelListener,
            executor);
    }

    @Override
    public void unbindService() {
        Log.i(TAG, "unbindService");
        // Acts on the shared connection manager, so it affects every user of this singleton.
        mConnManager.unbindService();
    }

    @Override
    public int unregisterChannelListener(ServiceName serviceName) {
        Objects.requireNonNull(serviceName);
        Log.i(TAG, "unregisterChannelListener, serviceName: " + serviceName
            + ", version:" + NetBusUtils.getVersionName());
        // Unlike registration, this needs only the service name.
        return mNChMgr.unregisterChannelListener(serviceName);
    }

    @Override
    public Bundle getChannelInfoExt(int linkId, int linkType) {
        return mConnManager.getChannelInfoExt(linkId, linkType);
    }

    @Override
    public int destroyChannel(int linkId) {
        // No validation happens here; linkId is passed on unchanged.
        return mNChMgr.destroyChannel(linkId);
    }

    @Override
    public int confirmChannel(int linkId, int confirmType) {
        // Passes a null business UUID; confirmChannelV2 is the overload that supplies one.
        return mNChMgr.confirmChannel(linkId, confirmType, null);
    }

    @Override
    public int confirmChannelV2(int linkId, int confirmType, String businessUUID) {
        return mNChMgr.confirmChannel(linkId, confirmType, businessUUID);
    }

    /**
     * register service bind callback.
     * @param runnable transfer runnable.
     */
    @Override
    public synchronized void registerDeathCallback(Runnable runnable) {
        // Callbacks are compared with equals, so adding the same Runnable twice keeps one entry
        // and it runs once per death.
        Objects.requireNonNull(runnable);
        if (!mDeathList.contains(runnable)) {
            mDeathList.add(runnable);
        }
        Log.d(TAG, "registerDeathCallback.size=" + mDeathList.size());
    }

    /**
     * unregister the registerDeathCallback callback.
     * @param runnable transfer runnable.
     */
    @Override
    public synchronized void unregisterDeathCallback(Runnable runnable) {
        Objects.requireNonNull(runnable);
        // Removing a callback that is not registered does nothing.
        mDeathList.remove(runnable);
        Log.d(TAG, "unregisterDeathCallback.size=" + mDeathList.size());
    }

    @Override
    public AsyncResult<Integer> chooseBizBestMedium(String deviceId, BusinessProfile bizProfile,
                                                    Executor executor) {
        Log.i(TAG, "chooseBizBestMedium, version:" + NetBusUtils.getVersionName());
        // Arguments are passed on without the null checks the channel methods apply.
        return mConnManager.chooseBizBestMedium(deviceId, bizProfile, executor);
    }

    /**
     * Declare the permission required to target the current wifi.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LyraWifiPermission {
        String value() default "";
    }

    /**
     * Declare the permission required to target the current wifi p2p.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LyraWifiP2PPermission {
        String value() default "";
    }

    /**
     * Declare the permission required to target the current bluetooth.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LyraBluetoothPermission {
        String value() default "";
    }
}
