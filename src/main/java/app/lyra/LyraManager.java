/*
 * Static, process-wide helpers for the continuity service: a broadcast of the switch state, cached
 * capability checks for MiShare, Lyra scan and one-hop, and a cached account uid hash. Each
 * capability result is computed on its first call from the mi_connect_service meta-data, Bluetooth
 * LE extended advertising and service features, then kept in a static field. The uid hash is
 * filled by a blocking device-info query. That query runs on a worker thread when the account
 * listener reports a login, and the hash is cleared on logout.
 */
package app.lyra;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.miui.mishare.MiShareApplication;
import com.xiaomi.continuity.ContinuityServiceManager;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.continuity.netbus.Result;

import account.XiaoMiAccountManager;
import app.tap.AppMetaDataUtils;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miuix.core.util.SystemProperties;

public abstract class LyraManager {
    private static final String TAG = "LyraManager";

    /**
     * 发送开关状态变化广播
     *
     * @param context context
     * @param enable true : 开,false : 关.
     */
    public static void broadcastSwitchStatus(Context context, boolean enable) {
        Intent intent = new Intent("com.xiaomi.continuity.ENABLE_STATIC_MICONNECT_CHANGED");
        intent.putExtra("state", enable ? 1 : 0);
        intent.setPackage("com.xiaomi.mi_connect_service");
        // Only receivers holding the named permission get the broadcast, and the intent is limited
        // to one package.
        context.sendBroadcast(intent, "com.xiaomi.permission.BIND_CONTINUITY_SERVICE");
        MiShareLogger.info(TAG, "mishare broadcastSwitchStatusChange：" + intent.getAction() + ", enable:" + enable);
    }

    /**
     * 检查mi_connect_service的meta-data中是否配置了版本名
     */
    private static boolean hasMiConnectVersion(Context context) {
        BaseBundle meta = AppMetaDataUtils.getAppMetaData(context, "com.xiaomi.mi_connect_service");
        if (meta == null) {
            return false;
        }
        // Only presence matters: any non-null string, even an empty one, counts as configured.
        String version = meta.getString("com.xiaomi.continuity.VERSION_NAME", null);
        return !(version == null);
    }

    private static String sMyUidHash;
    /**
     * These stay null until first computed; using Boolean lets a false result be cached as well.
     */
    private static Boolean supportsMiShare;
    private static Boolean supportsLyraScan;
    private static Boolean supportsOneHop;
    private static boolean broadcastRegistered;
    private static boolean leExtAdvSupported;

    public static String getMyUidHash() {
        return sMyUidHash;
    }

    /**
     * Unlike getMyUidHash, this fills the hash on demand when it is null or empty. It can block
     * for up to the 3000 ms wait in updateMyUid, and it may still return empty or null on failure.
     */
    public static String fetchMyUidHash() {
        if (TextUtils.isEmpty(sMyUidHash)) {
            updateMyUid();
        }
        MiShareLogger.debug(TAG, "sMyUidHash:" + sMyUidHash);
        return sMyUidHash;
    }

    /**
     * Devices outside the whitelist get true without the adapter being asked. For whitelisted
     * devices the default adapter is queried, and only a positive answer is cached, so false or a
     * missing adapter leads to a fresh query next time.
     */
    private static boolean isLeExtendedAdvSupported() {
        if (leExtAdvSupported) {
            return true;
        }

        if (DeviceUtil.isDeviceWhitelisted()) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            leExtAdvSupported = adapter != null && adapter.isLeExtendedAdvertisingSupported();
            return leExtAdvSupported;
        }

        return true;
    }


    public static boolean isValidUid(String uidHash) {
        // Rejects null, empty and the literal "0000".
        return !TextUtils.isEmpty(uidHash) && !uidHash.equals("0000");
    }

    public static boolean isSupportMiShare() {
        if (supportsMiShare != null) {
            return supportsMiShare;
        }
        // Once computed, the result is kept even when false, so later meta-data or adapter changes
        // are not seen by this method.
        supportsMiShare = hasMiConnectVersion(MiShareApplication.getInstance()) && isLeExtendedAdvSupported();
        return supportsMiShare;
    }

    public static boolean isSupportLyraScan() {
        if (supportsLyraScan == null) {
            boolean hasServiceFeature = ContinuityServiceManager.getServiceManager(MiShareApplication.getInstance())
                    .hasFeature("global.PERMISSION_MISHARE");
            boolean isLeExtendMode = isLeExtendedAdvSupported();
            MiShareLogger.debug(TAG, "lyra has feature = " + hasServiceFeature
                    + " BuildConfig.DEBUG = false"
                    + " mishare_debug_lyra_scan " + (SystemProperties.getBoolean("mishare_debug_lyra_scan", true))
                    + " isLeExtendedAdvertisingSupported " + isLeExtendMode);
            // The result needs isSupportMiShare, the service feature and extended advertising, and
            // it is cached in the same way.
            supportsLyraScan = isSupportMiShare() && hasServiceFeature && isLeExtendMode;
        }
        MiShareLogger.debug(TAG, "isSupportLyraScan = " + supportsLyraScan);
        return supportsLyraScan;
    }

    public static boolean isSupportOneHop() {
        if (supportsOneHop != null) {
            return supportsOneHop;
        }
        supportsOneHop = ContinuityServiceManager.getServiceManager(MiShareApplication.getInstance())
                .hasFeature("netbus.NFC") && isSupportMiShare();
        MiShareLogger.info(TAG, "isSupportOneHop = " + supportsOneHop);
        return supportsOneHop;
    }

    private static void syncUidStatus(boolean isLogin) {
        if (isLogin) {
            // A fresh single-thread executor per login keeps the blocking query off the listener's
            // thread. shutdown lets the queued task finish and the thread end afterwards.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(LyraManager::updateMyUid);
            executor.shutdown();
        } else {
            sMyUidHash = "";
            MiShareLogger.debug(TAG, "update myUidHas empty");
        }
    }

    public static void unregisterObserver() {
        broadcastRegistered = false;
        XiaoMiAccountManager.getInstance().unregister();
    }

    /**
     * The flag turns repeated calls into no-ops until unregisterObserver clears it, so the
     * listener is not added twice in a row.
     */
    public static void registerObserver(Context context) {
        if (broadcastRegistered) {
            return;
        }
        broadcastRegistered = true;
        XiaoMiAccountManager.getInstance().register(context);
        XiaoMiAccountManager.getInstance().addListener(isLogin -> syncUidStatus(isLogin));
    }

    private static void updateMyUid() {
        // await(3000) blocks the calling thread for up to that wait.
        Result<DeviceInfo> data = DeviceManager.getInstance(MiShareApplication.getInstance())
                .getLocalDeviceInfo().await(3000);
        String log;
        if (data.isSuccess()) {
            DeviceInfo tmp = data.getData();
            if (tmp != null) {
                sMyUidHash = tmp.getUidHash();
                log = "updateMyUid success myUidHash = " + sMyUidHash;
            } else {
                sMyUidHash = "";
                log = "getLocalDeviceInfo success but data is null ";
            }
        } else {
            // On failure the previous hash is kept, unlike the null-data case above, which clears
            // it.
            log = "updateMyUid error, code = " + data.getErrorCode() + ", msg = " + data.getMessage();
        }
        MiShareLogger.error(TAG, log);
    }
}
