/*
 * Decides whether the app behind a uid may use this service. isAuthorized first lets through the
 * system uid, apps signed like this one, and apps flagged as system; otherwise it checks
 * localCache for the uid's first package, then falls back to an authorization through AuthConnect.
 * checkAsync shares one AuthCheckTask per package via pendingChecks and asks it for a result with
 * FALSE as the fallback. callSyncAuth stores definitive outcomes in localCache, so later calls for
 * that package skip the remote check.
 */
package app.util2;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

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
    /**
     * Maps a package name to the Boolean from its last cached authorization; this class only ever
     * adds entries.
     */
    private static final Map localCache = new ConcurrentHashMap();

    /**
     * Maps a package name to its AuthCheckTask; computeIfAbsent makes concurrent callers for the
     * same package share one task, and this class never removes entries.
     */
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
            // Runs the blocking authorization for this task's package and returns its pass or
            // fail.
            return callSyncAuth(this.context, this.packageName);
        }
    }

    private static boolean callSyncAuth(Context context, String packageName) {
        MiShareLogger.info("AuthUtil", "start call sync auth method!");
        AuthConnect.init((Application) context.getApplicationContext());
        AuthParams authParams = new AuthParams();
        authParams.scope = 20036L;
        authParams.packageName = packageName;
        authParams.timeout = 5000L;
        AuthResult authResult = AuthConnect.authSync(authParams);
        boolean success = authResult.isSuccess();
        int code = authResult.getCode();
        MiShareLogger.info("AuthUtil", "result: " + success + ", code: " + code);
        // Codes -400 and -410 count as passed but are not cached.
        if (code != -400 && code != -410) {
            localCache.put(packageName, Boolean.valueOf(success));
        }

        // The returned value depends on the code alone, while the cache stores isSuccess(), so
        // later calls answered from the cache reflect isSuccess() rather than the code.
        return code == 0 || code == -400 || code == -410;
    }

    public static boolean isAuthorized(Context context, int uid) {
        // System and same-signature apps pass here without touching the cache or the remote check.
        if (isSystemApp(context, uid)) {
            return true;
        }

        try {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid != null && packagesForUid.length != 0) {
                // For a shared uid only the first package is checked and cached.
                String packageName = packagesForUid[0];
                if (localCache.containsKey(packageName)) {
                    // Boolean.TRUE.equals turns a stored false, or a missing value, into false.
                    boolean cached = Boolean.TRUE.equals(localCache.get(packageName));
                    MiShareLogger.info(
                        "AuthUtil",
                        "use local cache auth result: "
                                + " packageName: " + packageName + ", cache result: " + cached);
                    return cached;
                }

                // Reached only on a cache miss; the shared per-package task performs or reuses the
                // remote check.
                boolean authorized = checkAsync(context, packageName);
                MiShareLogger.info(
                        "AuthUtil",
                        "authority result = " + authorized + ", packageName = " + Arrays.toString(packagesForUid));
                return authorized;
            }

            MiShareLogger.warn("AuthUtil", "get package failed, package is null!");
            return false;
        } catch (Exception e) {
            MiShareLogger.warn("AuthUtil", "authority exception!");
            return false;
        }
    }

    private static boolean checkAsync(Context context, String packageName) {
        return (Boolean) ((AuthCheckTask)
                pendingChecks.computeIfAbsent(
                        packageName,
                        (Function<String, AuthCheckTask>) key -> createTask(context, packageName, key)))
                .fetch(Boolean.FALSE);
    }

    private static boolean isSystemApp(Context context, int uid) {
        // Android uids are userId * 100000 + appId, so the remainder finds the system uid in every
        // user; for example 1001000 % 100000 is 1000.
        if (uid % 100000 == 1000) {
            MiShareLogger.info("AuthUtil", "uid 1000, is system app, authority pass!");
            return true;
        }

        try {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length == 0) {
                MiShareLogger.info("AuthUtil", "get package array info failed!");
                return false;
            }

            // GET_SIGNATURES loads the signing data that isSameSignature compares against this
            // app.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packagesForUid[0], PackageManager.GET_SIGNATURES);
            // Passes when the signature matches this app's or when the package carries
            // FLAG_SYSTEM.
            if (MiShareUtils.isSameSignature(context, packageInfo) || (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                MiShareLogger.info("AuthUtil", "app is system signature, authority pass!");
                return true;
            }

            return false;
        } catch (Exception e) {
            MiShareLogger.warn("AuthUtil", "check app signature failed!");
            return false;
        }
    }

    /**
     * Builds a fresh task for the package; computeIfAbsent calls this only when no task exists yet
     * for that key.
     */
    private static AuthCheckTask createTask(Context context, String packageName, String key) {
        return new AuthCheckTask(context, packageName);
    }
}
