/*
 * Manages the near-share setting through one checkbox; turning it on needs CTA consent and a
 * working NFC adapter. Each onStart looks up the preferences, forces the stored setting off when
 * NFC is missing or disabled, fills the summaries and observes the setting's URI until onStop.
 * User changes go through onPreferenceChange, which writes the setting, requests consent and waits
 * for the next onResume, or offers an NFC dialog whose confirm enables NFC and the setting
 * together. The activity passes a request for that dialog through the static showNfcDialog flag,
 * consumed in onResume or at once from onNewIntent.
 */
package com.miui.mishare.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.Preference;

import app.share.ui.BaseSettingsActivity;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.activity.settingview.IconPreference;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.view.NfcEnableDialog;

import java.lang.reflect.Method;

import miuix.preference.CheckBoxPreference;

import app.preference.dialog.PreferenceFragmentBase;

import region.RegionFlags;

import app.task.SwitchStateHelper;

import app.util2.MiShareLogger;

public class MiShareNearShareActivity extends BaseSettingsActivity {
    // set when the activity is asked to show the NFC dialog; consumed by the fragment
    private static boolean showNfcDialog = false;

    @Override
    public PreferenceFragmentBase createFragment() {
        return new NearShareFragment();
    }

    @Override
    public String getFragmentTag() {
        return "NearShareFragment";
    }

    @Override
    protected String getLogTag() {
        return "MiShareNearShareActivity";
    }

    @Override
    protected boolean hasFeatureSwitch() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Read only on a fresh creation; a recreation or a launch without the extra clears any
        // request left over from an earlier launch.
        showNfcDialog = savedInstance == null && getIntent().getBooleanExtra("extra_show_nfc_dialog", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When this activity is already running, the fragment is found by its tag and handles the
        // request at once. If it is not attached yet, the flag stays set and is consumed in
        // onResume.
        showNfcDialog = intent.getBooleanExtra("extra_show_nfc_dialog", false);
        if (showNfcDialog) {
            // The cast assumes the fragment under this tag is the NearShareFragment that
            // createFragment returns; a null result leaves showNfcDialog set for the fragment's
            // next onResume.
            NearShareFragment fragment = (NearShareFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag());
            if (fragment != null) {
                fragment.checkAiNfcDialogRequest();
            }
        }
    }

    /**
     * Keeps the checkbox in step with the stored near-share setting: it writes the setting on user
     * changes, on a confirmed NFC dialog and on return from the consent request, and reads it back
     * on start, on resume and whenever the observed URI changes.
     */
    public static class NearShareFragment extends PreferenceFragmentBase implements Preference.OnPreferenceChangeListener {
        /**
         * Looked up again in every initPreferences call, so it always refers to the preference of
         * the current preference screen.
         */
        private CheckBoxPreference deviceNearShareSwitch;
        /**
         * Null when NfcAdapter.getDefaultAdapter finds no adapter; initPreferences then disables
         * the checkbox and forces the setting off.
         */
        private NfcAdapter nfcAdapter;
        /**
         * Set when turning the switch on had to ask for CTA consent. onResume clears it and
         * finishes the pending enable instead of refreshing from settings.
         */
        private boolean waitingForCta = false;
        /**
         * Taken from the application instance when the fragment is constructed, so settings reads
         * and writes work even before the fragment is attached.
         */
        private final Context appContext = MiShareApplication.getInstance().getApplicationContext();
        private IconPreference imageAndVideoImage;
        private com.miui.mishare.activity.settingview.Preference imageAndVideoDescribe;
        private com.miui.mishare.activity.settingview.Preference fileDescribe;
        private com.miui.mishare.activity.settingview.Preference contactPersonDescribe;
        private com.miui.mishare.activity.settingview.Preference pageDescribe;
        private com.miui.mishare.activity.settingview.Preference addressDescribe;
        private com.miui.mishare.activity.settingview.Preference gameTeamUpDescribe;
        private com.miui.mishare.activity.settingview.Preference wlanPasswordDescribe;
        private com.miui.mishare.activity.settingview.Preference supportDevice;
        /**
         * Non-null from creation until its dismiss listener runs; showNfcOpenDialog checks it to
         * avoid stacking a second dialog.
         */
        private NfcEnableDialog nfcOpenDialog;
        /**
         * Replaced by a new observer on each registration in onStart and unregistered in onStop.
         */
        private ContentObserver oneHopStateObserver;

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Every key looked up in initPreferences must exist in this resource, or
            // findPreference returns null and the following calls fail.
            setPreferencesFromResource(R.xml.preference_near_share, s);
        }

