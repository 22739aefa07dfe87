/*
 * Describes a channel's dynamic status: a medium type, a feature name and a Bundle of values keyed
 * by the names declared here. Instances are built directly or through Builder and travel as a
 * Parcelable. Inside ParcelableUtil.writeToParcel the body is a version int, the medium type, the
 * feature string and the bundle. CREATOR reads a leading length first and afterwards jumps past
 * it, so the body constructor works only once that length has been consumed.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

/**
 * describe a channel dynamic optional
 */

public class ChannelFeatureInfo implements Parcelable {
    /**
     * Feature name for transfer status; the constants below starting with transfer are keys for
     * its values in the bundle.
     */
    public static final String CHANNEL_STATUS_FEATURE_TRANSFER = "transfer";
    public static final String CHANNEL_STATUS_TRANSFER_WINDOWS_SEND = "transferWindowSend";
    public static final String CHANNEL_STATUS_TRANSFER_WINDOWS_WAIT = "transferRttWindowsWait";
    public static final String CHANNEL_STATUS_TRANSFER_BLOCK_TIME = "transferBlockTime";
    public static final String CHANNEL_STATUS_TRANSFER_SMOOTH_RTT = "transferRttSmooth";
    public static final String CHANNEL_STATUS_TRANSFER_AVG_RTT = "transferRttAvg";
    public static final String CHANNEL_STATUS_TRANSFER_MIN_RTT = "transferRttMin";
    public static final String CHANNEL_STATUS_TRANSFER_MAX_RTT = "transferRttMax";
    public static final String CHANNEL_STATUS_TRANSFER_CACHE_PACKET_CNT = "transferCachePacketCount";
    public static final String CHANNEL_STATUS_TRANSFER_CACHE_DATA_SIZE = "transferCacheDataSize";
    public static final String CHANNEL_STATUS_TRANSFER_THROUGHPUT = "transferThroughputKbps";

    /**
     * Feature name for wireless status, whose values use the two keys that follow.
     */
    public static final String CHANNEL_STATUS_FEATURE_WIRELESS = "wireless";
    public static final String CHANNEL_STATUS_WIRELESS_LocalMcc = "wirelessLocalMcc";
    public static final String CHANNEL_STATUS_WIRELESS_RemoteMcc = "wirelessRemoteMcc";

    private static final int localVer = 0;

    public static final Creator<ChannelFeatureInfo> CREATOR = new Creator<ChannelFeatureInfo>() {
        @Override
        public ChannelFeatureInfo createFromParcel(Parcel in) {
            int len = in.readInt();
            int currPos = in.dataPosition();
            ChannelFeatureInfo o = new ChannelFeatureInfo(in);
            in.setDataPosition(currPos + len);
            return o;
        }

        @Override
        public ChannelFeatureInfo[] newArray(int size) {
            return new ChannelFeatureInfo[size];
        }
    };

    private final int mMediumType;
    private final String mFeatures;
    private final Bundle mFeaturesValues;

    /**
     * Create the channel dynamic optional with medium type, supported feature and value
     *
     * @param mediumType   the medium type
     * @param features     the feature string
     * @param featureValue the optional values of the features
     */
    public ChannelFeatureInfo(int mediumType, String features, Bundle featureValue) {
        mMediumType = mediumType;
        mFeatures = features;
        mFeaturesValues = featureValue;
    }

    /**
     * Expects the parcel to be positioned after the length prefix. It skips the version int and
     * reads the fields in write order; on a fresh parcel it would take the length for the version.
     */
    public ChannelFeatureInfo(Parcel in) {
        in.readInt();

        mMediumType = in.readInt();
        mFeatures = in.readString();
        mFeaturesValues = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFeatures() {
        return mFeatures;
    }

    /**
     * Returns the stored bundle itself, which is null when none was supplied; changes made through
     * it affect this instance.
     */
    public Bundle getFeaturesValues() {
        return mFeaturesValues;
    }

    public int getMediumType() {
        return mMediumType;
    }

    @Override
    public String toString() {
        return "ChannelFeatureInfo{" +
                "mMediumType=" + mMediumType +
                ", mFeatures=" + mFeatures +
                ", mFeaturesValues=" + mFeaturesValues +
                "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (dest1, flags1) -> {
            dest.writeInt(localVer);

            dest.writeInt(mMediumType);
            dest.writeString(mFeatures);
            dest.writeBundle(mFeaturesValues);
        });
    }

    /**
     * A builder for ChannelFeatureInfo
     */
    public static final class Builder {
        private int mMediumType;
        private String mFeatures;
        /**
         * Created on the first putFeatureValue, so building without any put gives a null values
         * bundle; an unset medium type builds as 0.
         */
        private Bundle mFeaturesValues;

        /**
         * The builder's bundle is passed over without copying, so values put after build also show
         * up in instances already built.
         */
        public ChannelFeatureInfo build() {
            return new ChannelFeatureInfo(this.mMediumType, this.mFeatures, this.mFeaturesValues);
        }

        /**
         * Putting the same feature name again overwrites the earlier int.
         */
        public Builder putFeatureValue(String feature, int value) {
            if (mFeaturesValues == null) {
                mFeaturesValues = new Bundle();
            }
            mFeaturesValues.putInt(feature, value);
            return this;
        }

        public Builder setFeatures(String features) {
            this.mFeatures = features;
            return this;
        }

        public Builder setMediumType(int mediumType) {
            this.mMediumType = mediumType;
            return this;
        }
    }
}
