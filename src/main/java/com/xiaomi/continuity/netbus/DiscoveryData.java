/*
 * Carries one piece of discovery data across a Parcel: a medium type, an int data type and two
 * optional byte arrays. Builder fills a single private instance through package-level setters.
 * writeToParcel and the Parcel constructor agree on a layout of two ints followed by two
 * count-prefixed arrays. getDataType turns the stored int into a
 * DiscoveryOptions.DiscoveryDataType.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Arrays;

/**
 * Discovery 过程数据类
 *
 */
public final class DiscoveryData implements Parcelable {

    private int mMediumType;

    private int mDataType;

    private byte[] mData;

    private byte[] mExtendData;

    private DiscoveryData() {
    }

    /**
     * A count of 0 leaves the field null, so an empty array written by the other side arrives as
     * null rather than as a zero-length array.
     */
    private DiscoveryData(Parcel in) {
        mMediumType = in.readInt();
        mDataType = in.readInt();
        int size = in.readInt();
        if (size > 0) {
            mData = new byte[size];
            // readByteArray reads the length header that writeByteArray put ahead of the bytes,
            // separate from the count read above. The array sized from that count must match this
            // header.
            in.readByteArray(mData);
        }
        size = in.readInt();
        if (size > 0) {
            mExtendData = new byte[size];
            in.readByteArray(mExtendData);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        out.writeInt(mMediumType);
        out.writeInt(mDataType);
        // Null and empty arrays are both written as a single 0 count with no array after it, and
        // the reader treats that as absent.
        if (mData == null || mData.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(mData.length);
            out.writeByteArray(mData);
        }
        if (mExtendData == null || mExtendData.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(mExtendData.length);
            out.writeByteArray(mExtendData);
        }
    }

    public int getMediumType() {
        return mMediumType;
    }

    /**
     * The type is stored as a raw int and converted on each call through
     * DiscoveryDataType.valueOf. Builder.setDataType does not check the code it is given.
     */
    public DiscoveryOptions.DiscoveryDataType getDataType() {
        return DiscoveryOptions.DiscoveryDataType.valueOf(mDataType);
    }

    /**
     * Returns the stored array itself, so any change the caller makes shows in this object and in
     * later parcels.
     */
    public byte[] getData() {
        return mData;
    }

    public byte[] getExtendData() {
        return mExtendData;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the bytes as signed decimals and prints a null array as "null".
        return "DiscoveryData{" +
                "mMediumType=" + mMediumType +
                ", mDataType=" + mDataType +
                ", mData=" + Arrays.toString(mData) +
                ", mExtendData=" + Arrays.toString(mExtendData) +
                '}';
    }

    public static final Creator<DiscoveryData> CREATOR = new Creator<DiscoveryData>() {
        @Override
        public DiscoveryData createFromParcel(Parcel in) {
            return new DiscoveryData(in);
        }

        @Override
        public DiscoveryData[] newArray(int size) {
            return new DiscoveryData[size];
        }
    };

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    /*package*/ static void setMediumType(DiscoveryData data, int mediumType) {
        data.mMediumType = mediumType;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    /*package*/ static void setDataType(DiscoveryData data, int dataType) {
        data.mDataType = dataType;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    /*package*/ static void setData(DiscoveryData data, byte[] value) {
        data.mData = value;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    /*package*/ static void setExtendData(DiscoveryData data, byte[] value) {
        data.mExtendData = value;
    }

    /**
     * build returns the same instance every time, and arrays are kept as passed in, with null
     * allowed.
     */
    public static class Builder {
        private final DiscoveryData mData;

        public Builder() {
            mData = new DiscoveryData();
        }

        public DiscoveryData build() {
            return mData;
        }

        public Builder setMediumType(int mediumType) {
            DiscoveryData.setMediumType(mData, mediumType);
            return this;
        }

        public Builder setDataType(int dataType) {
            DiscoveryData.setDataType(mData, dataType);
            return this;
        }

        public Builder setData(byte[] data) {
            DiscoveryData.setData(mData, data);
            return this;
        }

        public Builder setExtendData(byte[] extendData) {
            DiscoveryData.setExtendData(mData, extendData);
            return this;
        }
    }
}
