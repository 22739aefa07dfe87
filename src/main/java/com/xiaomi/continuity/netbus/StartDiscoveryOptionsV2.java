/*
 * Holds the options for starting device discovery and carries them across a Parcel tagged with a
 * version number, so a reader that knows fewer fields still decodes the ones it knows. Callers
 * fill it through the nested Builder, whose setters write through the package-level static
 * mutators, and build hands back the builder's own instance. writeToParcel always stamps version 2
 * and writes every field. The Parcel constructor reads the base fields, then reads each versioned
 * group only when the stamped version reaches it. toStartDiscoveryOptions maps the base fields
 * back onto StartDiscoveryOptions and leaves out the later flags.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

import java.util.Objects;

/**
 * Discovery options
 *
 */
public final class StartDiscoveryOptionsV2 implements Parcelable {
    /**
     * Version this class writes. The Parcel constructor compares the incoming version against the
     * verAdd constants below, so appending fields means raising this value and adding a matching
     * constant and read gate.
     */
    private static final int localVer = 2;

    /**
     * First version whose payload carries the range strategy and gear type. A version 0 payload
     * leaves both at their field defaults.
     */
    private static final int verAddRange = 1;
    /**
     * First version whose payload carries privacy security, the extension flag and the auto scan
     * period.
     */
    private static final int verAddPrivacySecurityAndExtFlag = 2;

    /**
     * creator
     */
    public static final Parcelable.Creator<StartDiscoveryOptionsV2> CREATOR =
    new Parcelable.Creator<StartDiscoveryOptionsV2>() {
        // Expects an int byte length ahead of the payload, and reads the options starting just
        // after it.
        public StartDiscoveryOptionsV2 createFromParcel(Parcel in) {
            final int len = in.readInt();
            final int pos = in.dataPosition();
            final StartDiscoveryOptionsV2 options = new StartDiscoveryOptionsV2(in);
            // Jumps to the end of the declared payload however much the constructor consumed, so
            // fields appended by a newer writer are skipped and the next value in the Parcel is
            // read from the right place. Example: len 60 read at pos 100 leaves the Parcel at 160,
            // even if only 48 bytes were understood.
            in.setDataPosition(pos + len);

            return options;
        }

        public StartDiscoveryOptionsV2[] newArray(int size) {
            return new StartDiscoveryOptionsV2[size];
        }
    };

    private int mMediumType;
    private int mFrequency;
    /**
     * Holds the enum's getType code, not its ordinal, and toStartDiscoveryOptions decodes it again
     * with DiscoveryDataType.valueOf.
     */
    private int mDataType = DiscoveryOptions.DiscoveryDataType.NORMAL.getType();
    private boolean mSameAccount;
    private boolean mSameGroup;
    private boolean mSameNoGroup;
    private boolean mRealtimeDiscovery;
    private boolean mWaitForEnvSatisfied = false;
    private boolean mWorkWhenScreenOff = false;
    private boolean mIsStatic = false;
    /**
     * Range strategy and auto scan period hold enum ordinals, as does frequency when the Builder
     * sets it, so reordering those enums changes the meaning of stored and parcelled values.
     */
    private int mRangeStrategy = DiscoveryOptions.DiscoveryRangeStrategy.NONE.ordinal();
    private int mRangeGearType = 0;
    private int mPrivacySecurity = 0;
    private int mDiscExtFlag = 0;
    private int mDiscAutoScanPeriod = DiscoveryOptions.DiscoveryAutoScanPeriod.NONE.ordinal();

    /**
     * Only the Builder uses this constructor, and every field keeps its initializer default until
     * a setter runs.
     */
    private StartDiscoveryOptionsV2() { }

    /**
     * Reads must follow writeToParcel's order exactly, because Parcel values carry no names and
     * cannot be skipped or reordered.
     */
    private StartDiscoveryOptionsV2(Parcel in) {
        final int ver = in.readInt();
        mMediumType = in.readInt();
        mDataType = in.readInt();
        mFrequency = in.readInt();
        mSameAccount = in.readByte() != 0;
        mSameGroup = in.readByte() != 0;
        mSameNoGroup = in.readByte() != 0;
        mRealtimeDiscovery = in.readByte() != 0;
        mWaitForEnvSatisfied = in.readByte() != 0;
        mWorkWhenScreenOff = in.readByte() != 0;
        // The static flag is never parcelled, so an unmarshalled copy always reports false
        // whatever the sender set.
        mIsStatic = false;
        // Worked case: a version 1 payload reads the range pair and skips the block below. It
        // keeps privacy security 0, extension flag 0 and the NONE scan period ordinal.
        if (ver >= verAddRange) {
            mRangeStrategy = in.readInt();
            mRangeGearType = in.readInt();
        }
        if (ver >= verAddPrivacySecurityAndExtFlag) {
            mPrivacySecurity = in.readInt();
            mDiscExtFlag = in.readInt();
            mDiscAutoScanPeriod = in.readInt();
        }
    }

