/*
 * Shows the privacy settings screen: entries to open the privacy policy and user agreement, open
 * permission management, and withdraw consent. The fragment registers itself as the click listener
 * for four keys and dispatches on the key in onPreferenceClick. onResume hides the privacy
 * category and the withdraw entry while consent is not agreed. The withdraw dialog is created on
 * first use, reused afterwards, and dismissed when the view is destroyed.
 */
package com.miui.mishare.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import app.share.ui.BaseSettingsActivity;
import app.share.ui.PermissionPresenter;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.view.WithdrawConsentDialog;

import miuix.preference.PreferenceCategory;

import app.preference.dialog.PreferenceFragmentBase;

import region.RegionFlags;

import app.util2.MiShareLogger;
import app.util2.PrivacyUrlUtil;

public class MiSharePrivacySettingActivity extends BaseSettingsActivity {
    @Override
    public PreferenceFragmentBase createFragment() {
        return new PrivacySettingFragment();
    }

    @Override
    public String getFragmentTag() {
        // Resolves to the fragment's logTag, for example "MiSharePrivacySettingActivity$a".
        return PrivacySettingFragment.logTag;
    }

    @Override
    protected String getLogTag() {
        return "MiSharePrivacySettingActivity";
    }

    @Override
    protected boolean hasFeatureSwitch() {
        // Unlike the near-share screen, this screen reports no feature switch.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        MiShareLogger.debug("MiSharePrivacySettingActivity", "onConfigurationChanged, newConfig=" + configuration);
    }

    public static class PrivacySettingFragment extends PreferenceFragmentBase implements Preference.OnPreferenceClickListener {
        /**
         * Built from the activity's simple name plus "$a"; shared by the activity's fragment tag
         * and the fragment's logs.
         */
        private static final String logTag = MiSharePrivacySettingActivity.class.getSimpleName() + "$a";
        private Preference withdrawPreference;
        /**
         * Created on the first withdraw click and reused while it stays non-null.
         */
        private WithdrawConsentDialog permissionDialog;
        private PreferenceCategory privacyCategory;
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Dismisses a showing dialog so it does not outlive the fragment's view.
            dismissPermissionDialog();
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            setPreferencesFromResource(R.xml.preference_privacy_alone, s);
            // Each key registered below must have a case in onPreferenceClick, or its click falls
            // through to return false.
            findPreference("view_privacy_policy").setOnPreferenceClickListener(this);
            findPreference("view_user_protocol").setOnPreferenceClickListener(this);
            findPreference("permission_manager_and_use_guide").setOnPreferenceClickListener(this);

            withdrawPreference = findPreference("withdraw_privacy_policy_consent");
            withdrawPreference.setOnPreferenceClickListener(this);
            privacyCategory = (PreferenceCategory) findPreference("privacy_divider");
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            switch (key) {
                case "view_privacy_policy":
                    openUrl(PrivacyUrlUtil.getPrivacyUrl());
                    return true;
                case "view_user_protocol":
                    openUrl(PrivacyUrlUtil.getEulaUrl());
                    return true;
                case "permission_manager_and_use_guide":
                    // The region flag chooses the global settings page or the private permission
                    // editor.
                    if (RegionFlags.isGlobal) {
                        PermissionPresenter.openSettings(this.getContext());
                    } else {
                        // The editor is told which app to show through the extra_pkgname extra;
                        // the activity is started without first checking that it resolves.
                        final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
                        intent.putExtra("extra_pkgname", "com.miui.mishare.connectivity");
                        intent.setPackage("com.miui.securitycenter");
                        startActivity(intent);
                    }
                    return true;
                case "withdraw_privacy_policy_consent":
                    showWithdrawDialog();
                    return true;
                default:
                    break;
            }
            return false;
        }
        @Override
        public void onResume() {
            super.onResume();
            // Re-read on every onResume, so consent withdrawn from another screen is applied to
            // both the category and the withdraw entry.
            boolean ctaAgreed = SettingsUtils.isCtaAgreed(getContext());
            MiShareLogger.debug(logTag, "ctaAgreed:" + ctaAgreed);
            privacyCategory.setVisible(ctaAgreed);
            withdrawPreference.setVisible(ctaAgreed);
        }

        private void openUrl(String privacyPolicy) {
            Uri uri = Uri.parse(privacyPolicy);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // NEW_TASK lets the viewer open in its own task, separate from the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        private void dismissPermissionDialog() {
            // Only a showing dialog is dismissed and dropped; one already hidden is kept and
            // reused by showWithdrawDialog.
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
        }

        private void showWithdrawDialog() {
            if (permissionDialog == null)
                permissionDialog = new WithdrawConsentDialog(this.getContext(), R.style.MiuixDialog);
            // A second click while the dialog is open does not show it again.
            if (!permissionDialog.isShowing()) {
                permissionDialog.show();
            }
        }
    }

}
