/*
 * Holds discovery settings built through Builder and sends them across a Parcel as a fixed
 * sequence: three ints (medium, data type, frequency), then four boolean bytes. Unlike
 * StartAdvertisingOptionsV2, it writes no version or size prefix, so the reader and writer must
 * match field for field.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class StartDiscoveryOptions implements Parcelable {
    /**
     * Bit mask built up by OR in Builder.setMediumType.
     */
    private int mMediumType;
    private int mDataType = DiscoveryOptions.DiscoveryDataType.NORMAL.getType();
    private boolean mSameAccount;
    private boolean mSameGroup;
    private boolean mSameNoGroup;
    private boolean mRealtimeDiscovery;
    /**
     * Ordinal of DiscoveryFrequency, so reordering that enum changes what stored values mean.
     */
    private int mFrequency;

    public static final Creator<StartDiscoveryOptions> CREATOR = new Creator<StartDiscoveryOptions>() {
        @Override
        public StartDiscoveryOptions createFromParcel(Parcel in) {
            return new StartDiscoveryOptions(in);
        }

        @Override
        public StartDiscoveryOptions[] newArray(int size) {
            return new StartDiscoveryOptions[size];
        }
    };

    /**
     * The order must match writeToParcel exactly; without a length prefix, a field added on one
     * side only shifts every value read after it.
     */
    private StartDiscoveryOptions(Parcel in) {
        mMediumType = in.readInt();
        mDataType = in.readInt();
        mFrequency = in.readInt();
        mSameAccount = in.readByte() != 0;
        mSameGroup = in.readByte() != 0;
        mSameNoGroup = in.readByte() != 0;
        mRealtimeDiscovery = in.readByte() != 0;
    }

    /**
     * Used only by Builder; unset fields keep medium 0, frequency ordinal 0, the NORMAL data type
     * and false flags.
     */
    private StartDiscoveryOptions() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDataType() {
        return mDataType;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public int getMediumType() {
        return mMediumType;
    }

    public boolean isRealtimeDiscovery() { return mRealtimeDiscovery; }

    public boolean isSameAccount() {
        return mSameAccount;
    }

    public boolean isSameGroup() {
        return mSameGroup;
    }

    public boolean isSameNoGroup() {
        return mSameNoGroup;
    }

    @Override
    public String toString() {
        // mSameGroup and mSameNoGroup are not included in this text.
        return "StartDiscoveryOptions{"
                + "mMediumType=" + mMediumType
                + ", mFrequency=" + mFrequency
                + ", mDataType=" + mDataType
                + ", mSameAccount=" + mSameAccount
                + ", mRealtime=" + mRealtimeDiscovery
                + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes raw fields with no version or size prefix, so a reader expecting another layout
        // misreads the data.
        out.writeInt(mMediumType);
        out.writeInt(mDataType);
        out.writeInt(mFrequency);
        // Each boolean is written as 1 or 0, and the reader maps any nonzero byte back to true.
        out.writeByte((byte) (mSameAccount ? 1 : 0));
        out.writeByte((byte) (mSameGroup ? 1 : 0));
        out.writeByte((byte) (mSameNoGroup ? 1 : 0));
        out.writeByte((byte) (mRealtimeDiscovery ? 1 : 0));
    }

    public static class Builder {
        /**
         * build() returns this instance itself, so later setter calls also change options already
         * built.
         */
        private final StartDiscoveryOptions mOptions;

        public Builder() {
            mOptions = new StartDiscoveryOptions();
        }

        public StartDiscoveryOptions build() {
            return mOptions;
        }

        public Builder setDataType(DiscoveryOptions.DiscoveryDataType type) {
            Objects.requireNonNull(type);
            mOptions.setDataType(type.getType());
            return this;
        }

        public Builder setFrequency(DiscoveryOptions.DiscoveryFrequency frequency) {
            Objects.requireNonNull(frequency);
            // Stores the ordinal, not the enum.
            mOptions.setFrequency(frequency.ordinal());
            return this;
        }

        public Builder setMediumType(int mediumType) {
            // Adds bits rather than replacing them: setMediumType(2) then setMediumType(8) leaves
            // 10, and no setter clears them.
            mOptions.setMediumType(mOptions.getMediumTypeOf() | mediumType);
            return this;
        }

        public Builder setRealtimeDiscovery(boolean realtimeDiscovery) {
            mOptions.setRealtimeDiscovery(realtimeDiscovery);
            return this;
        }

        public Builder setSameAccount(boolean sameAccount) {
            mOptions.setSameAccount(sameAccount);
            return this;
        }

        public Builder setSameGroup(boolean sameGroup){
            mOptions.setSameGroup(sameGroup);
            return this;
        }

        public Builder setSameNoGroup(boolean sameNoGroup){
            mOptions.setSameNoGroup(sameNoGroup);
            return this;
        }
    }

    /**
     * Read helper so Builder can OR new bits into the current mask.
     */
    private int getMediumTypeOf() {
        return mMediumType;
    }

    private void setFrequency(int ordinal) {
        mFrequency = ordinal;
    }

    private void setDataType(int type) {
        mDataType = type;
    }

    private void setMediumType(int mediumType) {
        mMediumType = mediumType;
    }

    private void setRealtimeDiscovery(boolean realtimeDiscovery) {
        mRealtimeDiscovery = realtimeDiscovery;
    }

    private void setSameAccount(boolean sameAccount) {
        mSameAccount = sameAccount;
    }

    private void setSameGroup(boolean sameGroup) {
        mSameGroup = sameGroup;
    }

    private void setSameNoGroup(boolean sameNoGroup) {
        mSameNoGroup = sameNoGroup;
    }
}
