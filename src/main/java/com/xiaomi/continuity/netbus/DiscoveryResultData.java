/*
 * Carries a map of int keys to int result codes across a binder call. writeToParcel writes the map
 * with writeMap, and CREATOR passes the parcel to the private constructor, which reads it back
 * with readHashMap, so both sides must keep this single-map layout.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of NetBusManager.startDiscovery/stopDiscovery: one result code per medium type, the
 * discovery twin of AdvertisingResultData.
 */
public final class DiscoveryResultData implements Parcelable {

    public static final Creator<DiscoveryResultData> CREATOR = new Creator<DiscoveryResultData>() {
        @Override
        public DiscoveryResultData createFromParcel(Parcel in) {
            return new DiscoveryResultData(in);
        }

        @Override
        public DiscoveryResultData[] newArray(int size) {
            return new DiscoveryResultData[size];
        }
    };

    /**
     * The only constructor replaces this empty map with the one read from the parcel.
     */
    private Map<Integer, Integer> mDiscResult = new HashMap<>();

    private DiscoveryResultData(Parcel in) {
        this.mDiscResult = in.readHashMap(DiscoveryResultData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Medium type to its discovery result code (0 is success).
     */
    public Map<Integer, Integer> getDiscResult() {
        // Returns the held map itself, so a caller's changes show in later writeToParcel and
        // toString calls.
        return mDiscResult;
    }

    @Override
    public String toString() {
        return "DiscoveryResultData{" +
                "mDiscResult=" + mDiscResult +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.mDiscResult);
    }
}
