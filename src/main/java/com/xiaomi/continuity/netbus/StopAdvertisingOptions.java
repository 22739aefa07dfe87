/*
 * Holds the medium type, data type and static flag used when stopping advertising, filled in
 * through the nested Builder. The Parcel form is two bare ints, medium type then data type, with
 * no version or length. The constructor reads them back in that order and always leaves the static
 * flag false. Builder setters write through the package-level static mutators, and build returns
 * the builder's own instance.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Options for stopping advertising
 *
 */
public class StopAdvertisingOptions implements Parcelable {

    /**
     * creator
     */
    public static final Parcelable.Creator<StopAdvertisingOptions> CREATOR =
        new Parcelable.Creator<StopAdvertisingOptions>() {
            public StopAdvertisingOptions createFromParcel(Parcel in) {
                return new StopAdvertisingOptions(in);
            }

            public StopAdvertisingOptions[] newArray(int size) {
                return new StopAdvertisingOptions[size];
            }
        };

    private int mMediumType;
    /**
     * Holds the enum's getType code rather than its ordinal, and stays at the NORMAL code if the
     * Builder never sets it.
     */
    private int mDataType = AdvertisingOptions.AdvertisingDataType.NORMAL.getType();
    private boolean mIsStatic = false;

    private StopAdvertisingOptions() { }

    /**
     * Reads must match writeToParcel's order. The static flag is not in the parcel, so it is reset
     * to false.
     */
    public StopAdvertisingOptions(Parcel in) {
        this.mMediumType = in.readInt();
        this.mDataType = in.readInt();
        this.mIsStatic = false;
    }

    static void setMediumType(StopAdvertisingOptions options, int mediumType) {
        options.mMediumType = mediumType;
    }

    static void setDataType(StopAdvertisingOptions options, int dataType) {
        options.mDataType = dataType;
    }

    static void setStatic(StopAdvertisingOptions options, boolean isStatic) {
        options.mIsStatic = isStatic;
    }

    static int getMediumType(StopAdvertisingOptions options) {
        return options.mMediumType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get medium type
     *
     * @return Medium type
     */
    public int getMediumType() {
        return mMediumType;
    }

    /**
     * Get data type
     *
     * @return Data type
     */
    public int getDataType() {
        return mDataType;
    }

    /**
     * Check whether static
     *
     * @return True for static
     */
    public boolean isStatic() {
        return mIsStatic;
    }

    @Override
    public String toString() {
        return "StopAdvertisingOptions{" +
            "mMediumType=" + mMediumType +
            ", mDataType=" + mDataType +
            '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is exactly two ints with no version or length, so the Parcel constructor
        // cannot skip fields added here and both sides must change together.
        dest.writeInt(mMediumType);
        dest.writeInt(mDataType);
    }

    /**
     * Builder for StopAdvertisingOptions
     *
     */
    public static class Builder {
        /**
         * A single options object per Builder, mutated in place by each setter.
         */
        private final StopAdvertisingOptions mOptions = new StopAdvertisingOptions();

        /**
         * Constructor
         */
        public Builder() { }

        /**
         * Set medium type
         *
         * @param mediumType Medium type
         * @return Builder
         */
        public Builder setMediumType(int mediumType) {
            // ORs into the current value, so medium types accumulate: 2 then 8 gives 10, and a bit
            // once set cannot be removed.
            StopAdvertisingOptions.setMediumType(mOptions,
                (StopAdvertisingOptions.getMediumType(mOptions) | mediumType));
            return this;
        }

        /**
         * Set data type
         *
         * @param dataType Data type
         * @return Builder
         */
        public Builder setDataType(AdvertisingOptions.AdvertisingDataType dataType) {
            // A null data type throws NullPointerException here.
            Objects.requireNonNull(dataType);
            StopAdvertisingOptions.setDataType(mOptions, dataType.getType());
            return this;
        }

        /**
         * Set static
         */
        public Builder setStatic(boolean isStatic) {
            StopAdvertisingOptions.setStatic(mOptions, isStatic);
            return this;
        }

        /**
         * Build
         *
         * @return StopAdvertisingOptions instance
         */
        public StopAdvertisingOptions build() {
            // Returns the same instance on every call, so setter calls after build also change the
            // already returned options.
            return mOptions;
        }
    }
}
