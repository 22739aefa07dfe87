/*
 * Builds the list of runtime permissions still missing at this OS level and records whether both
 * the permission state and a policy agreement hold. When something is missing or the policy is not
 * agreed, it can open the permission activity with that list. The instance side lets a caller wait
 * for the outcome: grantPermissions runs a non-silent check, stores the callback and registers a
 * receiver for grant, deny and agree broadcasts. A ten-minute timer on the main-thread handler
 * drops the receiver and callback if no final answer arrives. Two static volatile fields cache a
 * package metadata lookup used for empty purpose texts.
 */
package mishare.transfer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.activity.MiSharePermissionActivity;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.MiSharePrefs;

import app.util2.MiShareLogger;
import app.util2.SdkCompatUtils;
import region.RegionFlags;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * Guards the cache below; supportsPermDescSpace writes the cached value before setting this
     * flag, so a reader that sees true also sees the stored result.
     */
    private static volatile boolean permDescChecked = false;
    private static volatile boolean supportsPermDescSpaceCache = false;
    /**
     * The caller's context; the receiver is registered and unregistered on it, so both must use
     * the same object.
     */
    private Context context;
    private BroadcastReceiver receiver;
    /**
     * Set by grantPermissions and cleared by releaseReceiver; a later grantPermissions call
     * replaces it, so only the latest caller hears the result.
     */
    private PermissionCallback callback;
    /**
     * Bound to the main looper and used only for the release timeout.
     */
    private Handler handler;

    /**
     * onGranted and onDenied end the wait and release the receiver, while onAgreed leaves it
     * active; onGranted is also called directly when nothing is missing.
     */
    public interface PermissionCallback {
        void onGranted();

        void onAgreed();

        void onDenied();
    }

    public PermissionHelper(Context callerContext) {
        context = callerContext;
        handler = new Handler(Looper.getMainLooper());
    }

    // Each permission is followed by its purpose text unless the flag omits it.
    private static void addPermission(List<String> list, String permission, String reason) {
        // With the flag off the list alternates permission and purpose, so two missing permissions
        // give four entries: perm, reason, perm, reason.
        list.add(permission);
        if (!RegionFlags.skipPermissionPurpose) {
            // A missing purpose becomes an empty string, or a single space when the security
            // package declares support for it.
            if (reason == null) {
                reason = "";
                if (supportsPermDescSpace()) {
                    reason = " ";
                }
            }
            list.add(reason);
        }
    }

    /**
     * Runs on every check, so permission-ready is written false again whenever either the security
     * or the policy flag is missing.
     */
    public static void onPermissionGranted(Context context) {
        boolean isSecurityAgreed = MiSharePrefs.isSecurityAgreed(context);
        boolean policyAccepted = SettingsUtils.isCtaAgreed(context);
        MiShareLogger.debug("PermissionGrantHelper", "onPermissionGranted:" + policyAccepted + "," + isSecurityAgreed);
        SettingsUtils.setPermissionReady(context, isSecurityAgreed && policyAccepted);
    }

    public static boolean requestPermissions(Context context) {
        return checkPermissions(context, true, false);
    }

    /**
     * silent true only reports the state and never opens the activity; fromTask is passed to the
     * activity as an extra.
     */
    public static boolean checkPermissions(Context context, boolean silent, boolean fromTask) {
        return checkAndRequest(context, silent, fromTask, false);
    }

    /**
     * Returns true only when no permission is missing and the policy is agreed; a null context
     * returns false without touching any stored state.
     */
    public static boolean checkAndRequest(Context context, boolean silent, boolean fromTask, boolean switchAll) {
        if (context == null) {
            return false;
        }
        List<String> needPerms = new ArrayList<>();
        // A checkSelfPermission result of 0 is PERMISSION_GRANTED, so any other value adds the
        // permission; storage is requested only up to Android 10 (Q).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            addPermission(needPerms, "android.permission.WRITE_EXTERNAL_STORAGE", null);
        }
        // The three Bluetooth runtime permissions exist only from Android 12 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
                addPermission(needPerms, "android.permission.BLUETOOTH_CONNECT", context.getString(R.string.permission_apply_purpose));
            }
            if (context.checkSelfPermission("android.permission.BLUETOOTH_ADVERTISE") != 0) {
                addPermission(needPerms, "android.permission.BLUETOOTH_ADVERTISE", context.getString(R.string.permission_apply_purpose));
            }
            if (context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != 0) {
                addPermission(needPerms, "android.permission.BLUETOOTH_SCAN", context.getString(R.string.permission_apply_purpose));
            }
        }
        // Before Android 13 fine location is requested; from Android 13 nearby Wi-Fi devices is
        // requested instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
                addPermission(needPerms, "android.permission.ACCESS_FINE_LOCATION", null);
            }
        } else if (context.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") != 0) {
            addPermission(needPerms, "android.permission.NEARBY_WIFI_DEVICES", context.getString(R.string.permission_apply_purpose));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            addPermission(needPerms, "android.permission.POST_NOTIFICATIONS", null);
        }
        MiShareApplication application = MiShareApplication.getInstance();
        // The security-agreed flag is set only when the list is empty and is never cleared here.
        boolean isPermissionGranted = needPerms.isEmpty();
        if (isPermissionGranted) {
            MiSharePrefs.setSecurityAgreed(application);
        }
        // Uses the application context, not the caller's, to recompute the ready flag before the
        // policy state is read.
        onPermissionGranted(application);
        boolean isAgreed = SettingsUtils.isCtaAgreed(application);
        if (isPermissionGranted && isAgreed) {
            return true;
        }
        // The missing list is logged only after the policy is agreed; the logged entries include
        // the purpose texts as well as the permission names.
        if (isAgreed) {
            MiShareLogger.warn("PermissionGrantHelper", "need some permissions");
            for (String perm : needPerms) {
                MiShareLogger.debug("PermissionGrantHelper", "need permission : " + perm);
            }
        }
        // The activity gets the list even when it is empty, for example when only the policy is
        // not agreed; NEW_TASK allows a non-activity context to start it.
        if (!silent) {
            MiShareLogger.info("PermissionGrantHelper", "show permission request page");
            Intent intent = new Intent(context, MiSharePermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("perms", (ArrayList) needPerms);
            intent.putExtra("policy", isAgreed);
            intent.putExtra("is_from_task", fromTask);
            intent.putExtra("switch_all", switchAll);
            context.startActivity(intent);
        }
        // Also returned after the activity is started; the final answer arrives later through the
        // broadcasts handled in startGrantPermission.
        return false;
    }

    private boolean isGrantedOnly() {
        return checkPermissions(context, false, true);
    }

    /**
     * Called after grant, after deny and by the timeout; it clears the callback, unregisters once
     * and cancels any pending timeout.
     */
    private void releaseReceiver() {
        callback = null;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void startGrantPermission() {
        MiShareLogger.debug("PermissionGrantHelper", "startGrantPermission");
        // Cancels the earlier timeout before posting a new one, so each call restarts the full
        // 600000 ms (ten-minute) window.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::releaseReceiver, 600000L);
        // The receiver is registered only once; later calls reuse it and only restart the timer.
        if (receiver == null) {
            IntentFilter ift = new IntentFilter();
            ift.addAction("com.miui.mishare.action.TASK_GRANT_PERMISSION");
            ift.addAction("com.miui.mishare.action.TASK_DENY_PERMISSION");
            ift.addAction("com.miui.mishare.action.AGREE_TASK_CTA");
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    String action = intent.getAction();
                    MiShareLogger.debug("PermissionGrantHelper", "grantPermission.onReceive, action=" + action);
                    // Grant and deny fall through to releaseReceiver after the callback, while
                    // agree and unknown actions return early and keep listening.
                    if ("com.miui.mishare.action.TASK_GRANT_PERMISSION".equals(action)) {
                        if (callback != null) {
                            callback.onGranted();
                        }
                    } else if ("com.miui.mishare.action.TASK_DENY_PERMISSION".equals(action)) {
                        if (callback != null) {
                            callback.onDenied();
                        }
                    } else if ("com.miui.mishare.action.AGREE_TASK_CTA".equals(action)) {
                        // Agreeing keeps the receiver registered for the following grant or deny.
                        SettingsUtils.setCtaAgreed(context);
                        if (callback != null) {
                            callback.onAgreed();
                        }
                        return;
                    } else {
                        return;
                    }
                    releaseReceiver();
                }
            };
            // Registered as not exported, so it is meant to receive only this app's own grant,
            // deny and agree broadcasts.
            SdkCompatUtils.registerReceiver(context, receiver, ift, null, null, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    // The lookup result is cached after the first call.
    private static boolean supportsPermDescSpace() {
        if (permDescChecked) {
            return supportsPermDescSpaceCache;
        }
        boolean result = false;
        // Reads a boolean from another package's application metadata; a missing package or
        // missing metadata leaves the result false.
        PackageManager packageManager = MiShareApplication.getInstance().getPackageManager();
        try {
            BaseBundle metaData = packageManager.getPackageInfo("com.lbe.security.miui", PackageManager.GET_META_DATA).applicationInfo.metaData;
            if (metaData != null) {
                result = metaData.getBoolean("miui.supportPermDescSpace", false);
            }

        } catch (PackageManager.NameNotFoundException e) {
            MiShareLogger.debug("PermissionGrantHelper", "supportPermDescSpace fail. " + e.toString());
        }

        supportsPermDescSpaceCache = result;
        permDescChecked = true;
        return supportsPermDescSpaceCache;
    }

    /**
     * When nothing is missing and the policy is agreed, onGranted runs synchronously and no
     * receiver is set up; otherwise the check has already opened the activity.
     */
    public void grantPermissions(PermissionCallback permissionCallback) {
        if (isGrantedOnly()) {
            permissionCallback.onGranted();
            return;
        }
        callback = permissionCallback;
        startGrantPermission();
    }
}
