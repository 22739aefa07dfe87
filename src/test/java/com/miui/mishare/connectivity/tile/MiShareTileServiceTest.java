/*
 * Robolectric tests for MiShareTileService. Each test taps the tile and reads the last
 * "change_switch_status" broadcast, then stores switch statuses through SettingsUtils and checks
 * what onStartListening shows on the tile. The @After method resets static fields on LyraManager
 * and QsTileController to null. The second test also calls it itself, after installing its fake
 * peer packages and before creating the service.
 */
package com.miui.mishare.connectivity.tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.service.quicksettings.Tile;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.lyra.LyraManager;

@RunWith(RobolectricTestRunner.class)
public class MiShareTileServiceTest {

    // Tapping the inactive tile asks for "everyone" (2); the tile shows the stored switch state.
    @Test
    public void tapOnInactiveTileBroadcastsOnAndTileShowsState() {
        Application app = RuntimeEnvironment.getApplication();
        MiShareTileService service = Robolectric.buildService(MiShareTileService.class).create().get();
        Tile tile = service.getQsTile();
        // onClick is expected to branch on the tile's current state, so the state is set by hand
        // before the tap.
        tile.setState(Tile.STATE_INACTIVE);
        service.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = null;
        // The loop keeps the last matching broadcast, so an earlier one from the same action would
        // be overridden.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.miui.mishare.action.change_switch_status".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertNotNull(sent);
        assertEquals(2, sent.getIntExtra("mishare_switch_state", -1));

        // Stored status 2 should show as STATE_ACTIVE and stored 1 as STATE_INACTIVE, each read at
        // onStartListening.
        SettingsUtils.setSwitchStatus(app, 2);
        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Share", tile.getLabel().toString());
        SettingsUtils.setSwitchStatus(app, 1);
        service.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        service.onStopListening();
    }

    /**
     * Runs after every test, and is called directly by the second test after it installs its
     * packages.
     */
    @After
    public void forgetPeers() {
        // Both answers are cached for the process; the test below installs its own peers.
        ReflectionHelpers.setStaticField(LyraManager.class, "supportsMiShare", null);
        ReflectionHelpers.setStaticField(LyraManager.class, "supportsLyraScan", null);
        ReflectionHelpers.setStaticField(QsTileController.class, "hyperSupported", null);
    }

    /**
     * Builds an installed package whose application metadata holds one key. A Boolean value goes
     * in with putBoolean; any other value is cast to String, so passing another type throws
     * ClassCastException.
     */
    private static void install(Application app, String packageName, String key, Object value) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        if (value instanceof Boolean) {
            info.applicationInfo.metaData.putBoolean(key, (Boolean) value);
        } else {
            info.applicationInfo.metaData.putString(key, (String) value);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // Rules with the continuity service and a SystemUI that takes state descriptions: tapping the
    // active tile falls back to same-account (1), not off; a stored change re-describes the tile.
    @Test
    public void activeTileTapFallsBackToSameAccountAndSettingChangeDescribesTile() {
        Application app = RuntimeEnvironment.getApplication();
        // One package carries a continuity version name and the other the SystemUI flag that
        // enables state descriptions.
        install(app, "com.xiaomi.mi_connect_service", "com.xiaomi.continuity.VERSION_NAME", "1.0");
        install(app, "com.android.systemui", "miui.systemui.support_qs_hyper_state_desc", true);
        forgetPeers();
        MiShareTileService service = Robolectric.buildService(MiShareTileService.class).create().get();
        Tile tile = service.getQsTile();
        tile.setState(Tile.STATE_ACTIVE);
        service.onClick();
        Intent sent = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.miui.mishare.action.change_switch_status".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertEquals(1, sent.getIntExtra("mishare_switch_state", -1));

        // Listening starts before the status changes, so the tile update at the idle below must
        // come from the service reacting to the stored change while it listens.
        service.onStartListening();
        SettingsUtils.setSwitchStatus(app, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // The expected text is the app's resource string formatted with 10.
        String open = String.format(app.getString(R.string.toast_or_desc_advert_all_open), 10);
        // The description is the prefix "hyperStateDesc:" followed by a JSON object whose "ext"
        // field holds the formatted text.
        assertEquals("hyperStateDesc:{\"ext\":\"" + open + "\"}", tile.getStateDescription().toString());
        service.onStopListening();
    }
}
