/*
 * Carries the confirmation details for a channel (trust level, comparison number, app package and
 * signature, platform, medium, user data, system data, system-data RTM and device type) and moves
 * them across a Parcel with a version number so older and newer layouts can still be read.
 * writeToParcel always writes every field under localVer, while the Parcel constructor reads only
 * the fields that the stored version covers and leaves the rest at defaults. CREATOR reads a size
 * prefix, decodes the block, then jumps to the block's end so that trailing fields it does not
 * know are skipped. It can be built from a ConfirmInfo and turned back into one, but that path
 * carries only the six shared fields.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.netbus.SystemDataRtm;
import com.xiaomi.continuity.util.ParcelableUtil;

/**
 * ConfirmInfo params V2
 * Compared with the V1 version, add new parameters for suppor system data
 */

public class ConfirmInfoV2 implements Parcelable {
    private String mComparisonNumber;
    private String mAppPackage;
    private String mAppSignature;
    private int mDevicePlatformType;
    private int mMediumType;
    private String mUserData;
    private byte[] mSystemData;
    private int mTrustLevel;
    private SystemDataRtm mSysDataRtm;
    private int mDeviceType;
    /**
     * Layout versions, each adding one field to the parcel block: 1 adds mSystemData, 2 adds
     * mSysDataRtm and 3 adds mDeviceType.
     */
    private static final int verAddSystemData = 1;

    private static final int verAddSystemDataRtm = 2;

    private static final int verAddDeviceType = 3;

    /**
     * The version always written by writeToParcel; raising it requires adding a matching guarded
     * read in the Parcel constructor.
     */
    private static final int localVer = verAddDeviceType;

    /**
     * Leaves the system-data RTM null.
     */
    public ConfirmInfoV2(int trustLevel, String comparisonNumber, String appPackage,
                         String appSignature, int devicePlatformType, int mediumType,
                         String userData, byte[] systemData, int deviceType) {
        this(trustLevel, comparisonNumber, appPackage, appSignature, devicePlatformType, mediumType,
            userData, systemData, null, deviceType);
    }

    /**
     * Leaves the RTM null and the device type at 0.
     */
    public ConfirmInfoV2(int trustLevel, String comparisonNumber, String appPackage,
                         String appSignature, int devicePlatformType, int mediumType,
                         String userData, byte[] systemData) {
        this(trustLevel, comparisonNumber, appPackage, appSignature, devicePlatformType, mediumType,
            userData, systemData, null, 0);
    }

    public ConfirmInfoV2(int mTrustLevel, String mComparisonNumber, String mAppPackage,
                         String mAppSignature, int mDevicePlatformType, int mMediumType,
                         String mUserData, byte[] mSystemData, SystemDataRtm systemDataRtm,
                         int deviceType) {
        this.mTrustLevel = mTrustLevel;
        this.mComparisonNumber = mComparisonNumber;
        this.mAppPackage = mAppPackage;
        this.mAppSignature = mAppSignature;
        this.mDevicePlatformType = mDevicePlatformType;
        this.mMediumType = mMediumType;
        this.mUserData = mUserData;
        this.mSystemData = mSystemData;
        this.mSysDataRtm = systemDataRtm;
        this.mDeviceType = deviceType;
    }

    /**
     * Copies only the fields ConfirmInfo has; user data, system data and RTM become null and the
     * device type becomes 0.
     */
    public ConfirmInfoV2(ConfirmInfo info) {
        this(info.getTrustLevel(), info.getComparisonNumber(), info.getAppPackage(),
            info.getAppSignature(), info.getDevicePlatformType(), info.getMediumType(), null, null,
                null, 0);
    }

    /**
     * Reads in the same order writeToParcel writes, stopping at the fields the given version
     * covers; for example a version-1 block yields system data but a null RTM and device type 0.
     */
    public ConfirmInfoV2(Parcel in, int version) {
        mTrustLevel = in.readInt();
        mComparisonNumber = in.readString();
        mAppPackage = in.readString();
        mAppSignature = in.readString();
        mDevicePlatformType = in.readInt();
        mMediumType = in.readInt();
        mUserData = in.readString();

        if (version >= verAddSystemData) {
            mSystemData = in.createByteArray();
        }

        if (version >= verAddSystemDataRtm) {
            mSysDataRtm = in.readParcelable(SystemDataRtm.class.getClassLoader());
        }

        // Blocks older than version 3 have no device-type int, so 0 is used instead of reading
        // past the block.
        mDeviceType = (version >= verAddDeviceType ? in.readInt() : 0);
    }

    public ConfirmInfoV2() {
    }

    public static final Creator<ConfirmInfoV2> CREATOR = new Creator<ConfirmInfoV2>() {
        @Override
        public ConfirmInfoV2 createFromParcel(Parcel p) {
            // The size counts the bytes from just after this int to the end of the block, version
            // included.
            int size = p.readInt();
            int current = p.dataPosition();
            int version = p.readInt();

            ConfirmInfoV2 instance = new ConfirmInfoV2(p, version);

            // Jumping to current + size skips fields added by a newer writer; for example a
            // version-5 block is read up to mDeviceType and the unknown tail is passed over, so
            // the next value in the Parcel lines up.
            p.setDataPosition(current + size);
            return instance;
        }

        @Override
        public ConfirmInfoV2[] newArray(int size) {
            return new ConfirmInfoV2[size];
        }
    };

    public String getAppPackage() {
        return mAppPackage;
    }

    public String getAppSignature() {
        return mAppSignature;
    }

    public String getComparisonNumber() {
        return mComparisonNumber;
    }

    public int getDevicePlatformType() {
        return mDevicePlatformType;
    }

    public int getMediumType() {
        return mMediumType;
    }

    public int getTrustLevel() {
        return mTrustLevel;
    }

    public String getUserData() {
        return mUserData;
    }

    public void setUserData(String userData) {
        mUserData = userData;
    }

    /**
     * Drops user data, system data, RTM and device type, since ConfirmInfo holds only the shared
     * fields.
     */
    public ConfirmInfo toConfirmInfo() {
        return new ConfirmInfo(mTrustLevel, mComparisonNumber, mAppPackage, mAppSignature,
            mDevicePlatformType, mMediumType);
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (parcel, parcelFlags) -> {
            dest.writeInt(localVer);
            dest.writeInt(mTrustLevel);
            dest.writeString(mComparisonNumber);
            dest.writeString(mAppPackage);
            dest.writeString(mAppSignature);
            dest.writeInt(mDevicePlatformType);
            dest.writeInt(mMediumType);
            dest.writeString(mUserData);

            dest.writeByteArray(mSystemData);

            // Written even when null, because the reader always expects this slot at version 2 and
            // above.
            dest.writeParcelable(mSysDataRtm, parcelFlags);

            dest.writeInt(mDeviceType);
        });
    }
}
