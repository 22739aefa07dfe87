/*
 * Answers status checks: how busy the app is, whether a pending confirmation comes from an
 * accepted platform, whether mirroring holds P2P exclusively, and whether the device is compatible
 * for screening. Each check logs its result under one tag before returning it.
 */
package com.miui.mishare.connectivity;

import android.text.TextUtils;

import com.miui.mishare.MiShareApplication;
import com.xiaomi.continuity.channel.ConfirmInfoV2;

import app.util2.MiShareLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import constants.AppConstants;

import app.status.GlobalStatusManager;

import mirror.policy.MirrorPolicy;

public abstract class Diagnostics {
    private static String logTag = "MiShareDiagnostics";

    public static int checkAppBusy() {
        // Levels rise with activity: 0 when neither holds, 1 when only foreground, and 2 when
        // connected, even if also foreground.
        int busyLevel = 0;
        if (GlobalStatusManager.getInstance().isConnected()) {
            busyLevel = 2;
        } else if (GlobalStatusManager.getInstance().isForeground()) {
            busyLevel = 1;
        }
        MiShareLogger.info(logTag, "checkAppBusy(), ret=" + busyLevel);
        return busyLevel;
    }

    public static boolean checkConfirmValid(ConfirmInfoV2 pending) {
        String appPackage = pending.getAppPackage();
        int platformType = pending.getDevicePlatformType();
        // The Android package constant is accepted only together with platform type 1. Type 2 is
        // accepted whatever the package. Type 5 needs a package starting with the hyperConnect
        // prefix. A null package fails the first test through equals on the constant and the third
        // through isEmpty.
        boolean isAndroid = AppConstants.ANDROID_APP_PACKAGE.equals(appPackage) && platformType == 1;
        boolean isWindows = platformType == 2;
        boolean isApple = !TextUtils.isEmpty(appPackage) && appPackage.startsWith("com.xiaomi.hyperConnect") && platformType == 5;
        MiShareLogger.info(logTag, "checkConfirmValid(), android=" + isAndroid + ", windows=" + isWindows + ", apple=" + isApple);
        // Equivalent to isAndroid || isWindows || isApple.
        if (!isAndroid) {
            return isWindows || isApple;
        }
        return true;
    }

    /**
     * Blocks the calling thread for up to 5 seconds while it waits for the mirror policy callback.
     */
    public static boolean checkP2pExclusivelyUsedByMirror(String mirrorPeerDeviceId) {
        CompletableFuture future = new CompletableFuture();
        // onBusy completes with true; onLyraUse and onUnavailable complete with false.
        MirrorPolicy.checkLyraConnection(MiShareApplication.getInstance(), mirrorPeerDeviceId, new MirrorPolicy.Callback2() {
            @Override
            public void onBusy() {
                future.complete(Boolean.TRUE);
            }

            @Override
            public void onLyraUse() {
                future.complete(Boolean.FALSE);
            }

            @Override
            public void onUnavailable() {
                future.complete(Boolean.FALSE);
            }
        });
        // A timeout, interruption or any other failure leaves busy false, so a missing answer
        // counts as not exclusively used.
        boolean busy = false;
        try {
            busy = ((Boolean) future.get(5L, TimeUnit.SECONDS)).booleanValue();
        } catch (Throwable t) {
            MiShareLogger.error(logTag, "checkP2pExclusivelyUsedByMirror(), e=" + t);
        }
        MiShareLogger.info(logTag, "checkP2pExclusivelyUsedByMirror(), ret=" + busy);
        return busy;
    }

    public static boolean checkScreening() {
        boolean compatible = GlobalStatusManager.isCompatibleDevice();
        MiShareLogger.info(logTag, "checkScreening(), ret=" + compatible);
        return compatible;
    }
}
