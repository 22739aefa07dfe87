/*
 * Robolectric tests of process-wide behaviour: a global kill-switch setting that is read when the
 * application is created, an idle check that ends the process only when no registered share module
 * reports itself busy, and a local restart request that resets the receive mode. Each test first
 * writes the stored settings it depends on. It then drives the code through an application start,
 * a scheduled check or a broadcast, and runs the main looper so posted work has happened before
 * the assertions. The idle-check test undoes its singleton registration and the record of killed
 * processes, so later tests do not see them.
 */
package com.miui.mishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.mishare.activity.MiShareSettingsActivity;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.ShareDisableManager;
import com.miui.mishare.connectivity.refactor.lyra.LyraShareListenerService;
import com.miui.mishare.connectivity.tile.MiShareTileService;
import com.miui.mishare.nfcshare.service.NfcShareService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MiShareApplicationTest {

    /** With the kill switch set, a starting process turns the feature's components off. */
    @Test
    public void killSwitchDisablesComponentsAtStart() {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is written before a new application object runs onCreate, because the
        // components are turned off during that start. Writing it afterwards would leave them in
        // the state the manifest declares.
        Settings.Global.putInt(app.getContentResolver(), "mishare_feature_disabled", 1);

        // A second MiShareApplication is built by hand and attached to the test application's base
        // context so that its onCreate runs again, now with the flag set. The instance Robolectric
        // created had already started before the flag existed.
        MiShareApplication restarted = new MiShareApplication();
        shadowOf(restarted).callAttach(app.getBaseContext());
        restarted.onCreate();

        PackageManager pm = app.getPackageManager();
        // Each of the five listed components must read DISABLED. The class name is the assertion
        // message, so a failure names the component that stayed on.
        for (Class<?> cls : new Class<?>[] {MiShareSettingsActivity.class, MiShareService.class,
                MiShareTileService.class, LyraShareListenerService.class, NfcShareService.class}) {
            assertEquals(cls.getName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, cls)));
        }
    }

    /** Rule: the idle check ends the process only when no module is busy. */
    @Test
    public void idleCheckExitsOnlyWhenNoModuleIsBusy() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsUtils.setSwitchStatus(app, 0);
        // The app holds its own permission; share clients left from earlier starts call in with it.
        shadowOf(app).grantPermissions("com.miui.mishare.PERMISSION.ALL");
        // A one-element array lets the lambda read a value the test flips later, since a lambda
        // can only capture effectively final locals.
        boolean[] busy = {true};
        ShareDisableManager.ShareModule module = () -> busy[0];
        ShareDisableManager.getInstance().addModule(module);
        try {
            ShareDisableManager.getInstance().checkShouldDisable();
            // idleFor advances the main looper's clock by fifteen seconds and runs any delayed
            // work the check posted in that window. While the module is busy, no kill may be
            // recorded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));

            busy[0] = false;
            // The same check after the module reports itself not busy must now end the process.
            ShareDisableManager.getInstance().checkShouldDisable();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // The module is removed and the kill record cleared even when an assertion fails,
            // because the manager is a singleton and ShadowProcess keeps its record statically.
            ShareDisableManager.getInstance().removeModule(module);
            ShadowProcess.clearKilledProcesses();
        }
    }

    /** When the radio stack asks for a restart (a local broadcast), "everyone" visibility is turned off. */
    @Test
    public void restartRequestTurnsEveryoneVisibilityOff() {
        Application app = RuntimeEnvironment.getApplication();
        // Consent and mode 2 (everyone) are stored before the service starts, so the restart
        // request has a non-zero mode to reset to 0.
        SettingsUtils.setCtaAgreed(app);
        SettingsUtils.setSwitchStatus(app, 2);
        // The service is created so that its onCreate has run before the restart broadcast is
        // sent.
        Robolectric.buildService(MiShareService.class).create();

        // As the connectivity service sends it after the advertiser failed.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(app, MiShareService.class).setAction("com.miui.mishare.action.RESTART_MISHARE"));
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the stored mode is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, SettingsUtils.getSwitchStatus(app));
    }
}
