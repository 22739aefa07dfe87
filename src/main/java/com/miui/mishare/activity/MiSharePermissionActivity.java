/*
 * Obtains privacy consent and runtime permissions for the app and reports the outcome through
 * broadcasts restricted to its own package. parseIntentExtras reads the requested permissions and
 * flags, then either opens a consent screen (chosen by RegionFlags.isGlobal) or requests the
 * permissions directly. onActivityResult maps the consent screen's result to retry, decline, or
 * agreeAndRequestPermissions, which stores consent and requests the permissions;
 * onRequestPermissionsResult then sends grant or deny broadcasts or shows a permission guide.
 * fromTask selects the task variants of every action name.
 */
package com.miui.mishare.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import app.share.ui.BaseShareActivity;
import app.share.ui.PermissionPresenter;

import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import region.RegionFlags;

import stats.StatTracker;

import app.util2.MiShareLogger;
import app.util2.DeviceUtil;
import app.util2.PrivacyUrlUtil;

public class MiSharePermissionActivity extends BaseShareActivity {
    /**
     * Only assigned when the "perms" extra is non-empty, so a later intent without permissions
     * keeps the array from an earlier one.
     */
    private String[] permissions;
    /**
     * Not used here except to pass it on in the grant broadcast.
     */
    private boolean switchAll;
    /**
     * Selects the task variants of the grant, deny and agree actions.
     */
    private boolean fromTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiShareLogger.debug("MiSharePermissionActivity", "onCreate");
        parseIntentExtras();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MiShareLogger.debug("MiSharePermissionActivity", "onNewIntent");
        // Re-runs the whole flow from getIntent(), overwriting fromTask and switchAll.
        parseIntentExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MiShareLogger.debug("MiSharePermissionActivity", "onDestroy");
    }

    private void parseIntentExtras() {
        ArrayList<String> permissionList = getIntent().getStringArrayListExtra("perms");
        if ((permissionList != null) && (permissionList.size() > 0)) {
            permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
        }
        fromTask = getIntent().getBooleanExtra("is_from_task", false);
        switchAll = getIntent().getBooleanExtra("switch_all", false);
        // Defaults to false, so an intent without "policy" always goes to a consent screen first.
        final boolean isAgreed = getIntent().getBooleanExtra("policy", false);
        // if the privacy policy is not agreed yet, start security center permission or global privacy dialog
        if (!isAgreed) {
            if (RegionFlags.isGlobal) {
                requestGlobalPrivacyDialog();
            } else {
                startSecurityCenterPermission();
            }
        } else if ((permissions != null) && (permissions.length > 0)) {
            // Request code 100 is checked in onRequestPermissionsResult; the consent screen also
            // uses 100, but its result arrives in onActivityResult, a separate callback.
            requestPermissions(permissions, 100);
        } else {
            MiShareLogger.warn("MiSharePermissionActivity", "cta agreed but no permission request");
            // Consent given but nothing to request: the activity finishes without sending any
            // broadcast.
            finish();
        }
        // Runs on every parse, whichever branch was taken above.
        MiShareUtils.collapseStatusBar(this);
    }

    /**
     * Builds the consent screen intent; the big version picks between two sets of permission
     * arrays and extras.
     */
    private Intent buildSecurityCenterIntent() {
        Intent permissionIntent = new Intent("miui.intent.action.SYSTEM_PERMISSION_DECLARE");
        permissionIntent.setPackage("com.miui.securitycenter");
        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String[] runtimePermissions;
        String[] permissionsDescription;
        final int miuiVersion = DeviceUtil.getMiuiBigVersion();
        // Any version above 11, for example 12, takes the _v12 arrays and the app_name, agree_desc
        // and optional_perm_show extras; 11 and below take the older arrays and main_purpose.
        if (miuiVersion > 11) {
            runtimePermissions = getResources().getStringArray(R.array.permissions_v12);
            permissionsDescription = getResources().getStringArray(R.array.permissions_desc_v12_china);
            permissionIntent.putExtra("app_name", getResources().getString(R.string.mi_drop));
            permissionIntent.putExtra("all_purpose", getResources().getString(R.string.purpose_v12));
            permissionIntent.putExtra("agree_desc", getResources().getString(R.string.agree_desc));
            permissionIntent.putExtra("optional_perm_show", false);
        } else {
            runtimePermissions = getResources().getStringArray(R.array.permissions);
            permissionsDescription = getResources().getStringArray(R.array.permissions_desc_china);
            permissionIntent.putExtra("main_purpose", getResources().getString(R.string.app_name));
            permissionIntent.putExtra("all_purpose", getResources().getString(R.string.purpose));
        }
        permissionIntent.putExtra("use_network", true);
        // Names and descriptions are parallel arrays from paired resources, so their entries must
        // stay in the same order.
        permissionIntent.putExtra("runtime_perm", runtimePermissions);
        permissionIntent.putExtra("runtime_perm_desc", permissionsDescription);
        permissionIntent.putExtra("user_agreement", PrivacyUrlUtil.getEulaUrl());
        permissionIntent.putExtra("privacy_policy", PrivacyUrlUtil.getPrivacyUrl());
        return permissionIntent;
    }

    /**
     * A denial with rationale still allowed: record a stat, show a toast and send the deny
     * broadcast.
     */
    private void onPermissionDenied() {
        StatTracker.trackEventWithValue("782.1.0.1.34833", "拒绝");
        MiShareLogger.debug("MiSharePermissionActivity", "permissionDenied");
        ToastUtil.showToastById(getApplicationContext(), R.string.permission_denied_hint, Toast.LENGTH_SHORT);
        sendDenyBroadcast();
    }

    /**
     * When fromTask is set, the same intent is sent twice: first with the task action, then with
     * the general one, so both receivers get the switch_all and is_from_task extras.
     */
    private void onPermissionGranted() {
        MiShareLogger.debug("MiSharePermissionActivity", "permissionGranted, isFromTask=" + fromTask);
        final Intent grantIntent = new Intent();
        grantIntent.putExtra("switch_all", switchAll);
        grantIntent.putExtra("is_from_task", fromTask);
        grantIntent.setPackage(getPackageName());
        if (fromTask) {
            grantIntent.setAction("com.miui.mishare.action.TASK_GRANT_PERMISSION");
            sendBroadcast(grantIntent);
        }
        grantIntent.setAction("com.miui.mishare.action.GRANT_PERMISSION");
        sendBroadcast(grantIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Used only in the log line below.
            final int requestCount = this.permissions == null ? 0 : this.permissions.length;
            MiShareLogger.debug("MiSharePermissionActivity", "onRequestPermissionsResult " + requestCode + "," + permissions.length + "," + requestCount);
            // The first denied permission ends the loop. A rationale flag of true means the user
            // can be asked again, so only a toast and deny broadcast follow; false means the
            // system will not show the request again, so the guide is shown instead.
            for (int i = 0; i < permissions.length; ++i) {
                final boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (!isGranted) {
                    final boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);
                    if (showRationale) {
                        onPermissionDenied();
                    } else {
                        showPermissionGuide();
                    }
                    finish();
                    return;
                }
            }
            // An empty result, which Android delivers when the request is interrupted, counts as
            // denial.
            if (permissions.length > 0) {
                onPermissionGranted();
                StatTracker.trackEventWithValue("782.1.0.1.34833", "始终允许");
            } else {
                onPermissionDenied();
            }
            finish();
        }
    }

    /**
     * Declining consent sends only the deny broadcast, with no toast.
     */
    private void onPrivacyDeclined() {
        sendDenyBroadcast();
    }

    private void sendDenyBroadcast() {
        // The action depends on fromTask; the package restriction keeps the broadcast inside this
        // app.
        final Intent denyIntent = new Intent(fromTask ? "com.miui.mishare.action.TASK_DENY_PERMISSION" : "com.miui.mishare.action.DENY_PERMISSION");
        denyIntent.setPackage(getPackageName());
        sendBroadcast(denyIntent);
    }

    /**
     * Starts the PermissionPresenter with null, records a stat, then sends the same deny broadcast
     * as sendDenyBroadcast.
     */
    private void showPermissionGuide() {
        MiShareLogger.debug("MiSharePermissionActivity", "showPermissionGuide");
        PermissionPresenter permissionPresenter = new PermissionPresenter(this);
        permissionPresenter.start(null);
        StatTracker.trackEvent("782.1.0.1.34834");
        final Intent denyIntent = new Intent(fromTask ? "com.miui.mishare.action.TASK_DENY_PERMISSION" : "com.miui.mishare.action.DENY_PERMISSION");
        denyIntent.setPackage(getPackageName());
        sendBroadcast(denyIntent);
    }

    /**
     * Consent is stored before the agree broadcast, so receivers that read isCtaAgreed already see
     * true.
     */
    private void agreeAndRequestPermissions() {
        SettingsUtils.setCtaAgreed(this);
        final Intent agreeIntent = new Intent(fromTask ? "com.miui.mishare.action.AGREE_TASK_CTA" : "com.miui.mishare.action.CTA_AGREED");
        agreeIntent.setPackage(getPackageName());
        sendBroadcast(agreeIntent);
        if (permissions != null && permissions.length > 0) {
            requestPermissions(permissions, 100);
            StatTracker.trackEvent("782.1.0.1.34832");
        } else {
            // No permissions to request: the grant is reported at once and the activity finishes.
            onPermissionGranted();
            finish();
        }

    }

    /**
     * Queries for a matching activity first, so a missing screen finishes the activity instead of
     * throwing ActivityNotFoundException; no broadcast is sent in that case.
     */
    private void startSecurityCenterPermission() {
        Intent permissionIntent = buildSecurityCenterIntent();
        final List<ResolveInfo> queryResults = getPackageManager().queryIntentActivities(permissionIntent, 0);
        if (queryResults.size() > 0) {
            startActivityForResult(permissionIntent, 100);
        } else {
            MiShareLogger.error("MiSharePermissionActivity", "no security center permission activity found");
            finish();
        }
    }

    protected void requestGlobalPrivacyDialog() {
        MiShareLogger.info("MiSharePermissionActivity", "requestGlobalPrivacyDialog");
        Intent privacyIntent = new Intent("miui.intent.action.PRIVACY_DECLARE");
        privacyIntent.putExtra("purpose", this.getResources().getString(R.string.international_privacy_dialog_content));
        privacyIntent.putExtra("app_name", this.getResources().getString(R.string.app_name));
        privacyIntent.putExtra("mandatory", true);
        privacyIntent.putExtra("style", 2);
        privacyIntent.putExtra("title", this.getResources().getString(R.string.international_privacy_dialog_title));
        privacyIntent.putExtra("privacy_policy", PrivacyUrlUtil.getPrivacyUrl());
        privacyIntent.putExtra("user_agreement", PrivacyUrlUtil.getEulaUrl());
        privacyIntent.setPackage("com.miui.securitycenter");
        // A missing privacy screen is treated as a declined consent.
        final List<ResolveInfo> queryResults = this.getPackageManager().queryIntentActivities(privacyIntent, 0);
        if (queryResults.size() > 0) {
            this.startActivityForResult(privacyIntent, 203);
        } else {
            MiShareLogger.error("MiSharePermissionActivity", "no global privacy declare activity found");
            onPrivacyDeclined();
            finish();
        }
    }

    /**
     * Result codes for 100 and 203 are mapped separately; codes not matched in a switch do nothing
     * and leave the activity open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MiShareLogger.debug("MiSharePermissionActivity", "requestCode:" + requestCode + ",resultCode:" + resultCode);
        if (requestCode != 100) {
            if (requestCode != 203) {
                return;
            }
            switch (resultCode) {
                case -3:
                    // This result reopens the same dialog, so the user stays in the consent step
                    // until another result arrives.
                    requestGlobalPrivacyDialog();
                    break;
                case 1:
                    onPrivacyDeclined();
                    StatTracker.trackPrivacyResult(false);
                    finish();
                    break;
                case 2:
                    agreeAndRequestPermissions();
                    StatTracker.trackPrivacyResult(true);
                    break;
                default:
                    break;
            }
        } else {
            switch (resultCode) {
                case 0:
                    onPrivacyDeclined();
                    StatTracker.trackPrivacyResult(false);
                    finish();
                    break;
                case 1:
                    agreeAndRequestPermissions();
                    StatTracker.trackPrivacyResult(true);
                    break;
                default:
                    break;
            }
        }
    }

}