    /**
     * Copies only the base fields from the older options type and resets the later flags to their
     * defaults. Range strategy and gear type keep their field initializers.
     */
    public StartDiscoveryOptionsV2(StartDiscoveryOptions options) {
        this.mMediumType = options.getMediumType();
        this.mDataType = options.getDataType();
        this.mFrequency = options.getFrequency();
        this.mSameAccount = options.isSameAccount();
        this.mSameGroup = options.isSameGroup();
        this.mSameNoGroup = options.isSameNoGroup();
        this.mRealtimeDiscovery = options.isRealtimeDiscovery();
        this.mWaitForEnvSatisfied = false;
        this.mWorkWhenScreenOff = false;
        this.mIsStatic = false;
        this.mPrivacySecurity = 0;
        this.mDiscExtFlag = 0;
        this.mDiscAutoScanPeriod = DiscoveryOptions.DiscoveryAutoScanPeriod.NONE.ordinal();
    }

    /**
     * These package-level mutators are the write path the Builder uses. Each one assigns the value
     * as given, with no validation or bit merging.
     */
    static void setPrivacySecurity(StartDiscoveryOptionsV2 options, int privacySecurity) {
        options.mPrivacySecurity = privacySecurity;
    }

    static void setDiscExtFlag(StartDiscoveryOptionsV2 options, int discExtFlag) {
        options.mDiscExtFlag = discExtFlag;
    }

    static void setStatic(StartDiscoveryOptionsV2 options, boolean isStatic) {
        options.mIsStatic = isStatic;
    }

    static void setMediumType(StartDiscoveryOptionsV2 options, int mediumType) {
        options.mMediumType = mediumType;
    }

    static void setFrequency(StartDiscoveryOptionsV2 options, int frequency) {
        options.mFrequency = frequency;
    }

    static void setDataType(StartDiscoveryOptionsV2 options, int dataType) {
        options.mDataType = dataType;
    }

    static void setSameAccount(StartDiscoveryOptionsV2 options, boolean sameAccount) {
        options.mSameAccount = sameAccount;
    }

    static void setSameGroup(StartDiscoveryOptionsV2 options, boolean sameGroup) {
        options.mSameGroup = sameGroup;
    }

    static void setSameNoGroup(StartDiscoveryOptionsV2 options, boolean sameNoGroup) {
        options.mSameNoGroup = sameNoGroup;
    }

    static void setRealtimeDiscovery(StartDiscoveryOptionsV2 options, boolean realtimeDiscovery) {
        options.mRealtimeDiscovery = realtimeDiscovery;
    }

    static void setWaitForEnvSatisfied(StartDiscoveryOptionsV2 options, boolean waitForEnvSatisfied) {
        options.mWaitForEnvSatisfied = waitForEnvSatisfied;
    }

    static int getMediumType(StartDiscoveryOptionsV2 options) {
        return options.mMediumType;
    }

    static void setDiscAutoScanPeriod(StartDiscoveryOptionsV2 options, int discAutoScanPeriod) {
        options.mDiscAutoScanPeriod = discAutoScanPeriod;
    }

    static void setWorkWhenScreenOff(StartDiscoveryOptionsV2 options, boolean workWhenScreenOff) {
        options.mWorkWhenScreenOff = workWhenScreenOff;
    }

    static void setRangeStrategy(StartDiscoveryOptionsV2 options, int rangeStrategy) {
        options.mRangeStrategy = rangeStrategy;
    }

