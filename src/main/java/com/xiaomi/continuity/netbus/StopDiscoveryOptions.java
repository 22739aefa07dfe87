/*
 * Holds the medium type, data type and static flag used when stopping discovery, built through the
 * nested Builder and sent over a Parcel. The Parcel holds only medium type followed by data type,
 * with no version or length framing. The Parcel constructor reads those two ints in the same order
 * and forces the static flag to false. Builder setters go through the package-level static
 * mutators, and build returns the builder's own object.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Options for stopping discovery
 *
 */
public class StopDiscoveryOptions implements Parcelable {

    /**
     * creator
     */
    public static final Parcelable.Creator<StopDiscoveryOptions> CREATOR =
        new Parcelable.Creator<StopDiscoveryOptions>() {
            public StopDiscoveryOptions createFromParcel(Parcel in) {
                return new StopDiscoveryOptions(in);
            }

            public StopDiscoveryOptions[] newArray(int size) {
                return new StopDiscoveryOptions[size];
            }
        };

    private int mMediumType;
    /**
     * Holds the DiscoveryDataType getType code, not its ordinal, and defaults to the NORMAL code.
     */
    private int mDataType = DiscoveryOptions.DiscoveryDataType.NORMAL.getType();
    private boolean mIsStatic = false;

    private StopDiscoveryOptions() { }

    /**
     * Must read in the order writeToParcel writes. The static flag is not transmitted, so an
     * unmarshalled copy is never static.
     */
    public StopDiscoveryOptions(Parcel in) {
        this.mMediumType = in.readInt();
        this.mDataType = in.readInt();
        this.mIsStatic = false;
    }

    static void setMediumType(StopDiscoveryOptions options, int mediumType) {
        options.mMediumType = mediumType;
    }

    static void setDataType(StopDiscoveryOptions options, int dataType) {
        options.mDataType = dataType;
    }

    static void setStatic(StopDiscoveryOptions options, boolean isStatic) {
        options.mIsStatic = isStatic;
    }

    static int getMediumType(StopDiscoveryOptions options) {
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
     * Check whether is static
     *
     * @return True for static
     */
    public boolean isStatic() {
        return mIsStatic;
    }

    @Override
    public String toString() {
        return "StopDiscoveryOptions{" +
            "mMediumType=" + mMediumType +
            ", mDataType=" + mDataType +
            ", mIsStatic=" + mIsStatic +
            '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only two ints are written, unframed, so adding a field requires changing the reader in
        // step because nothing lets it skip unknown data.
        dest.writeInt(mMediumType);
        dest.writeInt(mDataType);
    }

    /**
     * Builder for StopDiscoveryOptions
     *
     */
    public static class Builder {
        /**
         * Every setter mutates this one object in place.
         */
        private final StopDiscoveryOptions mOptions = new StopDiscoveryOptions();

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
            // Combines with the existing bits by OR: 1 then 2 gives 3, and earlier bits can never
            // be cleared through the Builder.
            StopDiscoveryOptions.setMediumType(mOptions,
                (StopDiscoveryOptions.getMediumType(mOptions) | mediumType));
            return this;
        }

        /**
         * Set data type
         *
         * @param dataType Data type
         * @return Builder
         */
        public Builder setDataType(DiscoveryOptions.DiscoveryDataType dataType) {
            // A null data type fails here with NullPointerException.
            Objects.requireNonNull(dataType);
            StopDiscoveryOptions.setDataType(mOptions, dataType.getType());
            return this;
        }

        /**
         * Set static
         */
        public Builder setStatic(boolean isStatic) {
            StopDiscoveryOptions.setStatic(mOptions, isStatic);
            return this;
        }

        /**
         * Build
         *
         * @return StopDiscoveryOptions instance
         */
        public StopDiscoveryOptions build() {
            // Hands out the builder's own instance, so later setter calls still affect what was
            // returned.
            return mOptions;
        }
    }
}
