/*
 * Carries a single int, the rtm sync-send support value, across a Parcel inside a versioned,
 * length-framed block. writeToParcel writes the version and then the value inside ParcelableUtil's
 * wrapper. createFromParcel reads a length and a version, decodes the value, then seeks to the end
 * of the block. Instances cannot change after construction and are made through the nested
 * Builder.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

/**
 * system datas to rtm
 *
 */
public class SystemDataRtm implements Parcelable {
    private static final int localVer = 2;

    private static final int verAddSystemDataRtm = 2;

    /**
     * parcelable interface
     */
    public static final Parcelable.Creator<SystemDataRtm> CREATOR = new Parcelable.Creator<SystemDataRtm>() {
        @Override
        public SystemDataRtm createFromParcel(Parcel in) {
            final int len = in.readInt();
            final int pos = in.dataPosition();
            // The version is read here and passed to the constructor, which reads the single int
            // whatever the version is.
            final int ver = in.readInt();
            final SystemDataRtm result = new SystemDataRtm(in, ver);
            // Seeking to pos plus len skips any fields a newer writer appended after the value and
            // leaves the Parcel aligned for the next read.
            in.setDataPosition(pos + len);
            return result;
        }

        @Override
        public SystemDataRtm[] newArray(int size) {
            return new SystemDataRtm[size];
        }
    };

    private final int mRtmSupportSyncSend;
    /**
     * systemDataRtm constructor.
     */
    private SystemDataRtm(int rtmSupportSyncSend) {
        this.mRtmSupportSyncSend = rtmSupportSyncSend;
    }

    /**
     * parcel constructor
     */
    public SystemDataRtm(Parcel in, int ver) {
        mRtmSupportSyncSend = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * get rtm support sync send
     */
    public int getRtmSupportSyncSend() {
        return mRtmSupportSyncSend;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (d, f) -> {
            d.writeInt(localVer);

            d.writeInt(mRtmSupportSyncSend);
        });
    }

    /**
     * builder class
     */
    public static final class Builder {
        private int mRtmSupportSyncSend;

        /**
         * Creates a new instance on each call, and a value never set defaults to 0.
         */
        public SystemDataRtm build() {
            return new SystemDataRtm(mRtmSupportSyncSend);
        }

        public Builder setRtmSupportSyncSend(int rtmSupportSyncSend) {
            mRtmSupportSyncSend = rtmSupportSyncSend;
            return this;
        }
    }
}
