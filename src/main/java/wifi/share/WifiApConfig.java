/*
 * Holds the ssid, password, band flag and channel used to start or join a hotspot.
 */
package wifi.share;

import android.text.TextUtils;

public class WifiApConfig {
    public boolean use5GBand;
    public int channel;
    public String ssid;
    public String password;

    /**
     * Matches on ssid and password only, ignoring channel and band; a null argument throws.
     */
    public static boolean isSameConfig(WifiApConfig first, WifiApConfig second) {
        return TextUtils.equals(first.ssid, second.ssid) && TextUtils.equals(first.password, second.password);
    }

    @Override
    public String toString() {
        return "WifiApConfig{" +
                "use5GBand=" + use5GBand +
                ", ssid='" + ssid + '\'' +
                ", pwd='" + password + '\'' +
                ", channel='" + channel + '\'' +
                '}';
    }
}
