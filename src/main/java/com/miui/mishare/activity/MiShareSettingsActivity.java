/*
 * Builds the top-level sharing settings screen. The activity either forwards to the
 * supported-devices page (when extra_target is support_devices_activity) or shows
 * MiShareSettingsFragment. The fragment reads the stored switch status from SettingsUtils and
 * shows it in a three-way drop-down or a checkbox, depending on LyraManager.isSupportMiShare. User
 * changes are not written directly: they go out through SwitchStateHelper.broadcastSwitchState,
 * and content observers on the switch and near-share URIs refresh the rows when stored values
 * change. NFC-dependent work goes through callNfcService, which falls back to a receiver that
 * retries once the adapter reports STATE_ON.
 */
package com.miui.mishare.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.SystemSettings;
import android.text.TextUtils;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import app.preference.dialog.PreferenceFragmentBase;

import app.share.ui.BaseSettingsActivity;

import com.miui.mishare.activity.settingview.DescPreference;
import com.miui.mishare.connectivity.MiShareService;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.DeviceNameUtil;

import app.util2.MiShareLogger;

import java.lang.reflect.Method;

import miui.os.Build;

import miuix.core.util.SystemProperties;
import miuix.preference.DropDownPreference;
import miuix.preference.PreferenceCategory;
import miuix.preference.TextPreference;

import app.util2.TapShareSupportDeviceUtil;
import app.lyra.LyraManager;

import app.task.SwitchStateHelper;

import mishare.transfer2.PermissionHelper;

/**
 * Hosts the settings fragment through the base class, which gets the log tag, the fragment tag and
 * the fragment factory from the overrides below.
 */
public class MiShareSettingsActivity extends BaseSettingsActivity {
    private static final String TAG = "MiShareSettingsActivity";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public String getFragmentTag() {
        return MiShareSettingsFragment.TAG;
    }

    @Override
    public PreferenceFragmentBase createFragment() {
        return new MiShareSettingsFragment();
    }

    @Override
    protected boolean isTopLevel() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MiShareLogger.debug(TAG, "onConfigurationChanged");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiShareLogger.debug(TAG, "onCreate");
        Intent intent = getIntent();
        // When the supported-devices page is requested, this activity opens it and then finishes
        // itself, so leaving that page does not return here. The help-open log broadcast is sent
        // only when extra_helper_page names the gallery or the file manager page.
        if ("support_devices_activity".equals(intent.getStringExtra("extra_target"))) {
            startActivity(new Intent(this, MiShareSupportDevicesActivity.class));
            boolean helpFromTip = intent.getBooleanExtra("extra_help_from_tip", false);
            String helperPage = intent.getStringExtra("extra_helper_page");
            if (TextUtils.equals(helperPage, "extra_helper_page_gallery")
                    || TextUtils.equals(helperPage, "extra_helper_page_file_manager")) {
                Intent logIntent = new Intent("com.miui.mishare.action.log_open_help");
                logIntent.putExtra("extra_help_from_tip", helpFromTip);
                // setPackage limits the log broadcast to receivers in this app's own package.
                logIntent.setPackage(getPackageName());
                sendBroadcast(logIntent);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MiShareLogger.debug(TAG, "onDestroy");
    }

    /**
     * Calls the hidden UserHandle.getUserId(int) by reflection on this process's uid. Any failure,
     * such as a missing method or an access error, is logged and yields 0, and so does a null
     * result.
     */
    private static int readUserId() {
        Integer uid = null;
        try {
            Class<?> cls = Class.forName("android.os.UserHandle");
            Method method = cls.getDeclaredMethod("getUserId", int.class);
            method.setAccessible(true);
            int myUid = android.os.Process.myUid();
            uid = (Integer) method.invoke(null, myUid);
            MiShareLogger.debug(TAG, String.format("getUserId, uid:%d, userId:%d", myUid, uid));
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "getUserId exception: ", e);
        }
        return (uid == null) ? 0 : uid;
    }

    /**
     * Cache for isSecondSpace: the user id is read on the first call only, and later calls return
     * the stored result while the class stays loaded.
     */
    private static boolean secondSpaceChecked = false;
    private static boolean nfcEnabledInSecondSpace = false;

