/*
 * Parcelable map from medium type to a per-medium result code, filled only through its Builder and
 * sent across a Parcel as one map.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class AdvertisingResultData implements Parcelable {

    public static final Creator<AdvertisingResultData> CREATOR = new Creator<AdvertisingResultData>() {
        @Override
        public AdvertisingResultData createFromParcel(Parcel in) {
            return new AdvertisingResultData(in);
        }

        @Override
        public AdvertisingResultData[] newArray(int size) {
            return new AdvertisingResultData[size];
        }
    };

    private Map<Integer, Integer> mAdvResult = new HashMap<>();

    private AdvertisingResultData() {}

    private AdvertisingResultData(Parcel in) {
        // Replaces the default empty map with the one read from the Parcel, in the format writeMap
        // produced.
        this.mAdvResult = in.readHashMap(AdvertisingResultData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live map rather than a copy; the Builder adds its entries through this
     * reference.
     */
    public Map<Integer, Integer> getAdvResult() {
        return mAdvResult;
    }

    @Override
    public String toString() {
        return "AdvertisingResultData{" +
                "mAdvResult=" + mAdvResult +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.mAdvResult);
    }

    /**
     * Every call edits one shared instance and build returns that same object, so a repeated
     * medium type overwrites its earlier result and setters used after build change the built
     * object.
     */
    public static class Builder {
        private final AdvertisingResultData advResultData = new AdvertisingResultData();

        public Builder() {
        }

        public Builder setMediumResult(int mediumType, int result) {
            advResultData.getAdvResult().put(mediumType, result);
            return this;
        }

        public AdvertisingResultData build() {
            return advResultData;
        }
    }
}
