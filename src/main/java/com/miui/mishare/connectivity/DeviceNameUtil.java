/*
 * Picks a display name for this device by falling back through three sources: the system
 * device-name properties, the Xiaomi account's user name, then the device name in system settings.
 * The first non-empty result wins.
 */
package com.miui.mishare.connectivity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.SystemSettings;
import android.text.TextUtils;

import app.util2.MiShareLogger;

import miui.accounts.ExtraAccountManager;

import miuix.core.util.SystemProperties;

public abstract class DeviceNameUtil {
    /**
     * Returns "" when the account service or the Xiaomi account is absent. getUserData may still
     * yield null, which getDeviceName treats the same as empty.
     */
    private static String getXiaomiAccountName(Context context) {
        AccountManager accountMgr = (AccountManager) context.getApplicationContext().getSystemService("account");
        Account curAccount = ExtraAccountManager.getXiaomiAccount(context.getApplicationContext());
        String name = "";
        if (accountMgr != null && curAccount != null) {
            name = accountMgr.getUserData(curAccount, "acc_user_name");
        }
        return name;
    }

    public static String getDeviceName(Context context) {
        String deviceName = getSystemDeviceName();
        if (!TextUtils.isEmpty(deviceName)) {
            return deviceName;
        }
        String accName = getXiaomiAccountName(context);
        if (!TextUtils.isEmpty(accName)) {
            return accName;
        }
        return SystemSettings.System.getDeviceName(context);
    }

    public static String getSystemDeviceName() {
        // The private property takes priority. When it is empty, the other property is returned as
        // is, possibly empty, and getDeviceName then falls through to the account name.
        String name = SystemProperties.get("persist.private.device_name", null);
        if (!TextUtils.isEmpty(name)) {
            MiShareLogger.debug("MiShareDeviceNameUtil", "read from persist.private.device_name");
            return name;
        }
        return SystemProperties.get("persist.sys.device_name");
    }
}
