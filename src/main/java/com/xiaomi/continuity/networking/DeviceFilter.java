/*
 * Parcelable filter that carries a list of device ids, built through Builder. writeToParcel hands
 * a version number followed by the list to ParcelableUtil.writeToParcel. createFromParcel expects
 * a length int ahead of them and afterwards jumps to the end of that span, so fields it does not
 * read are skipped.
 */
package com.xiaomi.continuity.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

import java.util.List;

public class DeviceFilter implements Parcelable {

    // 序列化时写入的版本号
    private static final int mLocalVer = 0;

    private List<String> mDeviceIdList = null;

    public static final Creator<DeviceFilter> CREATOR = new Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel in) {
            // The length covers the data after this int, which is why the skip below is measured
            // from originPosition.
            int length = in.readInt();
            int originPosition = in.dataPosition();
            int remoteVer = in.readInt();
            DeviceFilter filter = new DeviceFilter(in, remoteVer);
            // 跳过当前版本未读取的数据
            in.setDataPosition(originPosition + length);
            return filter;
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };

    public DeviceFilter(Parcel in, int remoteVer) {
        // A null list written by the sender comes back as null.
        mDeviceIdList = in.createStringArrayList();
    }

    private DeviceFilter() {}

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> getDeviceIdList() {
        return mDeviceIdList;
    }

    @Override
    public String toString() {
        return "DeviceFilter{" +
            "mDeviceIdList='" + mDeviceIdList + '\'' +
            '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (out, innerFlags) -> {
            dest.writeInt(mLocalVer);

            dest.writeStringList(mDeviceIdList);
        });
    }

    public static class Builder {
        private final DeviceFilter mInfo;

        public Builder() {
            mInfo = new DeviceFilter();
        }

        /**
         * Returns the builder's single instance, so calling setDeviceIdList on this builder after
         * build also changes the filter already returned.
         */
        public DeviceFilter build() {
            return mInfo;
        }

        public Builder setDeviceIdList(List<String> deviceIdList) {
            DeviceFilter.setDeviceIdList(mInfo, deviceIdList);
            return this;
        }
    }
    /**
     * Stores the list reference as given, without copying.
     */
    static void setDeviceIdList(DeviceFilter filter, List deviceIdList) {
        filter.mDeviceIdList = deviceIdList;
    }
}
