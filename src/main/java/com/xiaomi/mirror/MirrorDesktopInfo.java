/*
 * Carries a device id and a Bundle of desktop settings across processes, writing and reading them
 * in the same order.
 */
package com.xiaomi.mirror;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the mirrored desktop as the mirror app reports it: the device it mirrors and the
 * desktop's configuration values.
 */
public class MirrorDesktopInfo implements Parcelable {
    private final String deviceId;
    private final Bundle configuration;

    public MirrorDesktopInfo(String deviceId, Bundle configuration) {
        this.deviceId = deviceId;
        // A null configuration is replaced by an empty Bundle, so getConfiguration never returns
        // null.
        this.configuration = configuration != null ? configuration : new Bundle();
    }

    protected MirrorDesktopInfo(Parcel in) {
        this.deviceId = in.readString();
        // Reads in writeToParcel's order. The class loader lets the Bundle unparcel values whose
        // classes belong to this app.
        Bundle read = in.readBundle(MirrorDesktopInfo.class.getClassLoader());
        this.configuration = read != null ? read : new Bundle();
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public Bundle getConfiguration() {
        // Returns the held Bundle itself, so a caller's changes show up in this object and in what
        // writeToParcel sends.
        return this.configuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceId);
        dest.writeBundle(this.configuration);
    }

    public static final Creator<MirrorDesktopInfo> CREATOR = new Creator<MirrorDesktopInfo>() {
        @Override
        public MirrorDesktopInfo createFromParcel(Parcel in) {
            return new MirrorDesktopInfo(in);
        }

        @Override
        public MirrorDesktopInfo[] newArray(int size) {
            return new MirrorDesktopInfo[size];
        }
    };
}
