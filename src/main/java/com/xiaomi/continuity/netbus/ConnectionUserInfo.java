/*
 * Carries an accept code and an optional byte payload between processes as a Parcelable. Both
 * constructors are private, so the sender builds an instance through Builder and the receiver gets
 * one from CREATOR. CREATOR reads the fields back in the same order writeToParcel wrote them.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ConnectionUserInfo implements Parcelable {

    private int mAcceptCode;
    private byte mPrivateData[];

    private ConnectionUserInfo(Parcel parcel) {
        mAcceptCode = parcel.readInt();
        // Read after the int to mirror writeToParcel; a null array written with writeByteArray
        // comes back as null here.
        mPrivateData = parcel.createByteArray();
    }

    private ConnectionUserInfo() {}

    public int getAcceptCode() {
        return mAcceptCode;
    }

    public byte[] getPrivateData() {
        // Returns the stored array itself rather than a copy, so a caller's changes to it show up
        // in this object.
        return mPrivateData;
    }

    @Override
    public String toString() {
        return "ConnectionUserInfo{"
                + "mAcceptCode=" + mAcceptCode
                + ", mPrivateData=" + Arrays.toString(mPrivateData)
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mAcceptCode);
        parcel.writeByteArray(mPrivateData);
    }

    public static final Creator<ConnectionUserInfo> CREATOR =
            new Creator<ConnectionUserInfo>() {
                @Override
                public ConnectionUserInfo createFromParcel(Parcel parcel) {
                    return new ConnectionUserInfo(parcel);
                }

                @Override
                public ConnectionUserInfo[] newArray(int size) {
                    return new ConnectionUserInfo[size];
                }
            };

    /**
     * build hands back the single instance made in the constructor, so setters called after build
     * still change the object already returned.
     */
    public static class Builder {
        private final ConnectionUserInfo mInfo;

        public Builder() {
            mInfo = new ConnectionUserInfo();
        }

        public Builder setAcceptCode(int acceptCode) {
            mInfo.mAcceptCode = acceptCode;
            return this;
        }

        public Builder setPrivateData(byte[] privateData) {
            mInfo.mPrivateData = privateData;
            return this;
        }

        public ConnectionUserInfo build() {
            return mInfo;
        }
    }
}
