/*
 * Value object for one remote device that crosses processes as a Parcelable. Every field is set
 * once. writeToParcel and the Parcel constructor must list the six fields in the same order.
 */
package com.xiaomi.mirror;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device known to the cross-device (synergy) service: its id, name, network address, how it is
 * connected (0 none, 1 plain, 2 and up advanced links) and when it was last connected, in seconds
 * since the epoch (0 when unknown). The bundle carries further flags such as is_lyra.
 */
public class RemoteDeviceInfo implements Parcelable {
    private final String id;
    private final String displayName;
    private final String address;
    private final int connectType;
    private final long lastConnectTimestamp;
    private final Bundle bundle;

    public RemoteDeviceInfo(String id, String displayName, String address, int connectType,
                            long lastConnectTimestamp, Bundle bundle) {
        this.id = id;
        this.displayName = displayName;
        this.address = address;
        this.connectType = connectType;
        this.lastConnectTimestamp = lastConnectTimestamp;
        // The bundle is stored as given and may be null; getBundle returns this same reference.
        this.bundle = bundle;
    }

    /**
     * Reads the six fields in writeToParcel's order; a new field has to be added at the same
     * position in both.
     */
    protected RemoteDeviceInfo(Parcel in) {
        this.id = in.readString();
        this.displayName = in.readString();
        this.address = in.readString();
        this.connectType = in.readInt();
        // Read as a long to match writeLong; reading an int here would shift every field that
        // follows.
        this.lastConnectTimestamp = in.readLong();
        // A null bundle written by writeBundle comes back as null.
        this.bundle = in.readBundle(RemoteDeviceInfo.class.getClassLoader());
    }

    public String getId() {
        return this.id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getAddress() {
        return this.address;
    }

    public int getConnectType() {
        return this.connectType;
    }

    public long getLastConnectTimestamp() {
        return this.lastConnectTimestamp;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.displayName);
        dest.writeString(this.address);
        dest.writeInt(this.connectType);
        dest.writeLong(this.lastConnectTimestamp);
        dest.writeBundle(this.bundle);
    }

    public static final Creator<RemoteDeviceInfo> CREATOR = new Creator<RemoteDeviceInfo>() {
        @Override
        public RemoteDeviceInfo createFromParcel(Parcel in) {
            return new RemoteDeviceInfo(in);
        }

        @Override
        public RemoteDeviceInfo[] newArray(int size) {
            return new RemoteDeviceInfo[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out address and bundle, so log output carries only id, name, link type and
        // last-connect time.
        return "RemoteDeviceInfo{id=" + this.id + ", name=" + this.displayName + ", connectType=" + this.connectType
                + ", lastConnect=" + this.lastConnectTimestamp + "}";
    }
}
