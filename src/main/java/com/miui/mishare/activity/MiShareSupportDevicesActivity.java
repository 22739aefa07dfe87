/*
 * Shows an information page about which devices can exchange files, built from
 * preference_support_devices. The activity only supplies tags and the fragment. The fragment looks
 * up its rows in initPreferences and then fills their summaries in updateSummaries, which must run
 * second because it writes through those fields. The text depends on whether the build is
 * international and on DeviceUtil.isBaseFeatureEnabled. Rows are removed when LyraManager reports
 * no MiShare support or the build is international.
 */
package com.miui.mishare.activity;

import android.os.Bundle;

import app.preference.dialog.PreferenceFragmentBase;

import com.miui.mishare.activity.settingview.Preference;
import com.miui.mishare.activity.settingview.UrlPreference;
import com.miui.mishare.connectivity.R;

import app.util2.DeviceUtil;

import app.share.ui.BaseSettingsActivity;

import miuix.preference.CommentPreference;

import app.lyra.LyraManager;

import region.RegionFlags;

public class MiShareSupportDevicesActivity extends BaseSettingsActivity {
    private static final String TAG = "MiShareSupportDevicesActivity";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public String getFragmentTag() {
        return MiShareSupportDevicesFragment.TAG;
    }

    @Override
    public PreferenceFragmentBase createFragment() {
        return new MiShareSupportDevicesFragment();
    }

    @Override
    protected boolean isTopLevel() {
        // Returns false here, while the main settings activity returns true.
        return false;
    }


    public static class MiShareSupportDevicesFragment
            extends PreferenceFragmentBase {
        private static final String TAG = MiShareSupportDevicesActivity.TAG + "$a";

        private Preference descPref;
        private Preference differentAccountPref;
        private UrlPreference transferToPcPref;
        private CommentPreference supportCommentPref;
        private CommentPreference findCommentPref;
        private CommentPreference deviceVersionPref;
        private CommentPreference deviceVersionSummaryPref;

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // The resource must be loaded first, since both helpers look up rows by key and use
            // them without null checks.
            setPreferencesFromResource(R.xml.preference_support_devices, s);
            initPreferences();
            updateSummaries();
        }

        private void initPreferences() {
            descPref = findPreference("pref_key_support_device_types_desc");
            descPref.setIconSpaceReserved(false);

            supportCommentPref = findPreference("pref_key_device_support_comment");
            // Comment rows allow multi-line titles so long explanations wrap; the text rows drop
            // their icon space.
            supportCommentPref.setSingleLineTitle(false);
            findCommentPref = findPreference("pref_key_device_find_comment");
            findCommentPref.setSingleLineTitle(false);
            deviceVersionPref = findPreference("pref_key_device_version");
            deviceVersionPref.setSingleLineTitle(false);

            differentAccountPref = findPreference("pref_key_different_account");
            differentAccountPref.setIconSpaceReserved(false);
            transferToPcPref = findPreference("pref_key_transfer_to_pc");
            deviceVersionSummaryPref = findPreference("pref_key_device_version");

            // The device version row is passed to removePreference only when LyraManager reports no
            // MiShare support.
            boolean isLyraSupportMiShare = LyraManager.isSupportMiShare();
            if (!isLyraSupportMiShare) {
                getPreferenceScreen().removePreference(deviceVersionSummaryPref);
            }
        }

        private void updateSummaries() {
            // Picks the description from a two-by-two choice: region selects the international or
            // domestic strings, and the feature flag selects the _ios variants.
            boolean iosDeviceConnectEnabled = DeviceUtil.isBaseFeatureEnabled();

            int descResId;
            if (isInternational()) {
                descResId = iosDeviceConnectEnabled
                        ? R.string.mishare_settings_summary_international_ios
                        : R.string.mishare_settings_summary_international;
            } else {
                descResId = iosDeviceConnectEnabled
                        ? R.string.mishare_support_device_summary_ios
                        : R.string.mishare_support_device_summary;
            }
            descPref.setSummary(getString(descResId));

            String differentAccountSummary;
            if (iosDeviceConnectEnabled) {
                // The _ios string is formatted with three arguments and the plain one with one, so
                // each resource must have a matching number of format slots.
                differentAccountSummary = String.format(
                        getString(R.string.transfer_to_different_account_summary_ios),
                        1, 10, 2);
            } else {
                differentAccountSummary = String.format(
                        getString(R.string.transfer_to_different_account_summary),
                        10);
            }
            differentAccountPref.setSummary(differentAccountSummary);

            // International builds pass the PC transfer row to removePreference and never set its
            // summary.
            if (isInternational()) {
                getPreferenceScreen().removePreference(transferToPcPref);
            } else {
                String pcSummary;
                if (iosDeviceConnectEnabled) {
                    // The _ios summary receives the mishare_help_web text between two numeric
                    // arguments; the plain string is used without formatting.
                    pcSummary = String.format(
                            getString(R.string.transfer_to_pc_summary_new_plus_ios),
                            1, getString(R.string.mishare_help_web), 2);
                } else {
                    pcSummary = getString(R.string.transfer_to_pc_summary_new_plus);
                }
                transferToPcPref.setSummary(pcSummary);
            }
        }

        private boolean isInternational() {
            // Reads the region flag on each call; both uses in updateSummaries read the same flag.
            return RegionFlags.isInternationalBuild;
        }
    }
}
