package app.util2;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.miui.mishare.connectivity.MiShareUtils;
import com.xiaomi.xms.authconnect.AuthConnect;
import com.xiaomi.xms.authconnect.AuthParams;
import com.xiaomi.xms.authconnect.AuthResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public abstract class AuthUtil {
    private static final Map localCache = new ConcurrentHashMap();

    private static final Map pendingChecks = new ConcurrentHashMap();

    private static class AuthCheckTask extends ScanRateLimiter {
        private final Context context;
        private final String packageName;

        public AuthCheckTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        @Override
        protected Boolean load() {
            return callSyncAuth(this.context, this.packageName);
        }
    }

    private static boolean callSyncAuth(Context context, String str) {
        MiShareLogger.info("AuthUtil", "start call sync auth method!");
        AuthConnect.init((Application) context.getApplicationContext());
        AuthParams authParams = new AuthParams();
        authParams.scope = 20036L;
        authParams.packageName = str;
        authParams.timeout = 5000L;
        AuthResult authResultAuthSync = AuthConnect.authSync(authParams);
        boolean zIsSuccess = authResultAuthSync.isSuccess();
        int code = authResultAuthSync.getCode();
        MiShareLogger.info("AuthUtil", "result: " + zIsSuccess + ", code: " + code);
        // Codes -400 and -410 count as passed but are not cached.
        if (code != -400 && code != -410) {
            localCache.put(str, Boolean.valueOf(zIsSuccess));
        }

        return code == 0 || code == -400 || code == -410;
    }

    public static boolean isAuthorized(Context context, int i) {
        if (isSystemApp(context, i)) {
            return true;
        }

        try {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(i);
            if (packagesForUid != null && packagesForUid.length != 0) {
                String str = packagesForUid[0];
                if (localCache.containsKey(str)) {
                    boolean equals = Boolean.TRUE.equals(localCache.get(str));
                    MiShareLogger.info(
                        "AuthUtil",
                        "use local cache auth result: "
                                + " packageName: " + str + ", cache result: " + equals);
                    return equals;
                }

                boolean zCheckAsync = checkAsync(context, str);
                MiShareLogger.info(
                        "AuthUtil",
                        "authority result = " + zCheckAsync + ", packageName = " + Arrays.toString(packagesForUid));
                return zCheckAsync;
            }

            MiShareLogger.warn("AuthUtil", "get package failed, package is null!");
            return false;
        } catch (Exception e) {
            MiShareLogger.warn("AuthUtil", "authority exception!");
            return false;
        }
    }

    private static boolean checkAsync(Context context, String str) {
        return (Boolean) ((AuthCheckTask)
                pendingChecks.computeIfAbsent(
                        str,
                        (Function<String, AuthCheckTask>) str2 -> createTask(context, str, str2)))
                .fetch(Boolean.FALSE);
    }

    private static boolean isSystemApp(Context context, int i) {
        if (i % 100000 == 1000) {
            MiShareLogger.info("AuthUtil", "uid 1000, is system app, authority pass!");
            return true;
        }

        try {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(i);
            if (packagesForUid == null || packagesForUid.length == 0) {
                MiShareLogger.info("AuthUtil", "get package array info failed!");
                return false;
            }

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packagesForUid[0], 64);
            if (MiShareUtils.isSameSignature(context, packageInfo) || (packageInfo.applicationInfo.flags & 1) != 0) {
                MiShareLogger.info("AuthUtil", "app is system signature, authority pass!");
                return true;
            }

            return false;
        } catch (Exception e) {
            MiShareLogger.warn("AuthUtil", "check app signature failed!");
            return false;
        }
    }

    private static AuthCheckTask createTask(Context context, String str, String str2) {
        return new AuthCheckTask(context, str);
    }
}
