package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import app.task.SwitchStateHelper;

import com.miui.mishare.activity.MiSharePermissionActivity;

@RunWith(RobolectricTestRunner.class)
public class MiShareServiceSwitchTest {

    /** Permissions, consent and Wi-Fi present; the settings broadcast asks for "everyone" and the
     * service's own foreground start is delivered as Android would. */
    private static ServiceController<MiShareService> everyoneOn(Application app) {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_SCAN",
                "android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS");
        SettingsUtils.setCtaAgreed(app);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ServiceController<MiShareService> controller = Robolectric.buildService(MiShareService.class).create();

        SwitchStateHelper.broadcastSwitchState(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Taken one by one: the continuity connector binds from its own thread meanwhile, and
        // iterating the shadow's list then throws.
        Intent foreground = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.miui.mishare.action.START_MISHARE_FOREGROUND".equals(started.getAction())) {
                foreground = started;
            }
        }
        assertEquals(MiShareService.class.getName(), foreground.getComponent().getClassName());
        controller.withIntent(foreground).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, SettingsUtils.getSwitchStatus(app));
        return controller;
    }

    // "Everyone" asked for by the settings broadcast is prepared and
    // stored, a rename restarts its advertising, and it falls back to same-account after ten minutes.
    @Test
    public void everyoneModeStartsRestartsOnRenameAndAutoClosesAfterTenMinutes() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MiShareService> controller = everyoneOn(app);
        assertTrue(SettingsUtils.isAdvertAll(app));

        // A renamed device restarts the other-account advertising (no radio here: seen in the log).
        ShadowLog.clear();
        app.sendBroadcast(new Intent("com.miui.action.edit_device_name"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> advertising = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MiShare:MelbeZo")) {
            if (item.msg.endsWith("DifferentAccountAdvertising")) {
                advertising.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("stopDifferentAccountAdvertising", "startDifferentAccountAdvertising"), advertising);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(1, SettingsUtils.getSwitchStatus(app));
        controller.destroy();
    }

    // Rule: while a transfer is connected the ten-minute close waits, and happens when it ends.
    @Test
    public void everyoneModeClosesOnlyAfterTheRunningTransfer() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MiShareService> controller = everyoneOn(app);
        controller.get().setAdvertMode(true, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(2, SettingsUtils.getSwitchStatus(app));
        controller.get().setAdvertMode(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SettingsUtils.getSwitchStatus(app));
        controller.destroy();
    }

    // A grant from the permission page (not for "everyone") turns on same-account mode.
    @Test
    public void grantFromPermissionPageTurnsOnSameAccount() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtils.setCtaAgreed(app);
        ServiceController<MiShareService> controller = Robolectric.buildService(MiShareService.class).create();
        assertEquals(-1, SettingsUtils.getSwitchStatus(app));
        String perm = "android.permission.POST_NOTIFICATIONS";
        ArrayList<String> perms = new ArrayList<>(Arrays.asList(perm));
        Activity page = Robolectric.buildActivity(MiSharePermissionActivity.class,
                new Intent(app, MiSharePermissionActivity.class)
                        .putStringArrayListExtra("perms", perms).putExtra("policy", true)).setup().get();
        page.onRequestPermissionsResult(100, new String[] {perm}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SettingsUtils.getSwitchStatus(app));
        assertFalse(SettingsUtils.isAdvertAll(app));
        controller.destroy();
    }
}
