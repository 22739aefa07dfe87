package com.miui.mishare.connectivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import app.lyra.LyraManager;
import app.mishare.util.MiuiOsVersion;

import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-side stand-in for the phone tap-share runs on: OS 3 on Android 16, the continuity service
 * present with its NFC feature and a device id of its own, setup done, consent given and the
 * runtime permissions granted. The continuity service's answers are the ones the app caches from
 * it (the service itself is bound on the main thread, which the test occupies).
 */
public final class TapShareDevice {
    public static final String SELF_DID = "did-50";

    private TapShareDevice() {
    }

    public static void setUp(Application app) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 36);
        ShadowSystemProperties.override("ro.mi.os.version.code", "3");
        ReflectionHelpers.setStaticField(MiuiOsVersion.class, "cachedOsVersion", 0);
        // the continuity service's answers: netbus.NFC is among its features; this phone's device id
        ReflectionHelpers.setStaticField(LyraManager.class, "supportsOneHop", Boolean.TRUE);
        ReflectionHelpers.setStaticField(MiShareUtils.class, "selfDid", SELF_DID);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        SettingsUtils.setCtaAgreed(app);
        shadowOf(app).grantPermissions("com.miui.mishare.PERMISSION.ALL",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_SCAN", "android.permission.NEARBY_WIFI_DEVICES",
                "android.permission.POST_NOTIFICATIONS");
    }

    /** Back to the SDK the sandbox runs, and no cached answers left for other tests. */
    public static void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        ReflectionHelpers.setStaticField(LyraManager.class, "supportsOneHop", null);
        ReflectionHelpers.setStaticField(MiShareUtils.class, "selfDid", null);
        ReflectionHelpers.setStaticField(MiuiOsVersion.class, "cachedOsVersion", 0);
        ReflectionHelpers.setStaticField(OneHopInteraction.class, "instance", null);
    }
}