    /**
     * Any user id of 10 or more, except 99 and 999, counts as second space. For example, id 0
     * gives false, id 10 gives true and id 999 gives false.
     */
    private static boolean isSecondSpace() {
        if (!secondSpaceChecked) {
            int uid = readUserId();
            nfcEnabledInSecondSpace =
                    uid >= 10 && uid != 99 && uid != 999;
            secondSpaceChecked = true;
            if (nfcEnabledInSecondSpace) {
                MiShareLogger.debug(TAG, "second space");
            }
        }
        return nfcEnabledInSecondSpace;
    }


    /**
     * Acts as both change and click listener for its own rows; onPreferenceChange and
     * onPreferenceClick dispatch by preference key.
     */
    public static class MiShareSettingsFragment
            extends PreferenceFragmentBase
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        private static final String TAG = MiShareSettingsActivity.TAG + "$a";

        private DropDownPreference receiveModePref;
        private TextPreference deviceNamePref;
        private TextPreference nearSharePref;
        private CheckBoxPreference xiaomiTransferPref;
        private DescPreference switchDescPref;

        /**
         * Set from requireContext in onCreatePreferences; most helpers below check it for null
         * before using it.
         */
        private Context context;
        /**
         * Stays null on devices without an NFC adapter. The near-share row is then hidden, and
         * updateNearShareStatus returns early.
         */
        private NfcAdapter nfcAdapter;

        private BroadcastReceiver nfcStateReceiver;
        /**
         * Lets only one NFC task run through callNfcService at a time. It is cleared after a
         * successful run or when the NFC receiver fires. While the fragment waits for the adapter
         * it stays set, so later calls return at once.
         */
        private boolean nfcTaskRunning;

        /**
         * Main-looper handler, used by the receive-mode observer and to post the device name
         * update in onResume.
         */
        private Handler handler;
        private ContentObserver receiveModeObserver;
        private ContentObserver nearShareObserver;

        // Held while the screen exists, so MiShareService runs and receives its switch broadcasts.
        private final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {}

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Rows below are looked up by keys from preference_transfer and used without null
            // checks, so each key must exist in that resource.
            setPreferencesFromResource(R.xml.preference_transfer, s);
            context = requireContext();
            handler = new Handler(Looper.getMainLooper());

            // In second space the device name row gets no listener and false is passed to
            // setEnabled. Otherwise it gets this fragment as listener.
            deviceNamePref = findPreference("pref_key_device_name");
            boolean isSecondSpace = MiShareSettingsActivity.isSecondSpace();
            if (!isSecondSpace) {
                deviceNamePref.setOnPreferenceClickListener(this);
                deviceNamePref.setEnabled(true);
            } else {
                deviceNamePref.setEnabled(false);
            }

            nearSharePref = findPreference("pref_key_device_near_share");

            // Runs initNfcPreferences with false, so the status text is not refreshed here;
            // updateReceiveMode at the end of this method refreshes it instead. If the task
            // throws, the NFC receiver reruns it later with true, which does refresh the status.
            callNfcService(this::initNfcPreferences, "onCreatePreferences");

            receiveModePref = findPreference("pref_key_enable_xiaomi_transfer_lyra");
            if (context != null) {
                // The entry order matches the setEntryValues call below: same account, all
                // devices, off.
                receiveModePref.setEntries(new CharSequence[]{
                        getString(R.string.switch_mode_sameaccount),
                        String.format(context.getString(R.string.switch_mode_all), 10),
                        getString(R.string.switch_mode_close_os3),
                });
            }
            receiveModePref.setEntryValues(new CharSequence[]{
                    "receive_same_account", "receive_all_device", "receive_close"});
            receiveModePref.setSummary(R.string.sub_title_mishare_switch_none_os3);
            // receive_close is only a starting value; updateReceiveMode below replaces it from the
            // stored switch status.
            receiveModePref.setValue("receive_close");
            receiveModePref.setOnPreferenceChangeListener(this);

            xiaomiTransferPref = findPreference("pref_key_enable_xiaomi_transfer");
            xiaomiTransferPref.setOnPreferenceChangeListener(this);
            switchDescPref = findPreference("pref_key_switch_desc");
            switchDescPref.setSelectable(false);

            findPreference("pref_key_support_devices").setOnPreferenceClickListener(this);
            findPreference("pref_key_privacy_setting").setOnPreferenceClickListener(this);

            PreferenceCategory settingCat = findPreference("setting_category");
            CheckBoxPreference onlyFromContactsPref = findPreference("pref_key_receive_only_from_contacts");
            onlyFromContactsPref.setOnPreferenceChangeListener(this);
            // The listener is set first and the row is then removed from setting_category, so it
            // is not displayed.
            settingCat.removePreference(onlyFromContactsPref);

