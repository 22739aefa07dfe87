/*
 * Ties the near share setting to NFC state. When NFC turns off it disables near share and records
 * that it had been on. When NFC turns back on it restores near share only if that record is set,
 * then clears it.
 */
package com.miui.mishare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.miui.mishare.connectivity.SettingsUtils;

import app.util2.MiShareLogger;

public class NfcStateChangeReceiver extends BroadcastReceiver {

    private void handleAdapterState(Context context, boolean isEnabled) {
        boolean isNearShareEnabled = SettingsUtils.isNearShareEnabled(context);
        boolean lastState = SettingsUtils.isNearShareLastState(context);
        MiShareLogger.info("NfcStateChangeReceiver", "nfc state changed, isEnabled: " + isEnabled + ", isNearShareEnabled: " + isNearShareEnabled + ", lastState=" + lastState);
        if (!isEnabled) {
            // Example: near share on and NFC going off gives lastState true and near share false;
            // NFC coming back on sets near share true and lastState false. If near share was
            // already off, nothing is recorded and turning NFC on does not enable it.
            if (isNearShareEnabled) {
                SettingsUtils.setNearShareLastState(context, true);
                SettingsUtils.setNearShareEnabled(context, false);
                MiShareLogger.warn("NfcStateChangeReceiver", "nfc is off, set near share disable");
            }
        } else if (lastState) {
            SettingsUtils.setNearShareEnabled(context, true);
            SettingsUtils.setNearShareLastState(context, false);
            MiShareLogger.info("NfcStateChangeReceiver", "nfc is on, reset near share state to enable");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
            // The extra defaults to -1 when it is missing; that value and the turning-on and
            // turning-off states match no case and are ignored.
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1);
            switch (state) {
                case NfcAdapter.STATE_OFF:
                    handleAdapterState(context, false);
                    break;
                case NfcAdapter.STATE_ON:
                    handleAdapterState(context, true);
                    break;
            }
        }
    }
}
