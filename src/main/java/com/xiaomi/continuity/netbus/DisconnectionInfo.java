/*
 * Reports a dropped connection, made up of the device, the medium type, the connection id and an
 * error code, and carries it across a Parcel. Builder fills one private instance and checks only
 * the device and the connection id for null. CREATOR rebuilds an instance by reading the fields in
 * the same order that writeToParcel writes them.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Objects;

public final class DisconnectionInfo implements Parcelable {

    private DeviceInfo mDeviceInfo;

    private int mMediumType;

    private String mConnectionId;

    private int mErrCode;

    private DisconnectionInfo() {
    }

    /**
     * This layout has no version or length prefix, so the reader and the writer must change
     * together. A field added on one side only would shift every later read.
     */
    private DisconnectionInfo(Parcel in) {
        // DeviceInfo's class loader is passed so that the nested Parcelable's class can be found
        // while reading.
        mDeviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        mMediumType = in.readInt();
        mConnectionId = in.readString();
        mErrCode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        // A null device or connection id, which remains when the matching Builder setter is never
        // called, is written as a null marker and read back as null.
        out.writeParcelable(mDeviceInfo, flags);
        out.writeInt(mMediumType);
        out.writeString(mConnectionId);
        out.writeInt(mErrCode);
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public int getMediumType() {
        return mMediumType;
    }

    public String getConnectionId() {
        return mConnectionId;
    }

    public int getErrCode() {
        return mErrCode;
    }

    @Override
    public String toString() {
        return "DisconnectionInfo{" +
                "mDeviceInfo=" + mDeviceInfo +
                ", mMediumType=" + mMediumType +
                ", mConnectionId=" + mConnectionId +
                ", mErrCode=" + mErrCode +
                '}';
    }

    public static final Creator<DisconnectionInfo> CREATOR = new Creator<DisconnectionInfo>() {
        @Override
        public DisconnectionInfo createFromParcel(Parcel in) {
            return new DisconnectionInfo(in);
        }

        @Override
        public DisconnectionInfo[] newArray(int size) {
            return new DisconnectionInfo[size];
        }
    };

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    /*package*/ static void setDeviceInfo(DisconnectionInfo info, DeviceInfo deviceInfo) {
        info.mDeviceInfo = deviceInfo;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    /*package*/ static void setMediumType(DisconnectionInfo info, int mediumType) {
        info.mMediumType = mediumType;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    /*package*/ static void setConnectionId(DisconnectionInfo info, String connectionId) {
        info.mConnectionId = connectionId;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    /*package*/ static void setErrCode(DisconnectionInfo info, int errCode) {
        info.mErrCode = errCode;
    }

    /**
     * build returns the same instance every time. Fields that are never set keep their defaults: a
     * null device and id, and 0 for the medium type and the error code.
     */
    public static class Builder {
        private final DisconnectionInfo mInfo;

        public Builder() {
            mInfo = new DisconnectionInfo();
        }

        public DisconnectionInfo build() {
            return mInfo;
        }

        /**
         * Null is rejected with a NullPointerException before the instance is changed.
         */
        public Builder setDeviceInfo(DeviceInfo deviceInfo) {
            Objects.requireNonNull(deviceInfo);
            DisconnectionInfo.setDeviceInfo(mInfo, deviceInfo);
            return this;
        }

        public Builder setConnectionId(String connectionId) {
            Objects.requireNonNull(connectionId);
            DisconnectionInfo.setConnectionId(mInfo, connectionId);
            return this;
        }

        public Builder setErrCode(int errCode) {
            // Sets the field directly instead of calling DisconnectionInfo.setErrCode. The effect is the same.
            mInfo.mErrCode = errCode;
            return this;
        }

        public Builder setMediumType(int mediumType) {
            DisconnectionInfo.setMediumType(mInfo, mediumType);
            return this;
        }
    }
}
