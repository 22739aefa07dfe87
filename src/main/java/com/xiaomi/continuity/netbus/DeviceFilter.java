/*
 * Holds filter criteria, three boolean flags and an int of medium types, and moves them between
 * processes as a Parcelable. Instances are built through Builder, whose setters write straight
 * into one private instance. CREATOR rebuilds them through the public Parcel constructor. The
 * one-byte-per-flag layout that writeToParcel writes must be read back in exactly that order.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceFilter implements Parcelable {

    public DeviceFilter(Parcel in) {
        // Reads the three flag bytes before the int, matching writeToParcel; any nonzero byte
        // counts as true.
        mSameAccount = in.readByte() != 0;
        mSameGroup = in.readByte() != 0;
        mSameNoGroup = in.readByte() != 0;
        mMediumTypes = in.readInt();
    }

    public static final Creator<DeviceFilter> CREATOR = new Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel in) {
            return new DeviceFilter(in);
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };

    private boolean mSameAccount;
    private boolean mSameGroup;
    private boolean mSameNoGroup;
    private int mMediumTypes;

    /**
     * The flags keep their default false, so a Builder with no setter calls yields all-false flags
     * and medium types 0.
     */
    private DeviceFilter() {
        mMediumTypes = 0;
    }

    public int getMediumTypes() {
        return mMediumTypes;
    }

    public boolean getSameAccount() {
        return mSameAccount;
    }

    public boolean getSameGroup() {
        return mSameGroup;
    }

    public boolean getSameNoGroup() {
        return mSameNoGroup;
    }

    @Override
    public String toString() {
        return "DeviceFilter {mMediumTypes=" + mMediumTypes
                + ", mSameAccount=" + mSameAccount
                + ", mSameGroup=" + mSameGroup
                + ", mSameNoGroup=" + mSameNoGroup + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mSameAccount ? 1 : 0));
        dest.writeByte((byte) (mSameGroup ? 1 : 0));
        dest.writeByte((byte) (mSameNoGroup ? 1 : 0));
        dest.writeInt(mMediumTypes);
    }

    /**
     * build returns the same instance each time, so two build calls give one shared object, and
     * later filter calls change it.
     */
    public static class Builder {
        private final DeviceFilter mInfo;

        public Builder() {
            mInfo = new DeviceFilter();
        }

        public Builder filterMediumTypes(int mediumTypes) {
            mInfo.mMediumTypes = mediumTypes;
            return this;
        }

        public Builder filterSameAccount(boolean sameAccount) {
            mInfo.mSameAccount = sameAccount;
            return this;
        }

        public Builder filterSameGroup(boolean sameGroup) {
            mInfo.mSameGroup = sameGroup;
            return this;
        }

        public Builder filterSameNoGroup(boolean sameNoGroup) {
            mInfo.mSameNoGroup = sameNoGroup;
            return this;
        }

        public DeviceFilter build() {
            return mInfo;
        }
    }
}
