package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

/**
 * Payload of the netbus event "action.nfc.read", under the extra "key.nfc.read.info": the device
 * whose NFC tag was read. The device info is null when the tag carried none.
 *
 * <p>Parcelled like the other V2 netbus types: a length prefix, a version, then the fields, so a
 * reader skips fields a newer writer appends.
 */
public final class EventNfcReadInfo implements Parcelable {
    private static final int localVer = 0;

    public static final Creator<EventNfcReadInfo> CREATOR = new Creator<EventNfcReadInfo>() {
        @Override
        public EventNfcReadInfo createFromParcel(Parcel in) {
            final int length = in.readInt();
            final int start = in.dataPosition();
            final int version = in.readInt();
            EventNfcReadInfo info = new EventNfcReadInfo(in, version);
            in.setDataPosition(start + length);
            return info;
        }

        @Override
        public EventNfcReadInfo[] newArray(int size) {
            return new EventNfcReadInfo[size];
        }
    };

    private final DeviceInfoV2 mDeviceInfo;

    public EventNfcReadInfo(DeviceInfoV2 deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    private EventNfcReadInfo(Parcel in, int version) {
        mDeviceInfo = in.readTypedObject(DeviceInfoV2.CREATOR);
    }

    public DeviceInfoV2 getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (p, f) -> {
            // The version goes first, the order CREATOR reads back.
            dest.writeInt(localVer);
            dest.writeTypedObject(mDeviceInfo, flags);
        });
    }

    @Override
    public String toString() {
        return "EventNfcReadInfo{deviceInfo=" + mDeviceInfo + '}';
    }
}