        /**
         * Called from onStart, so preferences are looked up and their texts rebuilt each time
         * onStart runs.
         */
        private void initPreferences() {
            deviceNearShareSwitch = (CheckBoxPreference) findPreference("pref_key_enable_device_near_share");
            nfcAdapter = NfcAdapter.getDefaultAdapter(appContext);
            // No adapter means the switch can never work, so it is greyed out and the stored
            // setting is forced off on every start.
            if (nfcAdapter == null) {
                deviceNearShareSwitch.setEnabled(false);
                SettingsUtils.setNearShareEnabled(appContext, false);
                MiShareLogger.info("NearShareFragment", "not support nfc!");
            } else if(!nfcAdapter.isEnabled() && SettingsUtils.isNearShareEnabled(appContext)) {
                MiShareLogger.warn("NearShareFragment", "init page, disable near share with nfc");
                // NFC exists but is off while the setting is on: the last state is saved as true
                // before the live setting is turned off, so the user's choice is kept while the
                // stored setting matches NFC.
                SettingsUtils.setNearShareLastState(appContext, true);
                SettingsUtils.setNearShareEnabled(appContext, false);
            }
            // Changes to the switch are handled in onPreferenceChange.
            deviceNearShareSwitch.setOnPreferenceChangeListener(this);

            imageAndVideoImage = (IconPreference) findPreference("pref_key_near_share_image_and_video_image");
            imageAndVideoDescribe = (com.miui.mishare.activity.settingview.Preference) findPreference("pref_key_near_share_image_and_video_describe");
            fileDescribe = (com.miui.mishare.activity.settingview.Preference) findPreference("pref_key_near_share_file_describe");
            wlanPasswordDescribe = (com.miui.mishare.activity.settingview.Preference) findPreference("pref_key_near_share_wlan_password_describe");
            contactPersonDescribe = (com.miui.mishare.activity.settingview.Preference) findPreference("pref_key_near_share_contact_person_describe");
            pageDescribe = (com.miui.mishare.activity.settingview.Preference) findPreference("pref_key_near_share_page_describe");
            addressDescribe = (com.miui.mishare.activity.settingview.Preference) findPreference("pref_key_near_share_address_describe");
            gameTeamUpDescribe = (com.miui.mishare.activity.settingview.Preference) findPreference("pref_key_near_share_game_team_up_describe");
            supportDevice = (com.miui.mishare.activity.settingview.Preference) findPreference("pref_key_near_share_support_device");

            imageAndVideoImage.setIconResId(R.drawable.mishare_near_share_describe);
            // String.format with no arguments still processes escapes such as %% in the resource
            // text; a specifier that needs an argument would throw.
            imageAndVideoDescribe.setSummary(String.format(getString(R.string.tap_share_image_and_video_describe)));
            fileDescribe.setSummary(String.format(getString(R.string.tap_share_file_describe)));
            contactPersonDescribe.setSummary(String.format(getString(R.string.tap_share_contact_person_describe)));
            pageDescribe.setSummary(String.format(getString(R.string.tap_share_network_page_describe)));
            // The version string fills the placeholder in the resource text; the next line does
            // the same for its own resource.
            addressDescribe.setSummary(String.format(getString(R.string.tap_share_navigation_address_describe), "V21.6.0"));
            gameTeamUpDescribe.setSummary(String.format(getString(R.string.tap_share_game_team_up_describe), "V1.5.14.482.1"));
            // The region flag selects the resource set; only the non-global branch also replaces
            // the Wi-Fi entry's title.
            if (RegionFlags.isGlobal) {
                wlanPasswordDescribe.setSummary(String.format(getString(R.string.tap_share_wifi_password_describe)));
                // The arguments 1, 2, "Nova OS 3" and 3 fill the resource's placeholders in order,
                // so their order must match the format string.
                supportDevice.setSummary(String.format(getString(R.string.tap_share_condition_describe_os3), 1, 2, "Nova OS 3", 3));
            } else {
                wlanPasswordDescribe.setTitle(R.string.tap_share_wifi_password_title_china);
                wlanPasswordDescribe.setSummary(String.format(getString(R.string.tap_share_wifi_password_describe_china)));
                supportDevice.setSummary(String.format(getString(R.string.tap_share_condition_describe_os3_china), 1, 2, "Nova OS 3", 3));
            }
            // Runs after the NFC correction above, so a setting just forced off shows as
            // unchecked.
            refreshOneHopState();
        }

