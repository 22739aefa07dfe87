/*
 * Static checks for sharing: which channel codes are offered, the stored channel setting with a
 * fallback, and whether NFC sharing can run right now.
 */
package app.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.miui.mishare.connectivity.SettingsUtils;

import app.lyra.LyraManager;

public abstract class ShareCapabilities {
    public static int[] getSupportedChannels() {
        // Channel 1 is offered only when MiShare is supported; 0 and 2 are always offered.
        if (!LyraManager.isSupportMiShare()) {
            return new int[]{0, 2};
        }
        return new int[]{0, 1, 2};
    }

    public static int getChannelMode(Context context) {
        int currentChannel = SettingsUtils.getSwitchStatus(context);
        // A stored value of -1 becomes 0; any other value is returned unchanged.
        return currentChannel == -1 ? 0 : currentChannel;
    }

    public static boolean isNfcReady(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // A device with no NFC adapter yields false rather than failing.
        return SettingsUtils.isNearShareEnabled(context) && nfcAdapter != null && nfcAdapter.isEnabled();
    }
}