            PreferenceCategory switchCat = findPreference("switch_category");
            // Only one of the two switch preferences is passed to removePreference, chosen by
            // isSupportMiShare. updateReceiveMode then drives the other one.
            boolean isSupportMIShare = LyraManager.isSupportMiShare();
            if (isSupportMIShare) {
                switchCat.removePreference(xiaomiTransferPref);
            } else {
                // Without MiShare support, the description row is removed from the whole screen,
                // not only from its category.
                getPreferenceScreen().removePreference(switchDescPref);
                switchCat.removePreference(receiveModePref);
            }
            // Runs after the removals, since it writes the value of whichever switch row remains.
            updateReceiveMode();
            // Both observers stay registered for the whole fragment lifetime, including while it
            // is stopped; only onDestroy unregisters them.
            registerForChange();
            registerOneHopStateObserver();
            if (context != null) {
                // BIND_AUTO_CREATE starts MiShareService when it is not running.
                context.bindService(new Intent(context, MiShareService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        /**
         * isAfterWaitNfc is true only when the NFC state receiver calls this. The row is shown
         * only when an adapter exists and the tap-share feature is enabled; its click is routed
         * through onPreferenceClick to MiShareNearShareActivity.
         */
        private void initNfcPreferences(boolean isAfterWaitNfc) {
            if (context != null) {
                nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            }
            MiShareLogger.debug(TAG, "onCreatePreferences: mNfcAdapter=" + nfcAdapter
                    + ", hasRetry=" + isAfterWaitNfc);
            boolean supportNFC = nfcAdapter != null;
            if (supportNFC && TapShareSupportDeviceUtil.isTapShareFeatureEnabled()) {
                nearSharePref.setVisible(true);
                nearSharePref.setSummary(R.string.tap_share_subTitle);
                nearSharePref.setOnPreferenceClickListener(this);
            } else {
                nearSharePref.setVisible(false);
            }
            if (isAfterWaitNfc) {
                // The status text is refreshed here after waiting for NFC, because the refresh
                // from updateReceiveMode was skipped while the task flag was set.
                updateNearShareStatus();
            }
        }

        private void updateNearShareStatus() {
            if (nfcAdapter == null) {
                MiShareLogger.warn(TAG, "not support nfc, ignore!");
                return;
            }
            callNfcService(this::applyNfcStatus, "updateNearShareStatus");
        }

        /**
         * Runs the task synchronously with false. If the task throws, the flag is left set and
         * registerNfcReceiver arranges one retry with true once the adapter turns on; any call
         * made before that returns without running.
         */
        private void callNfcService(NfcTask task, String from) {
            MiShareLogger.debug(TAG, "callNfcService: mNfcTaskRunning="
                    + nfcTaskRunning + ", from=" + from);
            if (nfcTaskRunning) {
                return;
            }
            nfcTaskRunning = true;

            try {
                task.execute(false);
                nfcTaskRunning = false;
            } catch (Exception e) {
                MiShareLogger.warnWithThrowable(TAG,
                        "callNfcService failed, register NFC receiver.", e);
                registerNfcReceiver(task);
            }
        }

        /**
         * The row shows active only when NFC is on (or there is no adapter) and SettingsUtils
         * reports near share enabled. With NFC off it shows inactive whatever the stored setting.
         */
        private void applyNfcStatus(boolean isAfterWaitNfc) {
            MiShareLogger.debug(TAG, "callNfcService from updateNearShareStatus");
            if (nfcAdapter == null || nfcAdapter.isEnabled()) {
                if (context == null) {
                    return;
                }
                nearSharePref.setText(SettingsUtils.isNearShareEnabled(context)
                        ? getString(R.string.tile_state_active)
                        : getString(R.string.tile_state_inactive));
                MiShareLogger.info(TAG, "nfc is enable, update near share status!");
            } else {
                nearSharePref.setText(getString(R.string.tile_state_inactive));
                MiShareLogger.info(TAG, "nfc is disable, set near share disable!");
            }
        }

        /**
         * At most one receiver exists at a time. A call made while one is registered keeps the
         * first task and drops the new one.
         */
        private void registerNfcReceiver(NfcTask nfcTask) {
            if (nfcStateReceiver != null) {
                return;
            }

            if (context != null) {
                IntentFilter nfcStateFilter = new IntentFilter(
                        "android.nfc.action.ADAPTER_STATE_CHANGED");
                nfcStateReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        // Only STATE_ON triggers the retry; a missing state extra defaults to
                        // STATE_OFF and is ignored.
                        if (!NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
                            return;
                        }
                        int nfcState = intent.getIntExtra(
                                NfcAdapter.EXTRA_ADAPTER_STATE,
                                NfcAdapter.STATE_OFF);
                        if (nfcState != NfcAdapter.STATE_ON) {
                            return;
                        }
                        MiShareLogger.debug(TAG,
                                "onReceive: NFC restarted, unregister receiver and try immediately");
                        // The receiver unregisters itself and clears the flag before running the
                        // task. A failure in this retry is only logged; no new receiver is
                        // registered.
                        unregisterNfcReceiver();
                        nfcTaskRunning = false;
                        try {
                            nfcTask.execute(true);
                        } catch (Exception e) {
                            MiShareLogger.warnWithThrowable(TAG,
                                    "onReceive: execute NFC task failed, end.", e);
                        }
                    }
                };
                context.registerReceiver(nfcStateReceiver, nfcStateFilter);
            }
        }

        private void unregisterNfcReceiver() {
            if (nfcStateReceiver == null) {
                return;
            }
            if (context != null) {
                context.unregisterReceiver(nfcStateReceiver);
                // The reference is cleared only when context is present, so a later
                // registerNfcReceiver call can register again.
                nfcStateReceiver = null;
            }
        }

        /**
         * Tries sources in order: the system device name, then the ro.product.marketname property,
         * then the Build model when the customized region is fr_orange, and finally
         * SystemSettings. Empty values count as missing at the first two steps.
         */
        private String getDeviceName() {
            String deviceName = DeviceNameUtil.getSystemDeviceName();
            if (!TextUtils.isEmpty(deviceName)) {
                return deviceName;
            }

            String marketname = miuix.core.util.SystemProperties.get("ro.product.marketname", null);
            if (!TextUtils.isEmpty(marketname)) {
                MiShareLogger.debug(TAG, "read from ro.product.marketname");
                return marketname;
            }

            // Use the model name for the fr_orange region
            String region = miuix.core.util.SystemProperties.get("ro.miui.customized.region", null);
            if ("fr_orange".equalsIgnoreCase(region)) {
                return Build.MODEL;
            }
            return SystemSettings.System.getDeviceName(getContext());
        }

        /**
         * Maps the stored status to the visible control. With MiShare support, 2 selects
         * receive_all_device, 1 selects receive_same_account and any other value selects
         * receive_close. Without support, the checkbox is checked only for 2. In both cases a
         * false result from PermissionHelper.requestPermissions forces the off state. It ends by
         * refreshing the near-share status.
         */
        private void updateReceiveMode() {
            if (context != null) {
                int deviceMode = SettingsUtils.getSwitchStatus(context);
                boolean hasPermission = PermissionHelper.requestPermissions(context);
                MiShareLogger.debug(TAG, deviceMode + " " + hasPermission);

                boolean isSupportMIShare = LyraManager.isSupportMiShare();
                if (isSupportMIShare) {
                    if (hasPermission) {
                        if (2 == deviceMode) {
                            receiveModePref.setValue("receive_all_device");
                        } else if (1 == deviceMode) {
                            receiveModePref.setValue("receive_same_account");
                        } else {
                            receiveModePref.setValue("receive_close");
                        }
                    } else {
                        receiveModePref.setValue("receive_close");
                    }
                } else {
                    xiaomiTransferPref.setChecked(
                            deviceMode == 2 && hasPermission);
                    String hostName = String.format(
                            getString(R.string.sub_title_mishare_switch), 10);
                    xiaomiTransferPref.setSummary(hostName);
                }
                updateNearShareStatus();
            }
        }

        private void registerForChange() {
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    // The one-argument onChange forwards to the two-argument one, so both callback
                    // paths end in updateReceiveMode on the main thread.
                    receiveModeObserver = new ContentObserver(handler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            onChange(selfChange, null);
                        }

                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            updateReceiveMode();
                        }
                    };
                    // Passing false for notifyForDescendants means only changes to this exact URI
                    // are reported.
                    contentResolver.registerContentObserver(SettingsUtils.getSwitchStatusUri(),
                            false, receiveModeObserver);
                    return;
                }
                MiShareLogger.debug(TAG, "registerForChange resolver is null");
                return;
            }
            MiShareLogger.debug(TAG, "registerForChange context is null");
        }

        private void registerOneHopStateObserver() {
            MiShareLogger.debug(TAG, "registerOneHopStateObserver");
            if (context == null) {
                return;
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                MiShareLogger.debug(TAG, "registerOneHopStateObserver, but resolver is null");
                return;
            }

            // Creates its own main-looper handler instead of the shared field, so callbacks still
            // arrive on the main thread.
            nearShareObserver = new ContentObserver(
                    new Handler(Looper.getMainLooper())) {
                public void onChange(boolean selfChange) {
                    onChange(selfChange, null);
                }

                public void onChange(boolean selfChange, Uri uri) {
                    updateNearShareStatus();
                }
            };

            resolver.registerContentObserver(SettingsUtils.getNearShareUri(), false, nearShareObserver);
        }

        /**
         * Unregisters only observers that were created. It does nothing when context or resolver
         * is null, the same cases in which registration created none.
         */
        private void unregisterObservers() {
            if (context == null) {
                return;
            }
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return;
            }
            if (receiveModeObserver != null) {
                contentResolver.unregisterContentObserver(receiveModeObserver);
            }
            if (nearShareObserver != null) {
                contentResolver.unregisterContentObserver(nearShareObserver);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Refreshes the near-share text on every start, so returning from another screen shows
            // the current state.
            updateNearShareStatus();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            MiShareLogger.debug(TAG, "onDestroy");
            unregisterObservers();
            unregisterNfcReceiver();
            if (context != null) {
                // Releases the binding made with BIND_AUTO_CREATE in onCreatePreferences.
                context.unbindService(serviceConnection);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The name is re-read on every resume so edits made in the system device-name editor
            // show up; posting runs the lookup after onResume returns.
            handler.post(() -> deviceNamePref.setText(getDeviceName()));
            // Re-reads the switch status, since permission or the stored switch may have changed
            // while the screen was paused.
            updateReceiveMode();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            String key = preference.getKey();
            if (key.equals("pref_key_enable_xiaomi_transfer")) {
                boolean open = (Boolean) o;
                setReceiveMode(open);
            } else if (key.equals("pref_key_enable_xiaomi_transfer_lyra")) {
                handleConnectClick((String) o);
            }
            // Returns true for every key so the preference keeps the new value; the stored switch
            // changes only through the broadcast, and the observer later resyncs the control.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent;
            String key = preference.getKey();
            boolean consumed = true;
            // Device name opens the system editor by intent action, and the other keys open this
            // app's own activities. Unknown keys return false and start nothing.
            if (key.equals("pref_key_device_name")) {
                intent = new Intent();
                intent.setAction("android.settings.DEVICE_NAME_EDIT");
            } else if (key.equals("pref_key_support_devices")) {
                intent = new Intent(getContext(), MiShareSupportDevicesActivity.class);
            } else if (key.equals("pref_key_privacy_setting")) {
                intent = new Intent(getContext(), MiSharePrivacySettingActivity.class);
            } else if (key.equals("pref_key_device_near_share")) {
                intent = new Intent(getContext(), MiShareNearShareActivity.class);
            } else {
                consumed = false;
                intent = null;
            }
            if (consumed) {
                // The device name editor lives in system settings, so only own pages get the package
                if (!key.equals("pref_key_device_name")) {
                    intent.setPackage("com.miui.mishare.connectivity");
                }
                startActivity(intent);
            }
            return consumed;
        }

        /**
         * Converts the drop-down value into the numeric status that updateReceiveMode reads:
         * receive_all_device gives 2, receive_same_account gives 1, and anything else gives 0. For
         * example, picking all devices broadcasts 2; once the stored status becomes 2, the
         * observer selects receive_all_device again.
         */
        private void handleConnectClick(String value) {
            MiShareLogger.debug(TAG, "handleConnectClick newValue: " + value);
            int switchType;
            if (value.equals("receive_all_device")) {
                switchType = 2;
            } else if (value.equals("receive_same_account")) {
                switchType = 1;
            } else {
                switchType = 0;
            }
            SwitchStateHelper.broadcastSwitchState(switchType);
        }

        /**
         * Checkbox variant: checked maps to 2 and unchecked to 0, so this control has no
         * same-account state.
         */
        private void setReceiveMode(boolean enable) {
            int switchType = enable ? 2 : 0;
            SwitchStateHelper.broadcastSwitchState(switchType);
        }

        /**
         * Lets callNfcService and the NFC receiver run the same step, first with false and on
         * retry with true.
         */
        private interface NfcTask {
            void execute(boolean isAfterWaitNfc);
        }
    }
}
