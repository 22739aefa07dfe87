/*
 * Holds a peer device's connection status and converts it between a UTF-8 JSON byte form and an
 * Android Parcel. toBytes writes the fields under short keys, adding the MAC only when the state
 * is 0 and the busy reason only when it is 1, and fromBytes reads that form back. The Parcel
 * constructor and writeToParcel must keep the same field order, and busyReason travels only in the
 * JSON form.
 */
package com.miui.mishare.connectivity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import utils.MimeTypeUtil;

public class DeviceStatus implements Parcelable {
    public static final int BUSY = 1;

    public static final int BUSY_NONE = 0;

    public static final int BUSY_REASON_AP = 2;

    public static final int BUSY_REASON_MIRROR = 1;

    public static final Creator<DeviceStatus> CREATOR = new Creator<DeviceStatus>() {

        @Override // android.os.Parcelable.Creator
        public DeviceStatus createFromParcel(Parcel in) {
            return new DeviceStatus(in);
        }

        @Override // android.os.Parcelable.Creator
        public DeviceStatus[] newArray(int size) {
            return new DeviceStatus[size];
        }
    };

    public static final int IDLE = 0;

    private static final String KEY_BUSY_REASON = "reason";

    private static final String KEY_P2P_MAC_ADDRESS = "mac";

    private static final String KEY_PUBLIC_KEY = "key";

    private static final String KEY_STATUS = "state";

    private static final String KEY_WIFI_FREQUENCY = "frequency";

    public int busyReason;

    public String p2pMacAddress;

    public String publicKey;

    public int state;

    public int wifiFrequency;

    public DeviceStatus() {
        // The no-argument constructor takes its key from MimeTypeUtil.getPublicKey, while the byte
        // constructor leaves publicKey null unless the JSON carries a non-empty key.
        this.publicKey = MimeTypeUtil.getPublicKey();
    }

    public DeviceStatus(byte[] bytes) {
        fromBytes(bytes);
    }

    /**
     * Reads in exactly the order writeToParcel writes: mac, state, key, frequency.
     */
    protected DeviceStatus(Parcel in) {
        this.p2pMacAddress = in.readString();
        this.state = in.readInt();
        this.publicKey = in.readString();
        this.wifiFrequency = in.readInt();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.p2pMacAddress);
        dest.writeInt(this.state);
        // Always written so the layout matches the Parcel constructor, which always reads it
        dest.writeString(this.publicKey);
        dest.writeInt(this.wifiFrequency);
    }

    public void fromBytes(byte[] in) {
        try {
            JSONObject json = new JSONObject(new String(in, StandardCharsets.UTF_8));
            // optString returns an empty string for a missing mac, so toLowerCase never sees null
            // and the stored address is always lowercase.
            this.p2pMacAddress = json.optString(KEY_P2P_MAC_ADDRESS).toLowerCase();
            this.state = json.optInt("state");
            this.busyReason = json.optInt(KEY_BUSY_REASON);
            this.wifiFrequency = json.optInt(KEY_WIFI_FREQUENCY);
            // A missing or empty key leaves the current publicKey unchanged rather than clearing
            // it.
            if (json.has(KEY_PUBLIC_KEY)) {
                String key = json.optString(KEY_PUBLIC_KEY);
                if (!TextUtils.isEmpty(key)) {
                    this.publicKey = key;
                }
            }
        } catch (JSONException e) {
        }
    }

    public byte[] toBytes() {
        byte[] bytes = null;
        try {
            JSONObject json = new JSONObject();
            json.put("state", this.state);
            // For example, state 0 with frequency 5180 gives state, mac, key and frequency
            // entries, while state 1 with reason 2 gives state, reason, key and frequency with no
            // mac.
            if (this.state == 0 && !TextUtils.isEmpty(this.p2pMacAddress)) {
                json.put(KEY_P2P_MAC_ADDRESS, this.p2pMacAddress);
            }
            if (this.state == 1) {
                json.put(KEY_BUSY_REASON, this.busyReason);
            }
            if (this.publicKey != null) {
                json.put(KEY_PUBLIC_KEY, this.publicKey);
            }
            json.put(KEY_WIFI_FREQUENCY, this.wifiFrequency);
            bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            return bytes;
        } catch (JSONException e) {
            // bytes is still null here, so callers get null when building the JSON fails.
            return bytes;
        }
    }

    @Override
    public String toString() {
        // Leaves out the key, busy reason and frequency.
        return "DeviceStatus{ mac=" + this.p2pMacAddress + ", state=" + this.state + " }";
    }
}