    static void setRangeGearType(StartDiscoveryOptionsV2 options, int rangeGearType) {
        options.mRangeGearType = rangeGearType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get medium type
     */
    public int getMediumType() {
        return mMediumType;
    }

    /**
     * Get frequency
     */
    public int getFrequency() {
        return mFrequency;
    }

    /**
     * Get data type
     */
    public int getDataType() {
        return mDataType;
    }

    /**
     * Check whether same account
     *
     * @return true for same account
     */
    public boolean isSameAccount() {
        return mSameAccount;
    }

    /**
     * Check whether same group
     *
     * @return true for same group
     */
    public boolean isSameGroup() {
        return mSameGroup;
    }

    /**
     * Check whether same no group
     *
     * @return true for same no group
     */
    public boolean isSameNoGroup() {
        return mSameNoGroup;
    }

    /**
     * Check whether realtime discovery
     *
     * @return true for realtime discovery
     */
    public boolean isRealtimeDiscovery() {
        return mRealtimeDiscovery;
    }

    /**
     * Check whether wait for environment satisfied
     *
     * @return true for wait for environment satisfied
     */
    public boolean isWaitForEnvSatisfied() {
        return mWaitForEnvSatisfied;
    }

    /**
     * Check whether work when screen off
     *
     * @return true for work when screen off
     */
    public boolean isWorkWhenScreenOff() {
        return mWorkWhenScreenOff;
    }

    /**
     * Check whether static
     *
     * @return true for static
     */
    public boolean isStatic() {
        return mIsStatic;
    }

    /**
     * Get discovery range strategy
     *
     * @return discovery range strategy
     */
    public int getRangingStrategy() {
        return mRangeStrategy;
    }

    public int getRangeGearType() {
        return mRangeGearType;
    }
    public int getPrivacySecurity() {
        return mPrivacySecurity;
    }
    public int getDiscExtFlag() {
        return mDiscExtFlag;
    }
    /**
     * get the DiscAutoScanPeriod
     * @return current period.
     */
    public int getDiscAutoScanPeriod() {
        return mDiscAutoScanPeriod;
    }

    /**
     * dump to StartDiscoveryOptions
     *
     * @return StartDiscoveryOptions
     */
    public StartDiscoveryOptions toStartDiscoveryOptions() {
        // The enum conversions here can throw. The frequency is used as an index into
        // DiscoveryFrequency.values(), so a stored value below 0 or past the last constant raises
        // ArrayIndexOutOfBoundsException.
        return new StartDiscoveryOptions.Builder()
            .setMediumType(mMediumType)
            .setDataType(DiscoveryOptions.DiscoveryDataType.valueOf(mDataType))
            .setFrequency(DiscoveryOptions.DiscoveryFrequency.values()[mFrequency])
            .setSameAccount(mSameAccount)
            .setSameGroup(mSameGroup)
            .setSameNoGroup(mSameNoGroup)
            .setRealtimeDiscovery(mRealtimeDiscovery)
            .build();
    }

    @Override
    public String toString() {
        return "StartDiscoveryOptionsV2{" +
            "mMediumType=" + mMediumType +
            ", mFrequency=" + mFrequency +
            ", mDataType=" + mDataType +
            ", mSameAccount=" + mSameAccount +
            ", mRealtime=" + mRealtimeDiscovery +
            ", mWaitForEnvSatisfied=" + mWaitForEnvSatisfied +
            ", mIsStatic=" + mIsStatic +
            ", mWorkWhenScreenOff=" + mWorkWhenScreenOff +
            ", mRangeStrategy=" + mRangeStrategy +
            ", mRangeGearType=" + mRangeGearType +
            ", mPrivacySecurity=" + mPrivacySecurity +
            ", mDiscExtFlag=" + mDiscExtFlag +
            ", mDiscAutoScanPeriod=" + mDiscAutoScanPeriod +
            '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The block is wrapped by ParcelableUtil, while createFromParcel reads a leading int
        // length and seeks past it, so the two must keep agreeing on that framing.
        ParcelableUtil.writeToParcel(dest, flags, (d, f) -> {
            // Always writes the current version and every versioned group in the same order the
            // Parcel constructor reads them.
            dest.writeInt(localVer);
            dest.writeInt(mMediumType);
            dest.writeInt(mDataType);
            dest.writeInt(mFrequency);
            dest.writeByte(mSameAccount ? (byte)1 : (byte)0);
            dest.writeByte(mSameGroup ? (byte)1 : (byte)0);
            dest.writeByte(mSameNoGroup ? (byte)1 : (byte)0);
            dest.writeByte(mRealtimeDiscovery ? (byte)1 : (byte)0);
            dest.writeByte(mWaitForEnvSatisfied ? (byte)1 : (byte)0);
            dest.writeByte(mWorkWhenScreenOff ? (byte)1 : (byte)0);
            dest.writeInt(mRangeStrategy);
            dest.writeInt(mRangeGearType);
            dest.writeInt(mPrivacySecurity);
            dest.writeInt(mDiscExtFlag);
            dest.writeInt(mDiscAutoScanPeriod);
        });
    }

    /**
     * Builder for Start Discovery Options
     *
     */
    public static class Builder {
        /**
         * One options object is created per Builder and mutated in place by every setter.
         */
        private final StartDiscoveryOptionsV2 mOptions = new StartDiscoveryOptionsV2();

        /**
         * Default constructor
         */
        public Builder() {
        }

        /**
         * Constructor
         */
        public Builder(StartDiscoveryOptions options) {
            // A fresh options object starts at medium type 0, so a plain assignment here gives the
            // same result as the OR in setMediumType.
            StartDiscoveryOptionsV2.setMediumType(mOptions, options.getMediumType());
            StartDiscoveryOptionsV2.setDataType(mOptions, options.getDataType());
            StartDiscoveryOptionsV2.setFrequency(mOptions, options.getFrequency());
            StartDiscoveryOptionsV2.setSameAccount(mOptions, options.isSameAccount());
            StartDiscoveryOptionsV2.setSameGroup(mOptions, options.isSameGroup());
            StartDiscoveryOptionsV2.setSameNoGroup(mOptions, options.isSameNoGroup());
            StartDiscoveryOptionsV2.setRealtimeDiscovery(mOptions, options.isRealtimeDiscovery());
        }

        /**
         * add medium type
         */
        public Builder setMediumType(int mediumType) {
            // Medium type accumulates as a bit set: setMediumType(1) then setMediumType(4) yields
            // 5, and no call can clear a bit already set.
            StartDiscoveryOptionsV2.setMediumType(mOptions,
                (StartDiscoveryOptionsV2.getMediumType(mOptions) | mediumType));
            return this;
        }

        /**
         * set frequency
         */
        public Builder setFrequency(DiscoveryOptions.DiscoveryFrequency frequency) {
            // Stores the enum ordinal, which toStartDiscoveryOptions later uses as an index into
            // values().
            Objects.requireNonNull(frequency);
            StartDiscoveryOptionsV2.setFrequency(mOptions, frequency.ordinal());
            return this;
        }

        /**
         * set data type
         */
        public Builder setDataType(DiscoveryOptions.DiscoveryDataType dataType) {
            Objects.requireNonNull(dataType);
            StartDiscoveryOptionsV2.setDataType(mOptions, dataType.getType());
            return this;
        }

        /**
         * set same account
         */
        public Builder setSameAccount(boolean sameAccount) {
            StartDiscoveryOptionsV2.setSameAccount(mOptions, sameAccount);
            return this;
        }

        /**
         * set same group
         */
        public Builder setSameGroup(boolean sameGroup) {
            StartDiscoveryOptionsV2.setSameGroup(mOptions, sameGroup);
            return this;
        }

        /**
         * set same no group
         */
        public Builder setSameNoGroup(boolean sameNoGroup) {
            StartDiscoveryOptionsV2.setSameNoGroup(mOptions, sameNoGroup);
            return this;
        }

        /**
         * set realtime discovery
         */
        public Builder setRealtimeDiscovery(boolean realtimeDiscovery) {
            StartDiscoveryOptionsV2.setRealtimeDiscovery(mOptions, realtimeDiscovery);
            return this;
        }

        /**
         * set wait for environment satisfied
         */
        public Builder setWaitForEnvSatisfied(boolean waitForEnvSatisfied) {
            StartDiscoveryOptionsV2.setWaitForEnvSatisfied(mOptions, waitForEnvSatisfied);
            return this;
        }

        /**
         * set work when screen off
         */
        public Builder setWorkWhenScreenOff(boolean workWhenScreenOff) {
            StartDiscoveryOptionsV2.setWorkWhenScreenOff(mOptions, workWhenScreenOff);
            return this;
        }

        /**
         * set static
         */
        public Builder setStatic(boolean isStatic) {
            StartDiscoveryOptionsV2.setStatic(mOptions, isStatic);
            return this;
        }

        /**
         * set discovery range strategy
         */
        public Builder setRangeStrategy(DiscoveryOptions.DiscoveryRangeStrategy strategy) {
            // A null strategy throws NullPointerException here rather than at parcel time.
            Objects.requireNonNull(strategy);
            StartDiscoveryOptionsV2.setRangeStrategy(mOptions, strategy.ordinal());
            return this;
        }

        public Builder setRangeGearType(int rangeGearType) {
            StartDiscoveryOptionsV2.setRangeGearType(mOptions, rangeGearType);
            return this;
        }

        public Builder setPrivacySucurity(int privacySecurity) {
            StartDiscoveryOptionsV2.setPrivacySecurity(mOptions, privacySecurity);
            return this;
        }

        public Builder setDiscExtFlag(int discExtFlag) {
            StartDiscoveryOptionsV2.setDiscExtFlag(mOptions, discExtFlag);
            return this;
        }

        /**
         * There is no null check here, so a null period fails with NullPointerException when
         * ordinal() is called.
         */
        public Builder setDiscAutoScanPeriod(DiscoveryOptions.DiscoveryAutoScanPeriod period) {
            StartDiscoveryOptionsV2.setDiscAutoScanPeriod(mOptions, period.ordinal());
            return this;
        }

        /**
         * build
         */
        public StartDiscoveryOptionsV2 build() {
            // Returns the builder's own instance rather than a copy. Setter calls made after build
            // still change the object already returned, and building twice gives the same object.
            return mOptions;
        }
    }
}
