/*
 * Listens for a permission-guarded ordered broadcast of the one-hop share action, chooses which
 * sharing path handles it, and passes the device type and btMac to one app-supplied callback. The
 * shared instance comes from getInstance. registerOneHopShareReceiver and
 * unregisterOneHopShareReceiver act only when called on the main thread, and registering again
 * replaces the earlier receiver. Capability checks read meta-data from other installed packages
 * through PackageManager. The lyra check runs once per instance, and its cached result steers
 * every later broadcast.
 */
package com.xiaomi.mirror.onehop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

public class OneHopHelper {

    private static final String ACTION_ONEHOP_MIRROR = "com.miui.onehop.action.MIRROR";
    private static final String EXTRA_DEVICE_TYPE = "_device_type";
    private static final String EXTRA_ABILITY_LYRA = "_ability_lyra";
    private static final String EXTRA_BT_MAC = "_bt_mac";
    /**
     * Priority of the ordered broadcast. A higher value lets this receiver see the broadcast
     * before lower-priority receivers, which is what gives aborting it any effect.
     */
    private static final int FILESHARE_PRIORITY = 1000;
    private static final String LOG_TAG = "OneHopHelper";
    private static final String METADATA_KEY_LYRA = "com.xiaomi.continuity.VERSION_NAME";
    private static final String METADATA_KEY_MISHARE = "com.miui.mishare.connectivity.nfc";
    private static final String METADATA_KEY_MIRROR = "com.xiaomi.mirror.nfc";
    private static final String PACKAGE_LYRA = "com.xiaomi.mi_connect_service";
    private static final String PACKAGE_MISHARE = "com.miui.mishare.connectivity";
    private static final String PACKAGE_MIRROR = "com.xiaomi.mirror";
    private static final String PERMISSION_ONEHOP_MIRROR = "com.miui.onehop.permission.MIRROR";

    /**
     * Return values for OneHopShareCallback.onOneHopShare. ABORT_BROADCAST stops delivery of the
     * ordered broadcast to receivers with lower priority.
     */
    public static final boolean ABORT_BROADCAST = true;
    public static final boolean NOT_ABORT_BROADCAST = false;

    /**
     * Values passed as oneHopVersion. The receiver only ever passes MIRROR or MISHARE, because it
     * returns early rather than reporting INVALID.
     */
    public static final int ONE_HOP_VERSION_INVALID = -1;
    public static final int ONE_HOP_VERSION_MIRROR = 0;
    public static final int ONE_HOP_VERSION_MISHARE = 1;

    /**
     * The single live receiver. It is non-null only between a register and the matching
     * unregister.
     */
    private BroadcastReceiver mOneHopShareReceiver;
    private boolean mSelfIsSupportLyra = false;
    /**
     * Limits the lyra lookup to the first registration, so later Context arguments never refresh
     * mSelfIsSupportLyra.
     */
    private boolean mHasInitialize = false;

    private static volatile OneHopHelper sManager;

    private OneHopHelper() {}

    /**
     * The nested class creates the instance when getInstance first touches Holder, and
     * class-initialization locking makes that creation happen once.
     */
    public static class Holder {
        private static final OneHopHelper sInstance = new OneHopHelper();
    }

    public static OneHopHelper getInstance() {
        return Holder.sInstance;
    }

    /**
     * 判断系统是否支持lyra
     * 通过mi_connect_service的metaData里是否有版本名判断
     * */
    private boolean checkIsSupportLyra(Context context) {
        BaseBundle metaData = getMetaData(context, PACKAGE_LYRA);
        if (metaData == null) {
            return false;
        }
        // Support only requires the key to exist as a string value. A missing package, missing
        // meta-data or missing key yields false.
        return metaData.getString(METADATA_KEY_LYRA, null) != null;
    }

    /**
     * 判断指定应用的一碰传功能是否支持，根据ability在manifest.xml里的metaData标记来判断
     * */
    private boolean checkAbilitySupport(Context context, String packageName, String abilityKey) {
        BaseBundle metaData = getMetaData(context, packageName);
        if (metaData == null) {
            return false;
        }
        // A flag that is missing, or stored as a non-boolean, reads as false.
        return metaData.getBoolean(abilityKey, false);
    }

