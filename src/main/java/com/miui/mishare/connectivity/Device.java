/*
 * Holds one peer's connection record (identity, auth flag, state, callback, config) plus a Bundle
 * of advertised attributes that typed getters read. isInfoChanged compares two such Bundles key by
 * key to tell whether a fresh advertisement differs from the stored one.
 */
package com.miui.mishare.connectivity;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.mishare.ConnectionConfig;
import com.miui.mishare.IConnectionCallback;

public class Device {
    public boolean authed;
    public IConnectionCallback callback;
    public ConnectionConfig config;
    public String deviceId;
    public final Bundle extras = new Bundle();
    /**
     * Package-private, unlike the other fields, so only code in this package can set it directly.
     */
    boolean pending;
    public int state;

    /**
     * Returns true at the first listed key that differs. A key absent from both Bundles reads as
     * null, false or 0, so it counts as equal. Keys outside this list, such as "transfer_mode" or
     * "turbo_mode", never make it return true. A null Bundle argument throws.
     */
    public static boolean isInfoChanged(Bundle curr, Bundle old) {
        return !TextUtils.equals(curr.getString("ble_ad"), old.getString("ble_ad")) || !TextUtils.equals(curr.getString("nickname"), old.getString("nickname")) || curr.getBoolean("nickname_has_more") != old.getBoolean("nickname_has_more") || curr.getInt("sgnt") != old.getInt("sgnt") || curr.getInt("mc") != old.getInt("mc") || curr.getInt("dc") != old.getInt("dc") || curr.getBoolean("5g") != old.getBoolean("5g") || curr.getBoolean("uwb_hit") != old.getBoolean("uwb_hit") || curr.getBoolean("support_2.0") != old.getBoolean("support_2.0") || curr.getInt("uwb_rank") != old.getInt("uwb_rank") || curr.getBoolean("global_device") != old.getBoolean("global_device") || !TextUtils.equals(curr.getString("manufacture"), old.getString("manufacture")) || !TextUtils.equals(curr.getString("model"), old.getString("model"));
    }

    public Device(String id) {
        this.deviceId = id;
    }

    /**
     * True when either the advertised "sgnt" value or the config's guiding network type is 2. A
     * null config leaves only the advertised value to decide.
     */
    public boolean isHotspotGuided() {
        return this.extras.getInt("sgnt") == 2 || (this.config != null && this.config.getGuidingNetworkType() == 2);
    }

    public boolean isTransferMode() {
        return this.extras.getInt("transfer_mode") == 1;
    }

    public boolean isTurboMode() {
        return this.extras.getBoolean("turbo_mode", false);
    }

    /**
     * Accepts exactly "sgnt" 1 or 2, so any device that is hotspot-guided by advertisement is also
     * connectable. A missing key reads 0 and is not connectable.
     */
    public boolean isConnectable() {
        return this.extras.getInt("sgnt") == 1 || this.extras.getInt("sgnt") == 2;
    }

    @Override
    public String toString() {
        return "Device{ id=" + this.deviceId + ", auth=" + this.authed + ", state=" + this.state + ", cb=" + this.callback + ", conf=" + this.config + ", extras=" + this.extras + "}";
    }
}
