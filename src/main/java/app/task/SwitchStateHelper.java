/*
 * Static helpers over the stored switch status in SettingsUtils: -1 unset, 0 off, 1 on, 2 all on.
 * The query methods compare that value. changeSwitchStatus writes it, mirrors it into the
 * advert-all and advert-mine settings, and broadcasts through LyraManager when it supports
 * MiShare. resetSwitchStatusAll and migrateSwitchStatus derive a status and route it through
 * changeSwitchStatus. requestCta opens the consent page, and broadcastSwitchState sends the status
 * inside the app's own package.
 */
package app.task;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.activity.MiSharePermissionActivity;
import com.miui.mishare.connectivity.SettingsUtils;

import app.lyra.LyraManager;

import app.util2.MiShareLogger;

import mishare.transfer2.PermissionHelper;

public abstract class SwitchStateHelper {
    private static final String TAG = "MiShareSwitchHelper";
    private static final int SWITCH_MISHARE_UNSET = -1;
    private static final int SWITCH_MISHARE_OFF = 0;
    private static final int SWITCH_MISHARE_ON = 1;
    private static final int SWITCH_MISHARE_ALL_ON = 2;
    /**
     * Read once, when the class is initialized, from MiShareApplication.getInstance().
     */
    private static final Context appContext = MiShareApplication.getInstance();

    public static boolean isSameAccountOpen() {
        int switchStatus = SettingsUtils.getSwitchStatus(appContext);
        MiShareLogger.debug(TAG, "isSameAccountOpen mishareStatus" + switchStatus);
        // Accepts 1 and 2, whereas isSameAccountStatus accepts only 1. For example, status 2 gives
        // true here and false there.
        return LyraManager.isSupportMiShare() && switchStatus >= SWITCH_MISHARE_ON;
    }

    public static boolean isSameAccountStatus() {
        int switchStatus = SettingsUtils.getSwitchStatus(appContext);
        MiShareLogger.debug(TAG, "isSameAccountStatus mishareStatus" + switchStatus);
        return LyraManager.isSupportMiShare() && switchStatus == SWITCH_MISHARE_ON;
    }


    /**
     * 获取 mishare 开关的状态
     * @return true 开启
     */
    public static boolean isSwitchAllOpen() {
        int switchAll = SettingsUtils.getSwitchStatus(appContext);
        MiShareLogger.debug(TAG, "isSwitchAllOpen mishareStatus" + switchAll);
        return switchAll == SWITCH_MISHARE_ALL_ON;
    }

    public static boolean isSwitchStatusUnset() {
        int switchStatus = SettingsUtils.getSwitchStatus(appContext);
        MiShareLogger.debug(TAG, "isSwitchStatusUnset mishareStatus" + switchStatus);
        return switchStatus == SWITCH_MISHARE_UNSET;
    }

    private static void applyMiShareSwitch(boolean enabled) {
        SettingsUtils.setAdvertAll(appContext, enabled);
    }

    private static void applySwitchIfCapable(boolean enabled) {
        if (LyraManager.isSupportMiShare()) {
            SettingsUtils.setAdvertMine(appContext, enabled);
            LyraManager.broadcastSwitchStatus(appContext, enabled);
        }
    }

    public static void changeSwitchStatus(int switchStatus) {
        // Turning off is skipped while the status is unset, so it stays -1 and migrateSwitchStatus
        // can still run later.
        if (switchStatus == SWITCH_MISHARE_OFF && SettingsUtils.getSwitchStatus(appContext) == SWITCH_MISHARE_UNSET) {
            MiShareLogger.debug(TAG, "changeSwitchStatus switch to off is not necessary key unset");
            return;
        }
        MiShareLogger.debug(TAG, "changeSwitchStatus status: " + switchStatus);
        SettingsUtils.setSwitchStatus(appContext, switchStatus);
        // Resulting settings: 0 sets mine false and all false, 1 sets mine true and all false, 2
        // sets all true and mine true. Any other value is still stored, but sets mine false and
        // all false. Mine and the Lyra broadcast are written only when LyraManager supports
        // MiShare.
        switch (switchStatus) {
            case SWITCH_MISHARE_OFF:
                applySwitchIfCapable(false);
                break;
            case SWITCH_MISHARE_ON:
                applySwitchIfCapable(true);
                break;
            case SWITCH_MISHARE_ALL_ON:
                applyMiShareSwitch(true);
                applySwitchIfCapable(true);
                // Returning here skips the trailing applyMiShareSwitch(false), which every other
                // status reaches.
                return;
            default:
                applySwitchIfCapable(false);
                break;
        }
        applyMiShareSwitch(false);

    }

    public static void resetSwitchStatusAll() {
        MiShareLogger.debug(TAG, "resetSwitchStatusAll isSameAccountOpen: " + isSwitchAllOpen());
        // Only 1 or 0 can result here, so a previous all-on (2) drops to 1 when the same-account
        // check and permissions pass.
        if (isSameAccountOpen() && PermissionHelper.checkPermissions(MiShareApplication.getInstance(), true, false)) {
            changeSwitchStatus(SWITCH_MISHARE_ON);
        } else {
            changeSwitchStatus(SWITCH_MISHARE_OFF);
        }
    }

    public static void migrateSwitchStatus() {
        // Migration runs only from an unset status, when the advert settings are set and
        // requestPermissions returns true. Either advert flag then maps to 1, and neither maps to
        // 0.
        if (isSwitchStatusUnset() && !SettingsUtils.isAdvertUnset(appContext)
                && PermissionHelper.requestPermissions(appContext)) {
            MiShareLogger.debug(TAG, "migrateSwitchStatus");
            if (SettingsUtils.isAdvertAll(appContext) || SettingsUtils.isAdvertMine(appContext)) {
                changeSwitchStatus(SWITCH_MISHARE_ON);
            } else {
                changeSwitchStatus(SWITCH_MISHARE_OFF);
            }
        }
    }

    /**
     * Opens the consent (CTA) page when the policy is not agreed yet. source names the switch
     * that needs it (1 the near share switch, 2 the all-devices switch); the page echoes
     * switch_all back on grant for the all-devices switch only.
     */
    public static void requestCta(int source) {
        MiShareLogger.debug(TAG, "requestCta source: " + source);
        if (SettingsUtils.isCtaAgreed(appContext)) {
            return;
        }
        Intent intent = new Intent(appContext, MiSharePermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("perms", new ArrayList<String>());
        intent.putExtra("policy", false);
        intent.putExtra("is_from_task", false);
        intent.putExtra("switch_all", source == SWITCH_MISHARE_ALL_ON);
        appContext.startActivity(intent);
    }

    public static void broadcastSwitchState(int status) {
        MiShareLogger.debug(TAG, "broadcastSwitchStateChange status: " + status);
        Intent intent = new Intent("com.miui.mishare.action.change_switch_status");
        intent.putExtra("mishare_switch_state", status);
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

}
