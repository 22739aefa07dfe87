/*
 * Options for starting advertising: medium bits, a data type code and a frequency code. They cross
 * a Parcel as three ints, medium first, then data type, then frequency. Only the Builder or
 * CREATOR can make instances. A new instance starts with the NORMAL data type, medium 0 and
 * frequency 0.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

@SuppressWarnings("unused")
public final class StartAdvertisingOptions implements Parcelable {
    public static final Creator<StartAdvertisingOptions> CREATOR = new Creator<StartAdvertisingOptions>() {
        @Override
        public StartAdvertisingOptions createFromParcel(Parcel in) {
            return new StartAdvertisingOptions(in);
        }

        @Override
        public StartAdvertisingOptions[] newArray(int size) {
            return new StartAdvertisingOptions[size];
        }
    };

    private int mMediumType;
    private int mDataType;
    private int mFrequency;

    private StartAdvertisingOptions(Parcel in) {
        // The NORMAL default is replaced at once by the value read two lines below.
        mDataType = AdvertisingOptions.AdvertisingDataType.NORMAL.getType();
        mMediumType = in.readInt();
        mDataType = in.readInt();
        mFrequency = in.readInt();
    }

    /**
     * Without a call to setDataType, built options carry the NORMAL data type code.
     */
    private StartAdvertisingOptions() {
        mDataType = AdvertisingOptions.AdvertisingDataType.NORMAL.getType();
    }

    public int getMediumType() {
        return mMediumType;
    }

    private void setMediumType(int mediumType) {
        mMediumType = mediumType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDataType() {
        return mDataType;
    }

    private void setDataType(int dataType) {
        mDataType = dataType;
    }

    public int getFrequency() {
        return mFrequency;
    }

    private void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    @Override
    public String toString() {
        return "StartAdvertisingOptions{" +
                "mMediumType=" + mMediumType +
                ", mDataType=" + mDataType +
                ", mFrequency=" + mFrequency +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (medium, data type, frequency) must match the read order in the Parcel
        // constructor.
        dest.writeInt(mMediumType);
        dest.writeInt(mDataType);
        dest.writeInt(mFrequency);
    }

    public static class Builder {
        /**
         * The builder holds one instance and build returns it each time, so setters called after
         * build still change the built object.
         */
        private final StartAdvertisingOptions mOptions = new StartAdvertisingOptions();

        public StartAdvertisingOptions build() {
            return mOptions;
        }

        public Builder setDataType(AdvertisingOptions.AdvertisingDataType advertisingDataType) {
            // A null type throws NullPointerException here.
            Objects.requireNonNull(advertisingDataType);
            mOptions.setDataType(advertisingDataType.getType());
            return this;
        }

        public Builder setFrequency(AdvertisingOptions.AdvertisingFrequency advertisingFrequency) {
            Objects.requireNonNull(advertisingFrequency);
            // Stores the enum ordinal, so the first constant gives 0 and the second gives 1.
            // Reordering the enum's constants changes the number sent.
            mOptions.setFrequency(advertisingFrequency.ordinal());
            return this;
        }

        public Builder setMediumType(int mediumType) {
            // Each call ORs its bits into the current mask. Calling with 1 and then 4 gives 5, and
            // no setter can remove a bit.
            mOptions.setMediumType(mOptions.getMediumType() | mediumType);
            return this;
        }
    }
}
