/*
 * Reads and writes the share feature's switches, agreement flags and usage markers in the Android
 * settings tables, most of them in System, plus a few Global and Secure keys and a privacy-center
 * content provider. Each reader picks its own default for a missing key: near share, turbo mode
 * and the last near-share state read as on, and most other flags read as off. The agreement flow
 * starts in syncLegacyAgreements, which may call checkDeviceProvision; that can register an
 * observer and set waitingForProvision, and checkDeviceProvisionFromService later resumes from
 * that flag. The auto-start-scan value is cached in a static field after its first read.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.Settings;

import app.mishare.util.MainHandler;

import mishare.transfer2.PermissionHelper;

import region.RegionFlags;

import app.task.SwitchStateHelper;

import app.util2.MiShareLogger;

public abstract class SettingsUtils {
    /**
     * Null until the first read or write; after that isAutoStartScan returns the cached value and
     * never reads the Secure setting again.
     */
    private static Boolean autoStartScanCache = null;
    /**
     * Set while a provisioning observer is registered; cleared by that observer or by
     * checkDeviceProvisionFromService once the device is provisioned.
     */
    private static boolean waitingForProvision = false;

    /**
     * The feature kill-switch: 1 in "mishare_feature_disabled" turns the whole feature off, and the
     * application then disables its components. A missing value means enabled.
     */
    public static boolean isEnabled(Context context) {
        // Only a stored 1 disables the feature; 0, 2 or a missing key all count as enabled.
        boolean enabled = Settings.Global.getInt(context.getContentResolver(),
                "mishare_feature_disabled", 0) != 1;
        MiShareLogger.debug("SettingsUtils", "isEnabled: " + enabled);
        return enabled;
    }

    public static void setSwitchStatus(Context context, int status) {
        Settings.System.putInt(context.getContentResolver(), "mishare_switch_status",
                status);
    }

    public static void setInTransferring(Context context, boolean status) {
        // Failures of this write are caught and logged, unlike the other setters here.
        try {
            Settings.System.putInt(context.getContentResolver(), "mishare_in_transfering",
                    status? 1 : 0);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("SettingsUtils", "put mishare_in_transferring setting failed", e);
        }
    }

    public static void setNearShareEnabled(Context context, boolean isEnabled) {
        MiShareLogger.warn("SettingsUtils", "setNearShareEnabled: " + isEnabled);
        Settings.System.putInt(context.getContentResolver(), "mishare_near_share",
                isEnabled ? 1 : 0);
    }

    public static void markNearShareUsed(Context context) {
        Settings.System.putInt(context.getContentResolver(), "mishare_near_share_used", 1);
    }

    public static void setNearShareLastState(Context context, boolean isEnabled) {
        Settings.System.putInt(context.getContentResolver(), "near_share_last_state",
                isEnabled ? 1 : 0);
    }

    public static void setTapTipsShowed(Context context, String type) {
        MiShareLogger.info("SettingsUtils", "set tap share tips view showed, show page: " + type);
        // The key is built per page, so a type of "x" is stored under
        // "tap_share_tips_view_showed_x" and isTapTipsShowed must be given the same type.
        Settings.System.putInt(context.getContentResolver(), "tap_share_tips_view_showed_" + type, 1);
    }

    public static void withdrawCta(Context context) {
        MiShareLogger.info("SettingsUtils", "withdraw cta");
        // Storing null removes the value, so isCtaAgreed falls back to its default of 0 and
        // reports no agreement, unless its region shortcut applies.
        Settings.System.putString(context.getContentResolver(), "mishare_cta_agree", null);
    }

    public static void withdrawNearShare(Context context) {
        MiShareLogger.info("SettingsUtils", "withdraw near share");
        Settings.System.putString(context.getContentResolver(), "mishare_near_share",
                null);
    }

    public static void withdrawProvision(Context context) {
        try {
            // Asks the privacy-center provider to set its status to "false"; any error, such as a
            // missing provider, is logged and ignored.
            context.getContentResolver().call(Uri.parse("content://com.miui.permcenter.privacycenter"),
                    "setCTAStatus", "false", null);
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable("SettingsUtils", "withdrawProvisionStatus", t);
        }
    }

    public static void setCtaAgreed(Context context) {
        Settings.System.putInt(context.getContentResolver(), "mishare_cta_agree", 1);
    }

    public static void checkDeviceProvisionFromService(Context context) {
        // Goes on only when an observer is waiting, agreement is still missing and the device is
        // now provisioned.
        if (!waitingForProvision || isCtaAgreed(context) || !isDeviceProvisioned(context)) {
            return;
        }
        // The flag is cleared before the check, so repeated service calls don't run it twice.
        waitingForProvision = false;
        MiShareLogger.info("SettingsUtils", "checkDeviceProvision from service");
        checkDeviceProvision(context, true);
    }

    /**
     * Returns true only when the privacy center reports agreement; in that case agreement is
     * stored and the switch status becomes 1 if permissions are also ready. Example: with no
     * agreement, noWaiting false and an unprovisioned device, an observer is registered and false
     * is returned.
     */
    private static boolean checkDeviceProvision(Context context, boolean noWaiting) {
        if (isProvisionAgreed(context)) {
            MiShareLogger.info("SettingsUtils", "checkDeviceProvision| cta agree by provision");
            setCtaAgreed(context);
            if (PermissionHelper.requestPermissions(context)) {
                SwitchStateHelper.changeSwitchStatus(1);
            } else {
                MiShareLogger.info("SettingsUtils", "checkDeviceProvision| some permission not grant");
            }
            return true;
        }
        MiShareLogger.info("SettingsUtils", "checkDeviceProvision| provision not agree");
        // With noWaiting set, or once provisioning is done, there is nothing to wait for, so false
        // is returned without an observer.
        if (noWaiting || isDeviceProvisioned(context)) {
            return false;
        }
        MiShareLogger.info("SettingsUtils", "checkDeviceProvision| waiting for device provision end");
        waitingForProvision = true;
        // notifyForDescendants is false, so only the DEVICE_PROVISIONED key itself triggers
        // onChange, which runs on the main handler.
        context.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(Settings.Global.CONTENT_URI, Settings.Global.DEVICE_PROVISIONED), false,
                new ContentObserver(MainHandler.getMainHandler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (isDeviceProvisioned(context)) {
                            waitingForProvision = false;
                            MiShareLogger.info("SettingsUtils", "checkDeviceProvision | provision end");
                            // The observer removes itself once provisioning ends, and the re-check
                            // passes noWaiting true so it cannot register a second observer.
                            context.getContentResolver().unregisterContentObserver(this);
                            if (!isCtaAgreed(context)) {
                                checkDeviceProvision(context, true);
                            }
                        }
                    }
                });
        return false;
    }

    public static Uri getCtaAgreeUri() {
        return Settings.System.getUriFor("mishare_cta_agree");
    }

    public static int getSwitchStatus(Context context) {
        // Returns -1 when the switch status has never been written.
        return Settings.System.getInt(context.getContentResolver(), "mishare_switch_status",
                -1);
    }

    public static Uri getSwitchStatusUri() {
        return Settings.System.getUriFor("mishare_switch_status");
    }

    public static Uri getNearShareUri() {
        return Settings.System.getUriFor("mishare_near_share");
    }

    public static boolean isNearShareLastState(Context context) {
        boolean isEnabled = Settings.System.getInt(context.getContentResolver(),
                "near_share_last_state", 1) == 1;
        MiShareLogger.debug("SettingsUtils", "get near share last state: " + isEnabled);
        return isEnabled;
    }

    public static boolean isAdvertMine(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "mishare_enable_advert_mine", 0) == 1;
    }

    /**
     * The legacy visible-to-all switch that setAdvertAll writes.
     */
    public static boolean isAdvertAll(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "mishare_enabled", 0) == 1;
    }

    /**
     * True only when the key is missing, or holds -1, since -1 is the default read here. Example:
     * after setAdvertMine(false) stores 0 this returns false.
     */
    public static boolean isAdvertUnset(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "mishare_enable_advert_mine", -1) == -1;
    }

    public static boolean isAutoStartScan(Context context) {
        if (autoStartScanCache != null) {
            return autoStartScanCache;
        }
        // The value is stored in the Secure table, unlike most keys here, matching
        // setAutoStartScan.
        autoStartScanCache = (Settings.Secure.getInt(context.getContentResolver(),
                "mishare_auto_start_scan", 0) == 1);
        return autoStartScanCache;
    }

    public static boolean isCtaAgreed(Context context) {
        // With the region flag on and a UI version code of 14 or lower, agreement counts as given
        // without reading the setting.
        if (RegionFlags.enabled && MiShareUtils.getMiuiUiVersionCode() <= 14) {
            return true;
        }
        return 1 == Settings.System.getInt(context.getContentResolver(),
                "mishare_cta_agree", 0);
    }

    public static boolean isNearShareEnabled(Context context) {
        boolean isEnabled = Settings.System.getInt(context.getContentResolver(),
                "mishare_near_share", 1) == 1;
        MiShareLogger.debug("SettingsUtils", "is near share enabled: " + isEnabled);
        return isEnabled;
    }

    public static boolean isNearShareReady(Context context) {
        // Near share is ready only when it is switched on and agreement is given, using the same
        // rules as the two calls above.
        return SettingsUtils.isNearShareEnabled(context) && SettingsUtils.isCtaAgreed(context);
    }

    public static boolean isNearShareUsed(Context context) {
        boolean isUsed = Settings.System.getInt(context.getContentResolver(),
                "mishare_near_share_used", 0) == 1;
        MiShareLogger.debug("SettingsUtils", "is near share used: " + isUsed);
        return isUsed;
    }

    public static boolean isProvisionAgreed(Context context) {
        try {
            // Returns false when the provider returns no bundle, when the bundle lacks "is_agreed"
            // (getBoolean defaults to false) or when the call throws.
            BaseBundle call = context.getContentResolver().call(Uri.parse("content://com.miui.permcenter.privacycenter"),
                    "queryCTAStatus", null, null);
            if (call == null) {
                return false;
            }
            return call.getBoolean("is_agreed");
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable("SettingsUtils", "isProvisionAgree", t);
            return false;
        }
    }

    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 1;
    }

    public static boolean isSystemApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        boolean isSystemApp = false;
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            // Bit 1 of the application flags is ApplicationInfo.FLAG_SYSTEM; if the package can't
            // be found the result stays false.
            if ((info.applicationInfo.flags & 1) != 0) {
                isSystemApp = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        MiShareLogger.debug("SettingsUtils", "isSystemPartition:" + isSystemApp);
        return isSystemApp;
    }

    /**
     * Whether this app may write system settings, which enabling the share machinery needs (the
     * switch, transfer and agreement states live there, some in the secure table). Apps allowed
     * to write system settings, or granted WRITE_SECURE_SETTINGS, pass.
     */
    public static boolean hasSettingsPermission(Context context) {
        boolean canWrite = Settings.System.canWrite(context)
                || context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
        MiShareLogger.debug("SettingsUtils", "hasSettingsPermission:" + canWrite);
        return canWrite;
    }

    /**
     * The user's turbo (speed) transfer switch; on unless it was turned off.
     */
    public static boolean isTurboModeEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "mishare_turbo_mode", 1) == 1;
    }

    public static boolean isTapShareBlocked(Context context) {
        // Always returns false, whatever the context holds.
        return false;
    }

    public static boolean isTapTipsShowed(Context context, String value) {
        boolean isTipsShowed = Settings.System.getInt(context.getContentResolver(),
                "tap_share_tips_view_showed_" + value, 0) == 1;
        MiShareLogger.info("SettingsUtils", "is tap share tips view showed: " + isTipsShowed + " show page: " + value);
        return isTipsShowed;
    }

    /**
     * Returns at once if agreement is already stored; outside the region, checkDeviceProvision may
     * settle it or start waiting, and when it returns false the legacy markers below are still
     * migrated.
     */
    public static void syncLegacyAgreements(Context context) {
        if (isCtaAgreed(context)) {
            return;
        }
        if (!RegionFlags.enabled && checkDeviceProvision(context, false)) {
            return;
        }
        // Each legacy preference marker is turned into the stored agreement and then cleared, so
        // it migrates only once.
        if (MiSharePrefs.isCtaAgreed(context)) {
            setCtaAgreed(context);
            MiSharePrefs.clearCtaAgree(context);
        }
        if (MiSharePrefs.isPrivacyAgreed(context)) {
            setCtaAgreed(context);
            MiSharePrefs.clearPrivacyAgree(context);
        }
        if (RegionFlags.enabled && 1 == Settings.System.getInt(context.getContentResolver(),
                "mishare_privacy_agree", 0)) {
            setCtaAgreed(context);
            // The old key is set to -1 instead of being removed, so a later run no longer matches
            // 1 and doesn't migrate it again.
            Settings.System.putInt(context.getContentResolver(), "mishare_privacy_agree", -1);
        }
    }

    public static void setAdvertAll(Context context, boolean isOpen) {
        Settings.System.putInt(context.getContentResolver(), "mishare_enabled",
                isOpen? 1 : 0);
        MiShareLogger.debug("SettingsUtils", "setAdvertAll: " + isOpen);
    }

    public static void setAdvertMine(Context context, boolean isOpen) {
        Settings.System.putInt(context.getContentResolver(), "mishare_enable_advert_mine",
                isOpen? 1 : 0);
        MiShareLogger.debug("SettingsUtils", "setAdvertMine: "+ isOpen);
    }

    public static void setAutoStartScan(Context context, boolean isOpen) {
        // Compares the cached reference so that an unset cache is always written
        if (autoStartScanCache == Boolean.valueOf(isOpen)) {
            return;
        }
        // The cache is updated before the write, so isAutoStartScan reflects the new value from
        // now on.
        autoStartScanCache = isOpen;
        Settings.Secure.putInt(context.getContentResolver(),
                "mishare_auto_start_scan", isOpen ? 1 : 0);
    }

    /**
     * The setting the advertised service info is built from (the turbo transfer switch); observed
     * so the service info is refreshed when it changes.
     */
    public static Uri getServiceInfoSettingUri() {
        return Settings.System.getUriFor("mishare_turbo_mode");
    }

    /**
     * Publishes whether the share permissions and agreements are all in place (1) or not (0).
     */
    public static void setPermissionReady(Context context, boolean ready) {
        Settings.System.putInt(context.getContentResolver(), "mishare_permission_ready", ready ? 1 : 0);
    }
}
