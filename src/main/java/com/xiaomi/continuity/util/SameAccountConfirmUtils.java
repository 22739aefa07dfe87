/*
 * Decides whether a peer's ConfirmInfo is accepted, either by comparing its signature, package and
 * platform type with the local app, or by matching it against a map of confirmed packages. Both
 * public checks first require the trust level that isSameAccountWithSelf accepts, so any other
 * level is rejected.
 */
package com.xiaomi.continuity.util;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.netbus.appinfo.PackageUtil;

import java.util.Map;

public class SameAccountConfirmUtils {
    public static boolean isConfirmForAndroidSameApp(Context context, ConfirmInfo confirmInfo) {
        // && short-circuits, so the signature lookup through PackageUtil runs only after the trust
        // level matches.
        return isSameAccountWithSelf(confirmInfo)
                && isSameSignatureWithSelf(context, confirmInfo)
                && isSamePackageWithSelf(context, confirmInfo)
                && isSamePlatformWithSelf(confirmInfo);
    }

    public static boolean isConfirmForApp(ConfirmInfo confirmInfo, Map<String,String> confirmedMap) {
        // An empty map confirms nothing, even for a same-account peer.
        if (confirmedMap.size() == 0) {
            return false;
        }
        if (!isSameAccountWithSelf(confirmInfo)) {
            return false;
        }

        for (Map.Entry<String,String> entry : confirmedMap.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equals(confirmInfo.getAppPackage())) {
                // A null signature in the map accepts the package with any signature. Otherwise
                // the signature must match exactly: {"a.b": null} confirms a.b whatever its
                // signature, while {"a.b": "x"} needs signature "x".
                if (entry.getValue() == null || entry.getValue().equals(confirmInfo.getAppSignature())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSameAccountWithSelf(ConfirmInfo confirmInfo) {
        return confirmInfo.getTrustLevel() == 16;
    }

    private static boolean isSamePackageWithSelf(Context context, ConfirmInfo confirmInfo) {
        String selfPkg = context.getPackageName();
        if (TextUtils.isEmpty(selfPkg)) return false;
        // The comparison calls equals on the peer's package, so a null package from ConfirmInfo
        // throws NullPointerException.
        return confirmInfo.getAppPackage().equals(context.getPackageName());
    }

    private static boolean isSamePlatformWithSelf(ConfirmInfo confirmInfo) {
        return confirmInfo.getDevicePlatformType() == 1;
    }

    private static boolean isSameSignatureWithSelf(Context context, ConfirmInfo confirmInfo) {
        String selfPkg = context.getPackageName();
        if (TextUtils.isEmpty(selfPkg)) return false;
        String selfSignature = PackageUtil.getSignature(context, selfPkg);
        return confirmInfo.getAppSignature().equals(selfSignature);
    }
}
