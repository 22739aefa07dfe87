/*
 * Carries the details of a channel before it is confirmed: trust level, a comparison number, the
 * requesting app's package and signature, the device platform type and the connection medium.
 * Values are set only through the constructors and read through getters. The object is parcelled
 * as six fields in a fixed order, with no version or length prefix. ChannelListenerTransport wraps
 * it in a ConfirmInfoV2 for the older confirm callback.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通道确认之前的信息pojo类
 */
public class ConfirmInfo implements Parcelable {

    private int mTrustLevel;
    private String mComparisonNumber;
    private String mAppPackage;
    private String mAppSignature;
    private int mDevicePlatformType;
    private int mMediumType;

    /**
     * Leaves the ints at 0 and the strings null.
     */
    public ConfirmInfo() {

    }

    public ConfirmInfo(int trustLevel, String comparisonNumber, String appPackage,
                       String appSignature, int devicePlatformType, int mediumType) {
        mTrustLevel = trustLevel;
        mComparisonNumber = comparisonNumber;
        mAppPackage = appPackage;
        mAppSignature = appSignature;
        mDevicePlatformType = devicePlatformType;
        mMediumType = mediumType;
    }

    /**
     * Public, so other code can read a ConfirmInfo straight from a parcel; it must follow
     * writeToParcel's field order exactly.
     */
    public ConfirmInfo(Parcel in) {
        mTrustLevel = in.readInt();
        mComparisonNumber = in.readString();
        mAppPackage = in.readString();
        mAppSignature = in.readString();
        mDevicePlatformType = in.readInt();
        mMediumType = in.readInt();
    }

    public static final Creator<ConfirmInfo> CREATOR = new Creator<ConfirmInfo>() {
        @Override
        public ConfirmInfo createFromParcel(Parcel in) {
            return new ConfirmInfo(in);
        }

        @Override
        public ConfirmInfo[] newArray(int size) {
            return new ConfirmInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTrustLevel);
        dest.writeString(mComparisonNumber);
        dest.writeString(mAppPackage);
        dest.writeString(mAppSignature);
        dest.writeInt(mDevicePlatformType);
        dest.writeInt(mMediumType);
    }

    public int getTrustLevel() {
        return mTrustLevel;
    }

    public String getComparisonNumber() {
        return mComparisonNumber;
    }

    public String getAppPackage() {
        return mAppPackage;
    }

    public String getAppSignature() {
        return mAppSignature;
    }

    public int getDevicePlatformType() {
        return mDevicePlatformType;
    }

    public int getMediumType() {
        return mMediumType;
    }
}
