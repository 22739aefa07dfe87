/*
 * Parcelable holder for a report's extra-field map, together with the elapsedRealtime creation
 * time and timeout that decide when the entry expires.
 */
package com.xiaomi.continuity.report;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

class StoredInfo implements Parcelable{
    private static final String TAG = ConstantCommon.TAG + StoredInfo.class.getSimpleName();
    private Map mMap;
    private boolean mIsPermanent;
    private long mTimeout;
    private long mCreatedTime;

    /**
     * A timeout of 0 or less marks the entry permanent, so isOverTime never reports it expired.
     */
    public StoredInfo(Map map, long timeout, long createdTime) {
        mMap = map;
        mTimeout = timeout;
        mCreatedTime = createdTime;
        mIsPermanent = timeout <= 0;
    }
   /**
    * Reads the map, timeout, creation time and permanent flag in the order writeToParcel writes
    * them; the map is filled into a new HashMap.
    */
   public StoredInfo(Parcel in) {
       mMap = new HashMap();
        in.readMap(mMap, StoredInfo.class.getClassLoader());
        mTimeout = in.readLong();
        mCreatedTime = in.readLong();
        mIsPermanent = in.readByte() != 0;
    }
    public long getCreatedTime() {
        return this.mCreatedTime;
    }

    public Map getMap() {
        return this.mMap;
    }

    /**
     * Strictly greater than the timeout. With creation at 10,000 ms and a timeout of 3,000, the
     * entry is over at 13,500 (an offset of 3,500), but not at exactly 13,000.
     */
    public boolean isOverTime() {
        if (mIsPermanent) {
            return false;
        }
        long timeOffset = SystemClock.elapsedRealtime() - mCreatedTime;
        Log.d(TAG, "time offset: " + timeOffset);
        return timeOffset > mTimeout;
    }

    @NonNull
    @Override
    public String toString() {
        return "StoredInfo{"
                +"mMap="
                + mMap.toString()
                + ", mIsPermanent="
                + mIsPermanent
                + ", mTimeout="
                + mTimeout
                + '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        // This write order is what the Parcel constructor reads back; the permanent flag is stored
        // as one byte, 1 or 0.
        parcel.writeMap(mMap);
        parcel.writeLong(mTimeout);
        parcel.writeLong(mCreatedTime);
        parcel.writeByte((byte) (mIsPermanent ? 1 : 0));
    }
    public static final Creator<StoredInfo> CREATOR =
            new Creator<StoredInfo>() {
                @Override
                public StoredInfo createFromParcel(@NonNull Parcel in) {
                    return new StoredInfo(in);
                }

                @Override
                public StoredInfo[] newArray(int size) {
                    return new StoredInfo[size];
                }
            };

}
