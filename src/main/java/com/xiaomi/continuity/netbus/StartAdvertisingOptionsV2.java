/*
 * Carries advertising settings across a Parcel as a versioned, size-prefixed block and converts
 * them to and from StartAdvertisingOptions. Builder and the StartAdvertisingOptions constructor
 * fill the private fields. writeToParcel emits a version number and then the fields. CREATOR reads
 * a byte count, lets the Parcel constructor read the fields for that version, then jumps to the
 * end of the block so any appended fields are skipped. mIsStatic lives only in memory: it is not
 * written and reads back as false.
 */
package com.xiaomi.continuity.netbus;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

import java.util.Objects;

/**
 * Advertising private options
 */
public final class StartAdvertisingOptionsV2 implements Parcelable {
    /**
     * Bit mask: each Builder.setMediumType call ORs more bits into it.
     */
    private int mMediumType;
    private int mDataType = AdvertisingOptions.AdvertisingDataType.NORMAL.getType();
    /**
     * Ordinal of AdvertisingFrequency; toStartAdvertisingOptions indexes values() with it, so
     * reordering that enum changes what stored values mean.
     */
    private int mFrequency;
    private boolean mWaitForEnvSatisfied = false;
    private boolean mWorkWhenScreenOff = false;
    private boolean mIsStatic = false;
    private int mAdvExtFlag = 0;

    /**
     * Version this class writes; verStartAdvOpt below is the lowest version whose block carries
     * mAdvExtFlag.
     */
    private static final int localVer = 1;
    private static final int verStartAdvOpt = 1;

    public static final Creator<StartAdvertisingOptionsV2> CREATOR =
                    new Creator<StartAdvertisingOptionsV2>() {
        @Override
        public StartAdvertisingOptionsV2 createFromParcel(Parcel in) {
            // The int read here is the length of the block that follows it, and mark is where that
            // block begins.
            int total = in.readInt();
            int mark = in.dataPosition();
            // A negative length, or one longer than the remaining data, is rejected before any
            // field is read.
            if (total < 0 || total > in.dataAvail()) {
                throw new BadParcelableException("Invalid StartAdvertisingOptionsV2 size: " + total);
            }
            StartAdvertisingOptionsV2 opt = new StartAdvertisingOptionsV2(in);
            // If reading this version's fields consumed more than the declared length, the block
            // is malformed. For example, a declared length of 40 with 28 bytes consumed passes,
            // and the remaining 12 are skipped below.
            if (in.dataPosition() - mark > total) {
                throw new BadParcelableException("Invalid StartAdvertisingOptionsV2 size: " + total);
            }
            // jump past the whole size-prefixed block, skipping fields this version does not know
            in.setDataPosition(mark + total);
            return opt;
        }

        @Override
        public StartAdvertisingOptionsV2[] newArray(int size) {
            return new StartAdvertisingOptionsV2[size];
        }
    };

    private StartAdvertisingOptionsV2(Parcel in) {
        // Reads must follow the exact order of writeToParcel, because the Parcel holds no field
        // names.
        int ver = in.readInt();
        mMediumType = in.readInt();
        mDataType = in.readInt();
        mFrequency = in.readInt();
        mWaitForEnvSatisfied = in.readByte() != 0;
        mWorkWhenScreenOff = in.readByte() != 0;
        // mIsStatic is not part of the wire format, so it resets on every read.
        mIsStatic = false;

        // A version 0 block ends before the flag, so mAdvExtFlag keeps its default of 0.
        if (ver >= verStartAdvOpt) {
            mAdvExtFlag = in.readInt();
        }
    }

    /**
     * Used only by Builder, so a fresh instance has medium 0, frequency ordinal 0 and the NORMAL
     * data type.
     */
    private StartAdvertisingOptionsV2() {
    }