        /**
         * Runs after onStart, so initPreferences has already set nfcAdapter and
         * deviceNearShareSwitch.
         */
        @Override
        public void onResume() {
            super.onResume();
            MiShareLogger.debug("NearShareFragment", "onResume, isWaiting cta=" + waitingForCta);
            // Returning from the CTA request. The flag is cleared first, so the next onResume
            // refreshes normally whether or not consent was given.
            if (waitingForCta) {
                waitingForCta = false;
                // If consent was declined, nothing changes: onPreferenceChange already returned
                // false, so the checkbox kept its old value.
                if (SettingsUtils.isCtaAgreed(appContext)) {
                    if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                        // setChecked does not call onPreferenceChange, so the setting is written
                        // directly on the next line.
                        deviceNearShareSwitch.setChecked(true);
                        SettingsUtils.setNearShareEnabled(appContext, true);
                        MiShareLogger.info("NearShareFragment", "nfc is enable, set near share enable to true");
                    } else {
                        // With NFC off or absent the dialog offers to turn NFC on; its confirm
                        // checks the box and writes the setting.
                        showNfcOpenDialog();
                    }
                }
            } else {
                // Picks up changes made while the fragment was paused and not caught by the
                // observer.
                refreshOneHopState();
            }
            // Runs after either branch on every resume, so a launch request is handled once the
            // fragment is visible.
            checkAiNfcDialogRequest();
        }

        /**
         * Public so the activity can call it from onNewIntent. A dialog appears only when
         * requested, NFC exists but is off, and consent is agreed; the flag is reset in every
         * case, so each request is handled at most once. Example: a request arriving while NFC is
         * already on shows nothing and still clears the flag.
         */
        public void checkAiNfcDialogRequest() {
            MiShareLogger.debug("NearShareFragment", "showNfcOpenDialogFromAiAction =" + showNfcDialog);
            if (showNfcDialog) {
                if (nfcAdapter != null && !nfcAdapter.isEnabled() && SettingsUtils.isCtaAgreed(appContext)) {
                    showNfcOpenDialog();
                }
            }
            showNfcDialog = false;
        }

        /**
         * Returning false makes the checkbox keep its old value; returning true lets it take
         * newValue.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            MiShareLogger.debug("NearShareFragment", "onPreferenceChange| key=" + key + ", value=" + newValue);
            if (key.equals("pref_key_enable_device_near_share")) {
                // Recorded before any check, so even an enable that is refused below (no consent
                // or NFC off) is remembered as the last state.
                SettingsUtils.setNearShareLastState(appContext, (Boolean) newValue);
                if ((Boolean) newValue && !SettingsUtils.isCtaAgreed(appContext)) {
                    // Set before requesting consent, so the onResume that follows the consent
                    // screen takes the pending-enable branch.
                    waitingForCta = true;
                    // The checkbox stays off. onResume completes the enable if the user comes back
                    // with consent given.
                    SwitchStateHelper.requestCta(1);
                    return false;
                } else {
                    // With NFC on, the setting follows the checkbox either way. Turning off while
                    // NFC is off or absent writes nothing here and returns true, so only the
                    // checkbox changes; each onStart has already forced the stored setting off in
                    // that state.
                    if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                        SettingsUtils.setNearShareEnabled(appContext, (Boolean) newValue);
                        MiShareLogger.info("NearShareFragment", "nfc is enable, set near share enable: " + (Boolean) newValue);
                    } else if ((Boolean) newValue) {
                        // The checkbox stays off until the dialog's confirm checks it.
                        showNfcOpenDialog();
                        return false;
                    }
                }
            }
            // Other keys, and the cases that fall through above, accept the new value.
            return true;
        }

        private void showNfcOpenDialog() {
            // A dialog still showing is kept; a dismissed one has already been cleared by
            // onNfcDialogDismissed.
            if (nfcOpenDialog != null && nfcOpenDialog.isShowing()) {
                MiShareLogger.debug("NearShareFragment", "showNfcOpenDialog, but dialog is showing");
                return;
            }
            MiShareLogger.debug("NearShareFragment", "showNfcOpenDialog");
            // requireContext throws IllegalStateException if the fragment is not attached when
            // this is called.
            nfcOpenDialog = new NfcEnableDialog(this.requireContext(), new NfcEnableDialog.NfcDialogListener() {
                @Override
                public void onConfirm() {
                    try {
                        // NfcAdapter.enable() is not public API, so it is invoked by reflection
                        @SuppressLint("DiscouragedPrivateApi")
                        Method enable = NfcAdapter.class.getDeclaredMethod("enable");
                        // Failures of the reflective lookup or call, including a null nfcAdapter,
                        // end in the catch below, which only logs and leaves the checkbox and
                        // setting unchanged.
                        boolean success = (boolean) enable.invoke(nfcAdapter);
                        if (success) {
                            // The setting is written before the checkbox is checked; setChecked
                            // does not go through onPreferenceChange.
                            SettingsUtils.setNearShareEnabled(appContext, true);
                            deviceNearShareSwitch.setChecked(true);
                            MiShareLogger.debug("NearShareFragment", "nfc enabled successfully");
                        } else {
                            // When NFC is not turned on, the checkbox is unchecked and the stored
                            // setting is left as it was.
                            deviceNearShareSwitch.setChecked(false);
                            MiShareLogger.error("NearShareFragment", "failed to enable nfc!");
                        }
                    } catch (Exception exception) {
                        MiShareLogger.errorWithThrowable("NearShareFragment", "enable nfc error: ", exception);
                    }
                }
                @Override
                public void cancel() {
                    // Cancelling unchecks the box without writing the setting.
                    deviceNearShareSwitch.setChecked(false);
                }
            });
            nfcOpenDialog.show();
            // The listener clears nfcOpenDialog on dismissal, so the next call builds a fresh
            // dialog.
            nfcOpenDialog.setOnDismissListener(this::onNfcDialogDismissed);
        }

        private void onNfcDialogDismissed(DialogInterface dialogInterface) {
            nfcOpenDialog = null;
        }

        @Override
        public void onStart() {
            super.onStart();
            MiShareLogger.debug("NearShareFragment", "onStart");
            // Runs on every onStart, so returning from the system NFC settings re-applies the NFC
            // correction and refreshes the checkbox.
            initPreferences();
            // Registered here and removed in onStop, so one-hop changes made elsewhere update the
            // checkbox between those two calls.
            registerOneHopStateObserver();
        }

        @Override
        public void onStop() {
            super.onStop();
            MiShareLogger.debug("NearShareFragment", "onStop");
            unregisterOneHopStateObserver();
        }

        /**
         * Creates a new observer on each call and keeps it in oneHopStateObserver for the matching
         * unregister in onStop.
         */
        private void registerOneHopStateObserver() {
            MiShareLogger.debug("NearShareFragment", "registerOneHopStateObserver");
            ContentResolver contentResolver = appContext.getContentResolver();
            if (contentResolver != null) {
                // The main-looper Handler delivers onChange on the main thread, where the
                // preference may be changed.
                oneHopStateObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Forwards to the two-argument form so both callback versions behave the
                        // same.
                        onChange(selfChange, null);
                    }

                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        // Reads the stored setting rather than using the URI, so a null uri is
                        // fine.
                        final boolean isOneHopEnable = SettingsUtils.isNearShareEnabled(appContext);
                        MiShareLogger.info("NearShareFragment", "onChange, isOneHopEnable: " + isOneHopEnable);
                        // Guards against a change arriving before initPreferences has looked up
                        // the checkbox.
                        if (deviceNearShareSwitch != null) {
                            deviceNearShareSwitch.setChecked(isOneHopEnable);
                        }
                    }
                };
                // false for notifyForDescendants: only changes to this exact URI are reported.
                contentResolver.registerContentObserver(SettingsUtils.getNearShareUri(), false, oneHopStateObserver);
            } else {
                MiShareLogger.debug("NearShareFragment", "registerOneHopStateObserver, but resolver is null");
            }
        }

        /**
         * Does nothing when the resolver is null or no observer was registered.
         */
        private void unregisterOneHopStateObserver() {
            ContentResolver contentResolver = appContext.getContentResolver();
            if (contentResolver == null) {
                return;
            }
            if (oneHopStateObserver != null) {
                contentResolver.unregisterContentObserver(oneHopStateObserver);
            }
        }

        /**
         * Requires initPreferences to have looked up deviceNearShareSwitch.
         */
        private void refreshOneHopState() {
            boolean isOneHopEnable = SettingsUtils.isNearShareEnabled(appContext);
            deviceNearShareSwitch.setChecked(isOneHopEnable);
        }
    }
}
