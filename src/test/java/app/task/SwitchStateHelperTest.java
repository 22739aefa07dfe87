package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.miui.mishare.connectivity.SettingsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.lyra.LyraManager;

/** The stored-switch rules: what each receive mode writes, and whom it tells. */
@RunWith(RobolectricTestRunner.class)
public class SwitchStateHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetContinuitySupport() {
        // LyraManager caches the answer for the process; each test here installs its own peers.
        ReflectionHelpers.setStaticField(LyraManager.class, "supportsMiShare", null);
        ReflectionHelpers.setStaticField(LyraManager.class, "supportsLyraScan", null);
    }

    private Intent lastContinuityBroadcast() {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.xiaomi.continuity.ENABLE_STATIC_MICONNECT_CHANGED".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    // Without the continuity service: "off" while never set keeps it unset (so legacy migration can
    // still run), "everyone" sets advert-all, same-account clears it; migration maps legacy
    // "advertise to mine" to same-account once permissions and consent are there.
    @Test
    public void storedStatusRulesWithoutContinuityService() {
        forgetContinuitySupport();
        SwitchStateHelper.changeSwitchStatus(0);
        assertEquals(-1, SettingsUtils.getSwitchStatus(app));

        Settings.System.putInt(app.getContentResolver(), "mishare_enable_advert_mine", 1);
        SwitchStateHelper.migrateSwitchStatus();
        assertEquals("no permissions or consent yet", -1, SettingsUtils.getSwitchStatus(app));
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_SCAN",
                "android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS");
        SettingsUtils.setCtaAgreed(app);
        SwitchStateHelper.migrateSwitchStatus();
        assertEquals(1, SettingsUtils.getSwitchStatus(app));

        SwitchStateHelper.changeSwitchStatus(2);
        assertTrue(SwitchStateHelper.isSwitchAllOpen());
        assertTrue(SettingsUtils.isAdvertAll(app));
        SwitchStateHelper.changeSwitchStatus(1);
        assertFalse(SettingsUtils.isAdvertAll(app));
        assertFalse(SwitchStateHelper.isSameAccountOpen());
        SwitchStateHelper.changeSwitchStatus(0);
        assertEquals(0, SettingsUtils.getSwitchStatus(app));
        assertNull(lastContinuityBroadcast());
    }

    // With the continuity service: same-account turns "advertise to mine" on and tells the service
    // (state 1, only its package, its permission); off tells it 0.
    @Test
    public void continuityServiceIsToldOfSameAccountMode() {
        PackageInfo peer = new PackageInfo();
        peer.packageName = "com.xiaomi.mi_connect_service";
        peer.applicationInfo = new ApplicationInfo();
        peer.applicationInfo.packageName = peer.packageName;
        peer.applicationInfo.metaData = new Bundle();
        peer.applicationInfo.metaData.putString("com.xiaomi.continuity.VERSION_NAME", "1.0");
        shadowOf(app.getPackageManager()).installPackage(peer);
        forgetContinuitySupport();
        assertTrue(LyraManager.isSupportMiShare());

        SwitchStateHelper.changeSwitchStatus(1);
        assertTrue(SwitchStateHelper.isSameAccountStatus());
        assertTrue(SettingsUtils.isAdvertMine(app));
        Intent told = lastContinuityBroadcast();
        assertEquals("com.xiaomi.mi_connect_service", told.getPackage());
        assertEquals(1, told.getIntExtra("state", -1));
        SwitchStateHelper.changeSwitchStatus(0);
        assertFalse(SettingsUtils.isAdvertMine(app));
        assertEquals(0, lastContinuityBroadcast().getIntExtra("state", -1));
    }
}