    /**
     * Copies the medium type, data type and frequency of the given options.
     */
    public StartAdvertisingOptionsV2(StartAdvertisingOptions opt) {
        mMediumType = opt.getMediumType();
        mDataType = opt.getDataType();
        mFrequency  = opt.getFrequency();
        // Only the three copied fields come from opt; the flags, static marker and extension flag
        // are reset here.
        mWaitForEnvSatisfied = false;
        mWorkWhenScreenOff = false;
        mIsStatic = false;
        mAdvExtFlag = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAdvExtFlag() {
        return mAdvExtFlag;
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

    public boolean isStatic() {
        return mIsStatic;
    }

    public boolean isWaitForEnvSatisfied() {
        return mWaitForEnvSatisfied;
    }

    public boolean isWorkWhenScreenOff() {
        return mWorkWhenScreenOff;
    }

    /**
     * Only medium, data type and frequency carry over; the two booleans, static marker and
     * extension flag are dropped. A frequency outside the range of values() throws
     * ArrayIndexOutOfBoundsException.
     */
    public StartAdvertisingOptions toStartAdvertisingOptions() {
        return new StartAdvertisingOptions.Builder()
                .setMediumType(mMediumType)
                .setDataType(AdvertisingOptions.AdvertisingDataType.valueOf(mDataType))
                .setFrequency(AdvertisingOptions.AdvertisingFrequency.values()[mFrequency])
                .build();
    }

    @Override
    public String toString() {
        return "StartAdvertisingOptionsV2{"
                + "mMediumType=" + mMediumType
                + ", mDataType=" + mDataType
                + ", mFrequency=" + mFrequency
                + ", mWaitForEnvSatisfied=" + mWaitForEnvSatisfied
                + ", mIsStatic=" + mIsStatic
                + ", mWorkWhenScreenOff=" + mWorkWhenScreenOff
                + ", mAdvExtFlag=" + mAdvExtFlag
                + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order inside the lambda must match the Parcel constructor, and CREATOR expects the
        // block to be preceded by its length.
        ParcelableUtil.writeToParcel(out, flags, (p, f) -> {
            // version first, so readers know which optional fields follow
            out.writeInt(localVer);

            out.writeInt(mMediumType);
            out.writeInt(mDataType);
            out.writeInt(mFrequency);
            out.writeByte((byte) (mWaitForEnvSatisfied ? 1 : 0));
            out.writeByte((byte) (mWorkWhenScreenOff ? 1 : 0));
            // Fields appended after this one would be skipped by version 1 readers through the
            // jump in CREATOR.
            out.writeInt(mAdvExtFlag);
        });
    }

    /**
     * Builder class for {@link StartAdvertisingOptionsV2}.
     * Please refer to {@link StartAdvertisingOptionsV2.Builder#Builder()} for details.
     */
    public static class Builder {
        /**
         * build() returns this same instance, so setter calls made after build() still change the
         * returned options.
         */
        private final StartAdvertisingOptionsV2 mOptions;

        /**
         * construct a Builder with no initial parameters.
         */
        public Builder() {
            mOptions = new StartAdvertisingOptionsV2();
        }

        /**
         * Starts from empty options, so the copied medium mask equals opt's; later setMediumType
         * calls OR further bits into it.
         */
        public Builder(StartAdvertisingOptions opt) {
            mOptions = new StartAdvertisingOptionsV2();
            mOptions.setMediumType(opt.getMediumType());
            mOptions.setDataType(opt.getDataType());
            mOptions.setFrequency(opt.getFrequency());
        }

        /**
         * generate a {@link StartAdvertisingOptionsV2}
         *
         * @return the options instance held by this builder
         */
        public StartAdvertisingOptionsV2 build() {
            return mOptions;
        }

        public Builder setAdvExtFlag(int advExtFlag) {
            mOptions.setAdvExtFlag(advExtFlag);
            return this;
        }

        public Builder setDataType(AdvertisingOptions.AdvertisingDataType type) {
            Objects.requireNonNull(type);
            // Stores the numeric value from getType(), which toStartAdvertisingOptions turns back
            // into an enum with valueOf.
            mOptions.setDataType(type.getType());
            return this;
        }

        public Builder setFrequency(AdvertisingOptions.AdvertisingFrequency frequency) {
            Objects.requireNonNull(frequency);
            // Stores the ordinal, not the enum.
            mOptions.setFrequency(frequency.ordinal());
            return this;
        }

        public Builder setMediumType(int mediumType) {
            // Adds bits rather than replacing them: setMediumType(1) then setMediumType(4) leaves
            // 5, and no setter clears bits.
            mOptions.setMediumType(mOptions.getMediumTypeOf() | mediumType);
            return this;
        }

        public Builder setStatic(boolean isStatic) {
            mOptions.setStatic(isStatic);
            return this;
        }

        public Builder setWaitForEnvSatisfied(boolean waitForEnvSatisfied) {
            mOptions.setWaitForEnvSatisfied(waitForEnvSatisfied);
            return this;
        }

        public Builder setWorkWhenScreenOff(boolean workWhenScreenOff) {
            mOptions.setWorkWhenScreenOff(workWhenScreenOff);
            return this;
        }
    }

    /**
     * Read helper so Builder can OR new bits into the current mask.
     */
    private int getMediumTypeOf() {
        return mMediumType;
    }

    private void setAdvExtFlag(int advExtFlag) {
        mAdvExtFlag = advExtFlag;
    }

    private void setDataType(int type) {
        mDataType = type;
    }

    private void setFrequency(int ordinal) {
        mFrequency = ordinal;
    }

    private void setStatic(boolean isStatic) {
        mIsStatic = isStatic;
    }

    private void setMediumType(int mediumType) {
        mMediumType = mediumType;
    }

    private void setWaitForEnvSatisfied(boolean waitForEnvSatisfied) {
        mWaitForEnvSatisfied = waitForEnvSatisfied;
    }

    private void setWorkWhenScreenOff(boolean workWhenScreenOff) {
        mWorkWhenScreenOff = workWhenScreenOff;
    }
}
