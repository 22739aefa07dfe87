/*
 * Parcelable set of client connection settings: medium type, timeout, a confirm flag, trust level,
 * the target LinkAddress and opaque private data. Values are set only through the Builder, and the
 * private reading constructor must read the Parcel in exactly the fixed order that writeToParcel
 * lays it down.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

public final class ClientConnectionOptions implements Parcelable {

    public static final Creator<ClientConnectionOptions> CREATOR = new Creator<ClientConnectionOptions>() {
        @Override
        public ClientConnectionOptions createFromParcel(Parcel in) {
            return new ClientConnectionOptions(in);
        }

        @Override
        public ClientConnectionOptions[] newArray(int size) {
            return new ClientConnectionOptions[size];
        }
    };

    // mediumType of the link to connect over
    private int mMediumType;

    // connection timeout
    private long mConnectionTimeout = 0;

    // whether it is necessary to determine the code when establishing a connection（true -- yes, false -- no）
    private boolean mConfirm;

    // trustLevel of linked device
    private int mTrustLevel;

    // linkAddress of the device to be connected
    private LinkAddress mLinkAddress;

    // The private data field.
    private byte[] mPrivateData;

    private ClientConnectionOptions() {
    }

    private ClientConnectionOptions(Parcel in) {
        this.mMediumType = in.readInt();
        this.mConnectionTimeout = in.readLong();
        // The boolean travels as a byte; any non-zero value reads back as true, matching the 1 or
        // 0 written by writeToParcel.
        this.mConfirm = in.readByte() != 0;
        this.mTrustLevel = in.readInt();
        // readParcelable uses the class name written by writeParcelable to pick the concrete
        // subclass, such as BtLinkAddress, and its CREATOR; a null address written earlier reads
        // back as null.
        this.mLinkAddress = in.readParcelable(LinkAddress.class.getClassLoader());
        // A null array written by writeByteArray comes back as null here, not as an empty array.
        this.mPrivateData = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public LinkAddress getLinkAddress() {
        return mLinkAddress;
    }

    public int getMediumType() {
        return mMediumType;
    }

    /**
     * Returns the stored array itself, so changes by the caller show up in these options.
     */
    public byte[] getPrivateData() {
        return mPrivateData;
    }

    public int getTrustLevel() {
        return mTrustLevel;
    }

    public boolean isConfirm() {
        return mConfirm;
    }

    @Override
    public String toString() {
        return "ClientConnectionOptions{" +
                "mMediumType=" + mMediumType +
                ", mConnectionTimeout=" + mConnectionTimeout +
                ", mConfirm=" + mConfirm +
                ", mTrustLevel=" + mTrustLevel +
                ", mLinkAddress=" + mLinkAddress +
                ", mPrivateData=" + Arrays.toString(mPrivateData) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mMediumType);
        dest.writeLong(this.mConnectionTimeout);
        dest.writeByte(this.mConfirm ? (byte) 1 : 0);
        dest.writeInt(this.mTrustLevel);
        // Writes the subclass name before its data, which lets the reader rebuild the right
        // LinkAddress type.
        dest.writeParcelable(this.mLinkAddress, 0);
        dest.writeByteArray(this.mPrivateData);
    }

    /**
     * All setters write into a single instance and build returns it directly; unset fields keep
     * their defaults, such as a timeout of 0 and a confirm flag of false, and setting a value
     * after build changes the object already returned.
     */
    public static class Builder {

        private final ClientConnectionOptions mOptions = new ClientConnectionOptions();

        public Builder() {
        }

        public Builder setConfirm(boolean confirm) {
            mOptions.mConfirm = confirm;
            return this;
        }

        public Builder setConnectionTimeout(long timeout) {
            mOptions.mConnectionTimeout = timeout;
            return this;
        }

        public Builder setLinkAddress(LinkAddress linkAddress) {
            Objects.requireNonNull(linkAddress);
            mOptions.mLinkAddress = linkAddress;
            return this;
        }

        public Builder setMediumType(int mediumType) {
            mOptions.mMediumType = mediumType;
            return this;
        }

        public Builder setPrivateData(byte[] privateData) {
            mOptions.mPrivateData = privateData;
            return this;
        }

        /**
         * Stores only the int from getType, so the TrustLevel object itself is not kept.
         */
        public Builder setTrustLevel(TrustLevel trustLevel) {
            Objects.requireNonNull(trustLevel);
            mOptions.mTrustLevel = trustLevel.getType();
            return this;
        }

        public ClientConnectionOptions build() {
            return mOptions;
        }
    }

}