    /**
     * 获取applicationInfo的metaData
     * */
    private Bundle getMetaData(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        // A missing package is logged and mapped to null, so callers treat it as unsupported
        // instead of throwing.
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "name not found", e);
        }
        if (applicationInfo != null) {
            return applicationInfo.metaData;
        }
        return null;
    }

    /**
     * 注册一碰传接收者BroadCast
     * 未在MainThread调用该接口时，log告警
     * */
    public void registerOneHopShareReceiver(Context context, OneHopShareCallback callback) {
        // The fields and the receiver are changed without locking, so this runs only on the main
        // thread. onReceive also runs there, because no Handler is passed at registration.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(LOG_TAG, "register oneHopShareReceiver must in mainThread");
            return;
        }

        if (!mHasInitialize) {
            mSelfIsSupportLyra = checkIsSupportLyra(context);
            mHasInitialize = true;
        }
        Log.d(LOG_TAG, "self is support lyra: " + mSelfIsSupportLyra);

        // Unregistering first keeps at most one receiver registered, and the previous callback
        // stops receiving events.
        if (mOneHopShareReceiver != null) {
            unregisterOneHopShareReceiver(context);
        }

        // Weakly held, so registering does not keep the callback alive. Once it is collected,
        // broadcasts are ignored and never aborted.
        final WeakReference<OneHopShareCallback> oneHopShareCallback = new WeakReference<>(callback);
        mOneHopShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_ONEHOP_MIRROR.equals(intent.getAction())) {
                    int deviceType = intent.getIntExtra(EXTRA_DEVICE_TYPE, -1);
                    String btMac = intent.getStringExtra(EXTRA_BT_MAC);
                    boolean abilityLyra = intent.getBooleanExtra(EXTRA_ABILITY_LYRA, false);

                    Log.d(LOG_TAG, "mSelfIsSupportLyra: " + mSelfIsSupportLyra + ", abilityLyra: " + abilityLyra);

                    int oneHopVersion;
                    // MISHARE is chosen only when both this device (the cached check) and the
                    // sender (_ability_lyra) support lyra. For example, self true with the extra
                    // false falls back to the mirror package's flag and yields 0. If the chosen
                    // package lacks its flag, the broadcast is dropped and left unaborted.
                    if (!mSelfIsSupportLyra || !abilityLyra) {
                        if (checkAbilitySupport(context, PACKAGE_MIRROR, METADATA_KEY_MIRROR)) {
                            oneHopVersion = ONE_HOP_VERSION_MIRROR;
                        } else {
                            Log.w(LOG_TAG, "miui plus version not support one hop share");
                            return;
                        }
                    } else {
                        if (checkAbilitySupport(context, PACKAGE_MISHARE, METADATA_KEY_MISHARE)) {
                            oneHopVersion = ONE_HOP_VERSION_MISHARE;
                        } else {
                            Log.w(LOG_TAG, "mishare version not support one hop share");
                            return;
                        }
                    }

                    // A missing _device_type extra defaults to -1 and fails here, as does a null
                    // or empty btMac. This check runs only after a version has been chosen.
                    if (deviceType < 0 || TextUtils.isEmpty(btMac)) {
                        Log.e(LOG_TAG,
                                "OneHop receive, params is illegal: deviceType:" + deviceType +
                                        " btMac:" + btMac);
                        return;
                    }

                    OneHopShareCallback callback = oneHopShareCallback != null
                            ? oneHopShareCallback.get() : null;
                    if (callback != null) {
                        boolean abortBroadcast =
                                callback.onOneHopShare(deviceType, btMac, oneHopVersion);
                        // This has effect only on an ordered broadcast. A true result keeps
                        // lower-priority receivers from getting it.
                        if (abortBroadcast) {
                           abortBroadcast();
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(FILESHARE_PRIORITY);
        intentFilter.addAction(ACTION_ONEHOP_MIRROR);
        // From API 33, a runtime receiver must state whether it is exported. RECEIVER_EXPORTED
        // accepts broadcasts from other apps, but only from senders holding
        // PERMISSION_ONEHOP_MIRROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered on the application context, so unregisterOneHopShareReceiver must
            // unregister through the application context too.
            context.getApplicationContext().registerReceiver(mOneHopShareReceiver,
                    intentFilter,
                    PERMISSION_ONEHOP_MIRROR,
                    null,
                    Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(mOneHopShareReceiver,
                    intentFilter,
                    PERMISSION_ONEHOP_MIRROR,
                    null);
        }
    }

    /**
     * 注销一碰传广播，未在MainThread调用该接口时，log告警
     * */
    public void unregisterOneHopShareReceiver(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(LOG_TAG, "unregister oneHopShareReceiver must in mainThread");
            return;
        }

        // Once the field is cleared, a second call does nothing.
        if (mOneHopShareReceiver != null) {
            context.getApplicationContext().unregisterReceiver(mOneHopShareReceiver);
            mOneHopShareReceiver = null;
        }
    }

    /**
     * Implemented by the app and invoked on the main thread, only with deviceType of at least 0
     * and a non-empty btMac.
     */
    public interface OneHopShareCallback {
        /**
         * 接受一碰传底层回调，返回是否abort该广播
         *
         * @param oneHopVersion 标识一碰传对面设备是一碰传mirror版本还是mishare版本
         *
         * @return 是否屏蔽一碰传广播
         * */
        boolean onOneHopShare(int deviceType, String btMac, int oneHopVersion);
    }
}
