/*
 * Describes a device and carries it between processes as a Parcelable. It holds a type, name, id,
 * uid hash, group and no-group ids, discovery and connection medium-type ints, a cut-off flag and
 * two capability ints. Builder fills one instance through its setters and returns it from build,
 * and CREATOR rebuilds an instance through the Parcel constructor. The Parcel constructor reads
 * fields in the same sequence writeToParcel writes them, so adding a field means changing both in
 * step.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class DeviceInfo implements Parcelable {

    private int mDeviceType;
    private String mDeviceName;
    private String mDeviceId;
    private String mUidHash;

    private int mDiscMediumTypes;

    private int mConnMediumTypes;

    private boolean mIsCutOff;

    /**
     * Stored as a long and sent with writeLong, unlike the int group id.
     */
    private long mNoGroupId;

    private int mGroupId;

    private int mCapability;

    private int mCapabilityV2;

    /**
     * The read order is type, name, id, uid hash, group id, no-group id, discovery mediums,
     * connection mediums, then the cut-off byte; reading in any other order shifts every later
     * value.
     */
    public DeviceInfo(Parcel parcel) {
        mDeviceType = parcel.readInt();
        mDeviceName = parcel.readString();
        mDeviceId = parcel.readString();
        mUidHash = parcel.readString();
        mGroupId = parcel.readInt();
        mNoGroupId = parcel.readLong();
        mDiscMediumTypes = parcel.readInt();
        mConnMediumTypes = parcel.readInt();
        // Any nonzero byte reads as true, mirroring the 1 or 0 that writeToParcel writes.
        mIsCutOff = parcel.readByte() != 0;
    }

    /**
     * Public, so an empty instance can also be made directly; every int and long then starts at 0,
     * the strings at null and the cut-off flag at false.
     */
    public DeviceInfo() {}

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getUidHash() {
        return mUidHash;
    }

    /**
     * get discovery medium types
     * @return discovery medium types
     */
    public int getDiscoveryMediumTypes() {
        return mDiscMediumTypes;
    }

    /**
     * get connect medium types
     * @return connection medium types
     */
    public int getConnectMediumTypes() {
        return mConnMediumTypes;
    }

    /**
     * get cutoff flag
     * @return cutoff flag
     */
    public boolean getIsCutOff() {
        return mIsCutOff;
    }

    /**
     * get no-group id
     * @return no-group id
     */
    public long getNoGroupId() {
        return mNoGroupId;
    }

    /**
     * get group id
     * @return group id
     */
    public int getGroupId() {
        return mGroupId;
    }

    /**
     * get capability
     * @return capability
     */
    public int getCapability() {
        return mCapability;
    }

    /**
     * get capability v2
     * @return capability v2
     */
    public int getCapabilityV2() {
        return mCapabilityV2;
    }

    /**
     * Get string format of this object.
     */
    @Override
    public String toString() {
        // Both medium fields are shown in hex and decimal, so 18 prints as 0x12(18); the name and
        // id are wrapped in single quotes, while the uid hash is not.
        return "DeviceInfo{"
              + "mDeviceType=" + mDeviceType
              + ", mDeviceName='" + mDeviceName + '\''
              + ", mDeviceId='" + mDeviceId + '\''
              + ", mUidHash=" + mUidHash
              + ", mDiscMediumTypes=0x" + Integer.toHexString(mDiscMediumTypes)
                + "(" + mDiscMediumTypes + ")"
              + ", mConnMediumTypes=0x" + Integer.toHexString(mConnMediumTypes)
                + "(" + mConnMediumTypes + ")"
              + ", mIsCutOff=" + mIsCutOff
              + ", mCapability=" + mCapability
              + ", mCapabilityV2=" + mCapabilityV2 + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mDeviceType);
        parcel.writeString(mDeviceName);
        parcel.writeString(mDeviceId);
        parcel.writeString(mUidHash);
        parcel.writeInt(mGroupId);
        parcel.writeLong(mNoGroupId);
        parcel.writeInt(mDiscMediumTypes);
        parcel.writeInt(mConnMediumTypes);
        // The boolean goes over as one byte, 1 for true and 0 for false, and the Parcel
        // constructor reads it back.
        parcel.writeByte((byte) (mIsCutOff ? 1 : 0));
    }

    public static final Creator<DeviceInfo> CREATOR =
            new Creator<DeviceInfo>() {
                @Override
                public DeviceInfo createFromParcel(Parcel parcel) {
                    // Each call yields a fresh DeviceInfo filled from the parcel's current read
                    // position.
                    return new DeviceInfo(parcel);
                }

                @Override
                public DeviceInfo[] newArray(int size) {
                    return new DeviceInfo[size];
                }
            };

    /**
     * build returns the same object on each call, so setters used after build alter a DeviceInfo
     * that was already handed out.
     */
    public static class Builder {
        private final DeviceInfo mInfo;

        public Builder() {
            mInfo = new DeviceInfo();
        }

        public Builder setIsCutOff(boolean isCutOff) {
            mInfo.mIsCutOff = isCutOff;
            return this;
        }

        public Builder setNoGroupId(long noGroupId) {
            mInfo.mNoGroupId = noGroupId;
            return this;
        }

        public Builder setGroupId(int groupId) {
            mInfo.mGroupId = groupId;
            return this;
        }

        public Builder setDeviceType(int deviceType) {
            mInfo.mDeviceType = deviceType;
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            mInfo.mDeviceName = deviceName;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            // Throws NullPointerException for a null id, while setDeviceName accepts null.
            mInfo.mDeviceId = Objects.requireNonNull(deviceId);
            return this;
        }

        public Builder setUidHash(String uidHash) {
            // Rejects null with NullPointerException just like setDeviceId; an instance from the
            // no-argument constructor or from a Parcel can still hold null here.
            mInfo.mUidHash = Objects.requireNonNull(uidHash);
            return this;
        }

        /**
         * set discovery medium
         *
         * @param discoveryMediumTypes discovery medium types
         * @return builder
         */
        public Builder setDiscoveryMediumTypes(int discoveryMediumTypes) {
            mInfo.mDiscMediumTypes = discoveryMediumTypes;
            return this;
        }

        /**
         * set connect medium
         *
         * @param connectMediumTypes connect medium types
         * @return builder
         */
        public Builder setConnectMediumTypes(int connectMediumTypes) {
            mInfo.mConnMediumTypes = connectMediumTypes;
            return this;
        }

        /**
         * set capability
         * @param capability new capability
         * @return builder
         */
        public Builder setCapability(int capability) {
            mInfo.mCapability = capability;
            return this;
        }

        /**
         * set capability v2
         * @param capability new capability
         * @return builder
         */
        public Builder setCapabilityV2(int capability) {
            mInfo.mCapabilityV2 = capability;
            return this;
        }

        public DeviceInfo build() {
            return mInfo;
        }
    }
}
