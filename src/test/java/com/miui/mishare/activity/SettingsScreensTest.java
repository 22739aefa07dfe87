/*
 * Robolectric tests that drive the settings screens the way a user does. Activities are started
 * and made visible, rows are found by their visible title and clicked, and the effects are read
 * back from stored settings, recorded broadcasts and recorded activity starts. The helpers walk
 * the view tree for text and climb from a title to the row whose parent is the RecyclerView. They
 * also reach into the popup list that Robolectric keeps without views, and read starts recorded by
 * the instrumentation that SwitchStateHelper holds on to. One test binds real services with the
 * continuity fakes installed, and an @After clears the property that enables this after each test.
 */
package com.miui.mishare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;
import com.xiaomi.continuity.FakeContinuity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import app.util2.PrivacyUrlUtil;

/** The settings screens (receive mode, device name, tap share, privacy, consent, supported devices). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The application for this test. Its shadow records the broadcasts, granted permissions and
     * starts that the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs everything queued on the main looper, so posted UI and receiver work has happened
     * before an assertion reads its result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity to resumed and visible makes its window visible; the looper is
        // then idled so work posted during start-up has run.
        T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** Collects the TextViews showing exactly this text. */
    private static void find(View view, String text, List<TextView> out) {
        // contentEquals compares characters, so text held as a span or another CharSequence type
        // still matches the plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            out.add((TextView) view);
        }
        // The search recurses depth first, so matches are collected in tree order and text()
        // returns the first one found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, out);
            }
        }
    }

    private static TextView text(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        // Returns null when no view shows the text, which lets a test assert that a row is absent.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the settings row whose title shows this text, as a finger on the list would. */
    private static void tapRow(Activity activity, String title) {
        List<TextView> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), title, found);
        TextView titleView = null;
        for (TextView view : found) {
            // Only a view whose id is android.R.id.title counts, so a summary with the same words
            // is not clicked. When several titles match, the last one in tree order wins.
            if (view.getId() == android.R.id.title) {
                titleView = view;
            }
        }
        assertNotNull("no row titled " + title, titleView);
        View row = titleView;
        // The loop climbs parents until the next parent is the RecyclerView, so the click goes to
        // the row item the list created, not to the bare title.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // performClick returns true only when a click listener ran, so a row that ignores taps
        // fails here instead of silently doing nothing.
        assertTrue(row.performClick());
        idle();
    }

    /**
     * The next activity started through SwitchStateHelper. It keeps the process's Application in a
     * static (one per process on a phone); Robolectric makes one per test, so its starts are recorded
     * by the instrumentation of the test that first loaded it.
     */
    private static Intent nextStartedBySwitchHelper() {
        // The static appContext field is read reflectively. Its base context's main thread leads
        // to the instrumentation that recorded this start.
        android.content.ContextWrapper kept = ReflectionHelpers.getStaticField(
                app.task.SwitchStateHelper.class, "appContext");
        Object thread = ReflectionHelpers.getField(kept.getBaseContext(), "mMainThread");
        android.app.Instrumentation instrumentation = ReflectionHelpers.callInstanceMethod(thread, "getInstrumentation");
        // getNextStartedActivity is invoked on that instrumentation's shadow and consumes the
        // start it returns, so a second call yields the following one.
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), "getNextStartedActivity");
    }

    /** Taps the receive-mode row, then this entry in the list it opens (Robolectric shows it without views). */
    private static void pickReceiveMode(Activity activity, String entry) {
        tapRow(activity, "Who can find this device");
        // The popup is taken from the application's shadow. Its adapter and item-click listener
        // are private fields, so they are read by reflection.
        ListPopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListAdapter entries = ReflectionHelpers.getField(list, "mAdapter");
        AdapterView.OnItemClickListener tap = ReflectionHelpers.getField(list, "mItemClickListener");
        for (int i = 0; i < entries.getCount(); i++) {
            // Every entry whose text equals the wanted label gets the listener called, with its
            // index as both position and id and with null parent and view. The listener must
            // therefore work from the position alone.
            if (entry.contentEquals((CharSequence) entries.getItem(i))) {
                tap.onItemClick(null, null, i, i);
            }
        }
        idle();
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Broadcasts are scanned in send order and the last match is returned, so earlier sends of
        // the same action do not decide a check. The result is null when none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    // Ticking the receive switch on the settings screen asks the share service for mode 2 (everyone).
    @Test
    public void receiveSwitchBroadcastsEveryoneMode() {
        Activity activity = start(MiShareSettingsActivity.class,
                new Intent(app, MiShareSettingsActivity.class));
        // Tapping the "Share" row on a fresh screen must request mode 2. The request must be
        // addressed to this package, so only this app's receivers get it.
        tapRow(activity, "Share");
        Intent sent = lastBroadcast("com.miui.mishare.action.change_switch_status");
        assertNotNull(sent);
        assertEquals(2, sent.getIntExtra("mishare_switch_state", -1));
        assertEquals(app.getPackageName(), sent.getPackage());
    }

    // In a fresh process, from the launcher: the receive mode picked on the screen reaches the
    // share service, which Android creates for the screen's bind; stored status and advertising follow.
    @Test
    @Config(instrumentedPackages = {"com.xiaomi.continuity.channel", "com.xiaomi.miexpress"},
            shadows = {FakeContinuity.class, FakeContinuity.NoNativeLibrary.class})
    public void receiveModeReachesShareServiceCreatedForTheScreen() {
        // The Bluetooth, nearby Wi-Fi and notification runtime permissions are granted before the
        // screen starts, along with consent.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_SCAN",
                "android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS");
        SettingsUtils.setCtaAgreed(app);
        FakeContinuity.installService(app);
        // Android's part: a bind with BIND_AUTO_CREATE creates the service and hands on its binder.
        System.setProperty("robolectric.bindRealServices", "true");
        // The launcher intent for this package is used, as an open from the home screen would be,
        // and it starts MiShareSettingsActivity.
        Activity activity = start(MiShareSettingsActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Picking same-account must store mode 1, broadcast continuity state 1 and set the
        // advertising flag. Picking close then stores 0, broadcasts 0 and clears the flag, all
        // through the bound service.
        pickReceiveMode(activity, app.getString(R.string.switch_mode_sameaccount));
        assertEquals(1, SettingsUtils.getSwitchStatus(app));
        assertEquals(1, lastBroadcast("com.xiaomi.continuity.ENABLE_STATIC_MICONNECT_CHANGED").getIntExtra("state", -1));
        assertTrue(SettingsUtils.isAdvertMine(app));
        pickReceiveMode(activity, app.getString(R.string.switch_mode_close_os3));
        assertEquals(0, SettingsUtils.getSwitchStatus(app));
        assertEquals(0, lastBroadcast("com.xiaomi.continuity.ENABLE_STATIC_MICONNECT_CHANGED").getIntExtra("state", -1));
        assertFalse(SettingsUtils.isAdvertMine(app));
    }

    @After
    public void createNoMoreBoundServices() {
        // Runs after every test, so a test that binds real services does not make later tests bind
        // them too.
        System.clearProperty("robolectric.bindRealServices");
    }

    // The device name row opens the system's device-name editor (no package: it is not ours).
    @Test
    public void deviceNameRowOpensSystemEditor() {
        Activity activity = start(MiShareSettingsActivity.class,
                new Intent(app, MiShareSettingsActivity.class));
        tapRow(activity, "Device name");
        // The start is read from the activity's shadow because the screen starts the editor
        // itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.DEVICE_NAME_EDIT", started.getAction());
        // The intent carries no package, so whichever system app handles the action receives it.
        assertNull(started.getPackage());
    }

    // The supported-devices page shows its explanatory texts.
    @Test
    public void supportDevicesPageShowsItsText() {
        Activity activity = start(MiShareSupportDevicesActivity.class,
                new Intent(app, MiShareSupportDevicesActivity.class));
        assertNotNull(text(activity, app.getString(R.string.mishare_support_device_summary)));
        // The format string takes the number 10, and the page must show exactly that formatted
        // text.
        assertNotNull(text(activity, String.format(
                app.getString(R.string.transfer_to_different_account_summary), 10)));
        assertNotNull(text(activity, app.getString(R.string.transfer_to_pc_summary_new_plus)));
    }

    // The privacy page opens the policy in a browser and offers the withdraw dialog once consent exists.
    @Test
    public void privacyPageOpensPolicyAndWithdrawsConsent() {
        SettingsUtils.setCtaAgreed(app);
        // Consent and mode 1 are stored first, so the withdraw row exists and withdrawing has a
        // state to reset.
        SettingsUtils.setSwitchStatus(app, 1);
        Activity activity = start(MiSharePrivacySettingActivity.class,
                new Intent(app, MiSharePrivacySettingActivity.class));
        tapRow(activity, "Privacy policy");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The data must equal the URL that PrivacyUrlUtil builds.
        assertEquals(Uri.parse(PrivacyUrlUtil.getPrivacyUrl()), started.getData());

        tapRow(activity, app.getString(R.string.withdraw_consent_title));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.button3 is the dialog's neutral button, which serves as the withdraw button
        // here.
        View withdraw = dialog.findViewById(android.R.id.button3);
        // The button starts disabled and must be enabled within 11 seconds of looper time. Its
        // text is the failure message, so a countdown shown on it appears in the report.
        assertFalse(withdraw.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertTrue(((TextView) withdraw).getText().toString(), withdraw.isEnabled());
        withdraw.performClick();
        idle();
        // Withdrawing clears consent and stores switch status -1, which is distinct from the off
        // mode 0.
        assertFalse(SettingsUtils.isCtaAgreed(app));
        assertEquals(-1, SettingsUtils.getSwitchStatus(app));
    }

    // The tap-share switch writes the one-hop setting; the NFC receiver turns it off with NFC and back on.
    @Test
    public void tapShareSwitchFollowsUserAndNfc() {
        // NFC hardware, the NFC system feature and an enabled adapter are all set, so the screen
        // offers tap share.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        SettingsUtils.setCtaAgreed(app);
        Activity activity = start(MiShareNearShareActivity.class,
                new Intent(app, MiShareNearShareActivity.class));
        // With consent and NFC on, tap share starts enabled, and each tap on the row flips the
        // stored setting.
        assertTrue(SettingsUtils.isNearShareEnabled(app));
        tapRow(activity, "Tap to share");
        assertFalse(SettingsUtils.isNearShareEnabled(app));
        tapRow(activity, "Tap to share");
        assertTrue(SettingsUtils.isNearShareEnabled(app));

        // NFC going off must turn tap share off while recording that it was on. STATE_ON then
        // restores it from that record.
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF));
        idle();
        assertFalse(SettingsUtils.isNearShareEnabled(app));
        assertTrue(SettingsUtils.isNearShareLastState(app));
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        idle();
        assertTrue(SettingsUtils.isNearShareEnabled(app));
    }

    // Consent from the security centre, then a granted runtime permission, are announced to the app.
    @Test
    public void consentThenPermissionAreBroadcast() {
        // The security centre's declare activity is registered with its action and DEFAULT
        // category, which an implicit activity start needs in order to resolve.
        ComponentName securityCenter = new ComponentName("com.miui.securitycenter", "com.miui.securitycenter.Declare");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(securityCenter);
        IntentFilter filter = new IntentFilter("miui.intent.action.SYSTEM_PERMISSION_DECLARE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(securityCenter, filter);
        ArrayList<String> perms = new ArrayList<>();
        perms.add("android.permission.POST_NOTIFICATIONS");
        Activity activity = start(MiSharePermissionActivity.class, new Intent(app, MiSharePermissionActivity.class)
                .putStringArrayListExtra("perms", perms).putExtra("policy", false));

        org.robolectric.shadows.ShadowActivity.IntentForResult declare =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("miui.intent.action.SYSTEM_PERMISSION_DECLARE", declare.intent.getAction());
        // Result code 1 from the declare screen counts as agreement. It must store consent and
        // broadcast CTA_AGREED.
        shadowOf(activity).receiveResult(declare.intent, 1, null);
        idle();
        assertTrue(SettingsUtils.isCtaAgreed(app));
        assertNotNull(lastBroadcast("com.miui.mishare.action.CTA_AGREED"));

        // After consent, the page requests the permissions passed in "perms", and the notification
        // permission must be the first requested.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.POST_NOTIFICATIONS", asked[0]);
        shadowOf(app).grantPermissions(asked);
        // The permission result is delivered by hand with request code 100, as the system would
        // deliver it to the activity.
        activity.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        Intent granted = lastBroadcast("com.miui.mishare.action.GRANT_PERMISSION");
        assertNotNull(granted);
        assertEquals(app.getPackageName(), granted.getPackage());
        // A grant must send no deny broadcast, and the page finishes once the grant is announced.
        assertNull(lastBroadcast("com.miui.mishare.action.DENY_PERMISSION"));
        assertTrue(activity.isFinishing());
    }

    // Rules: turning tap share on needs consent first (the switch stays off meanwhile), then NFC;
    // once consent is recorded the NFC dialog turns NFC on and only then tap share.
    @Test
    public void tapShareWaitsForConsentThenNfc() {
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        shadowOf(nfc).setEnabled(false);
        // A controller is kept so the activity can be paused and resumed after consent is stored.
        ActivityController<MiShareNearShareActivity> controller = Robolectric.buildActivity(
                MiShareNearShareActivity.class, new Intent(app, MiShareNearShareActivity.class)).setup().visible();
        idle();
        Activity activity = controller.get();
        assertFalse(SettingsUtils.isNearShareEnabled(app));

        // With NFC off and no consent, the tap leaves the setting off and only opens the consent
        // page.
        tapRow(activity, "Tap to share");
        Intent consent = nextStartedBySwitchHelper();
        assertEquals(MiSharePermissionActivity.class.getName(), consent.getComponent().getClassName());
        // Both extras default to true, so an absent extra fails. The page must be opened with
        // switch_all and policy both false.
        assertFalse(consent.getBooleanExtra("switch_all", true));
        assertFalse(consent.getBooleanExtra("policy", true));
        assertFalse(SettingsUtils.isNearShareEnabled(app));

        SettingsUtils.setCtaAgreed(app);
        // Pause and resume let the screen see the newly stored consent and move on to the NFC
        // dialog.
        controller.pause().resume();
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.button1 is the positive button. It must turn NFC on before tap share is
        // enabled.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(nfc.isEnabled());
        assertTrue(SettingsUtils.isNearShareEnabled(app));
    }

    // Rules: declined consent and a refused permission both end in a deny broadcast, the
    // task-flavoured one when the page was opened for a task; nothing is recorded as agreed.
    @Test
    public void declinedConsentAndRefusedPermissionSendDeny() {
        ComponentName securityCenter = new ComponentName("com.miui.securitycenter", "com.miui.securitycenter.Declare");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(securityCenter);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(securityCenter,
                new IntentFilter("miui.intent.action.SYSTEM_PERMISSION_DECLARE"));
        Activity declined = start(MiSharePermissionActivity.class, new Intent(app, MiSharePermissionActivity.class)
                .putExtra("policy", false).putExtra("is_from_task", true));
        // Result 0 is a decline. With is_from_task set, only the task-flavoured deny is broadcast
        // and consent stays unset.
        shadowOf(declined).receiveResult(shadowOf(declined).getNextStartedActivityForResult().intent, 0, null);
        idle();
        assertNotNull(lastBroadcast("com.miui.mishare.action.TASK_DENY_PERMISSION"));
        assertNull(lastBroadcast("com.miui.mishare.action.DENY_PERMISSION"));
        assertFalse(SettingsUtils.isCtaAgreed(app));
        assertTrue(declined.isFinishing());

        String perm = "android.permission.POST_NOTIFICATIONS";
        ArrayList<String> perms = new ArrayList<>();
        perms.add(perm);
        Activity refused = start(MiSharePermissionActivity.class, new Intent(app, MiSharePermissionActivity.class)
                .putStringArrayListExtra("perms", perms).putExtra("policy", true));
        assertEquals(perm, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        // A rationale value of true marks this as an ordinary refusal that the system may ask
        // about again, not a permanent one.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        // A refusal must send DENY_PERMISSION, no grant, and finish the page.
        refused.onRequestPermissionsResult(100, new String[] {perm}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertNotNull(lastBroadcast("com.miui.mishare.action.DENY_PERMISSION"));
        assertNull(lastBroadcast("com.miui.mishare.action.GRANT_PERMISSION"));
        assertTrue(refused.isFinishing());
    }

    // Rules: without consent there is nothing to withdraw; the permissions row opens the security
    // centre's editor for this package (non-global build).
    @Test
    public void privacyPageWithoutConsentHidesWithdrawAndOpensPermissionEditor() {
        Activity activity = start(MiSharePrivacySettingActivity.class,
                new Intent(app, MiSharePrivacySettingActivity.class));
        // text() returns null when no view shows the title, so without consent the withdraw row
        // must be absent.
        assertNull(text(activity, app.getString(R.string.withdraw_consent_title)));
        tapRow(activity, "Permissions");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR_PRIVATE", started.getAction());
        assertEquals("com.miui.securitycenter", started.getPackage());
        // The editor receives this app's package name through extra_pkgname, so it opens on this
        // app's permissions.
        assertEquals(app.getPackageName(), started.getStringExtra("extra_pkgname"));
    }

    // From outside: the settings entry with extra_target forwards to the supported-devices page,
    // logs the help opening for the gallery, and closes itself.
    @Test
    public void settingsEntryForwardsToSupportDevicesPage() {
        // Only create is run, so the forwarding start, the log broadcast and finish must all
        // happen in onCreate.
        Activity activity = Robolectric.buildActivity(MiShareSettingsActivity.class,
                new Intent(app, MiShareSettingsActivity.class)
                        .putExtra("extra_target", "support_devices_activity")
                        .putExtra("extra_helper_page", "extra_helper_page_gallery")
                        .putExtra("extra_help_from_tip", true)).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiShareSupportDevicesActivity.class.getName(), started.getComponent().getClassName());
        Intent log = lastBroadcast("com.miui.mishare.action.log_open_help");
        // The tip flag passed to the entry must reach the log broadcast unchanged.
        assertTrue(log.getBooleanExtra("extra_help_from_tip", false));
        assertTrue(activity.isFinishing());
    }
}
