package com.miui.mishare.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import app.task.SwitchStateHelper;

import com.miui.mishare.Connectivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * J4: with the receive switch set to "everyone", the share service advertises over the in-app
 * radio stack (MelbeZoManager -> Connectivity -> ConnectivityService).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MiShareServiceRadioTest {

    @Test
    public void receiveSwitchOnStartsAdvertising() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a fresh process: the client singleton of an earlier test is not carried over
        ReflectionHelpers.setStaticField(Connectivity.class, "instance", null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // consent recorded as the consent screen records it
        SettingsUtils.setCtaAgreed(app);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        ConnectivityService connectivity = Robolectric.buildService(ConnectivityService.class).create().get();
        Intent bind = new Intent().setClassName("com.miui.mishare.connectivity", ConnectivityService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ConnectivityService.class), connectivity.onBind(bind));

        ServiceController<MiShareService> share = Robolectric.buildService(MiShareService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        SwitchStateHelper.broadcastSwitchState(2);
        shadowOf(Looper.getMainLooper()).idle();
        // as Android does, deliver the service's own start requests (its foreground start) to it
        Intent next;
        int startId = 2;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MiShareService.class.getName())) {
                share.withIntent(next).startCommand(0, startId++);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // ConnectivityService holds its advertising wake lock once BLE advertising is registered
        assertTrue("no advertising wake lock", wakeLock != null && wakeLock.isHeld());
        assertEquals(2, SettingsUtils.getSwitchStatus(app));
    }
}
