package com.miui.mishare.nfcshare.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Bundle;

import com.miui.mishare.connectivity.SettingsUtils;
import com.xiaomi.continuity.FakeContinuity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.xiaomi.continuity.channel", "com.xiaomi.miexpress"},
        shadows = {FakeContinuity.class, FakeContinuity.NoNativeLibrary.class})
public class NfcShareServiceTest {

    /** J15 (and the J6 send path): an NFC touch request opens a continuity channel to the touched device. */
    @Test
    public void nfcTouchTransferOpensChannelToTouchedDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtils.setCtaAgreed(app);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_SCAN", "android.permission.NEARBY_WIFI_DEVICES",
                "android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION");
        FakeContinuity.installService(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        File photo = new File(app.getExternalFilesDir(null), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        ArrayList<Uri> files = new ArrayList<>();
        files.add(Uri.fromFile(photo));
        Intent intent = new Intent("com.miui.mishare.action.NFC_TOUCH_TRANSFER")
                .putParcelableArrayListExtra("fileList", files)
                .putExtra("btMac", "AA:BB:CC:DD:EE:FF")
                .putExtra("deviceId", "did-touched")
                .putExtra("deviceType", 1)
                .putExtra("oneHopSharePackage", "com.miui.gallery");
        Robolectric.buildService(NfcShareService.class, intent).create().startCommand(0, 1);

        assertTrue("channel to the touched device: " + FakeContinuity.calls, FakeContinuity.await(() ->
                FakeContinuity.calls.stream().anyMatch(c -> c.startsWith("create did-touched miNfcShare"))));
    }
}
