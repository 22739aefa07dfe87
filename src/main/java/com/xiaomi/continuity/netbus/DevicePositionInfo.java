/*
 * Holds a device's range type, range gear and distance as three ints and carries them across a
 * Parcel. Instances come either from Builder, whose setters write through package-level static
 * setters into one private instance, or from CREATOR. CREATOR reads a size-prefixed body and skips
 * any bytes past the fields it knows.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.xiaomi.continuity.util.ParcelableUtil;

public final class DevicePositionInfo implements Parcelable {

    private static final int localVer = 0;

    private int mRangeType;

    private int mRangeGear;

    private int mDistance;

    private DevicePositionInfo() {
    }

    /**
     * Reads in the same order that writeToParcel writes. The leading version int is read only to
     * move past it, then type, gear and distance follow.
     */
    private DevicePositionInfo(Parcel in) {
        // version
        in.readInt();
        mRangeType = in.readInt();
        mRangeGear = in.readInt();
        mDistance = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        // CREATOR reads an int byte count ahead of this body, so the written form must carry that
        // count before the version and the three fields.
        ParcelableUtil.writeToParcel(out, flags, (dest, fl) -> {
            out.writeInt(localVer);
            out.writeInt(mRangeType);
            out.writeInt(mRangeGear);
            out.writeInt(mDistance);
        });
    }

    public static final Parcelable.Creator<DevicePositionInfo> CREATOR
            = new Parcelable.Creator<DevicePositionInfo>() {
        @Override
        public DevicePositionInfo createFromParcel(Parcel in) {
            // The body known here is four ints, or 16 bytes. If size reads 20 because one more int
            // follows, the constructor still reads 16 and the jump below lands past the extra 4
            // bytes, which keeps the next item in the Parcel aligned.
            final int size = in.readInt();
            final int pos = in.dataPosition();
            DevicePositionInfo info = new DevicePositionInfo(in);
            in.setDataPosition(pos + size);
            return info;
        }

        @Override
        public DevicePositionInfo[] newArray(int size) {
            return new DevicePositionInfo[size];
        }
    };

    public int getDistance() {
        return mDistance;
    }

    public int getRangeGear() {
        return mRangeGear;
    }

    public int getRangeType() {
        return mRangeType;
    }

    @Override
    public String toString() {
        return "DevicePositionInfo{" +
                "mRangeType=" + mRangeType +
                ", mRangeGear='" + mRangeGear + '\'' +
                ", mDistance='" + mDistance + '\'' +
                '}';
    }

    /*package*/ static void setRangeType(DevicePositionInfo positionInfo, int mRangeType) {
        positionInfo.mRangeType = mRangeType;
    }

    /*package*/  static void setRangeGear(DevicePositionInfo positionInfo, int mRangeGear) {
        positionInfo.mRangeGear = mRangeGear;
    }

    /*package*/  static void setDistance(DevicePositionInfo positionInfo, int mDistance) {
        positionInfo.mDistance = mDistance;
    }

    /**
     * build returns the same instance every time, so setter calls made after build still change
     * the object already handed out. Fields that are never set stay 0.
     */
    public static class Builder {
        private final DevicePositionInfo info;

        public Builder() {
            info = new DevicePositionInfo();
        }

        public DevicePositionInfo build() {
            return info;
        }

        public Builder setRangeType(int type) {
            DevicePositionInfo.setRangeType(info, type);
            return this;
        }

        public Builder setRangeGear(int gear) {
            DevicePositionInfo.setRangeGear(info, gear);
            return this;
        }

        public Builder setDistance(int distance) {
            DevicePositionInfo.setDistance(info, distance);
            return this;
        }
    }
}
