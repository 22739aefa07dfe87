package com.miui.mishare;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Handle of a peer device as it travels through binders, broadcasts and device lists: a device id
 * plus a Bundle of extras ("nickname", "mc", "dc", "sgnt", "sameAccount", "connection_lyra",
 * ...). The extras are the live bundle, so a caller that puts a value into getExtras() changes
 * this device. Two devices are equal when their ids are equal; the extras are not compared.
 */
public class RemoteDevice implements Parcelable {
    public static final Creator<RemoteDevice> CREATOR = new Creator<RemoteDevice>() {
        @Override // android.os.Parcelable.Creator
        public RemoteDevice createFromParcel(Parcel parcel) {
            return new RemoteDevice(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public RemoteDevice[] newArray(int size) {
            return new RemoteDevice[size];
        }
    };

    private final String mDeviceId;
    private final Bundle mExtras;

    private RemoteDevice(String deviceId, Bundle extras) {
        this.mDeviceId = deviceId;
        this.mExtras = extras;
    }

    /**
     * Reads in the order writeToParcel writes: the id string, then the extras bundle. The bundle
     * is read with this class's loader, because extras such as "discover_source_v2" hold the
     * app's own parcelables. A null bundle on the wire gives an empty one.
     */
    protected RemoteDevice(Parcel parcel) {
        this.mDeviceId = parcel.readString();
        Bundle extras = parcel.readBundle(RemoteDevice.class.getClassLoader());
        this.mExtras = extras != null ? extras : new Bundle();
    }

    public String getDeviceId() {
        return this.mDeviceId;
    }

    /**
     * Never null. The returned bundle is this device's own, not a copy.
     */
    public Bundle getExtras() {
        return this.mExtras;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mDeviceId);
        parcel.writeBundle(this.mExtras);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteDevice)) {
            return false;
        }
        return TextUtils.equals(this.mDeviceId, ((RemoteDevice) obj).mDeviceId);
    }

    @Override
    public int hashCode() {
        return this.mDeviceId != null ? this.mDeviceId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "RemoteDevice{deviceId=" + this.mDeviceId + ", extras=" + this.mExtras + "}";
    }

    /**
     * Collects an id and extras. putExtras copies the given values into the builder's own bundle,
     * so later changes to the caller's bundle do not reach the built device, and repeated calls
     * merge, a later value replacing an earlier one under the same key.
     */
    public static final class Builder {
        private String deviceId;
        private final Bundle extras = new Bundle();

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * A null bundle adds nothing.
         */
        public Builder putExtras(Bundle bundle) {
            if (bundle != null) {
                this.extras.putAll(bundle);
            }
            return this;
        }

        /**
         * Each device gets its own copy of the collected extras, so one builder can build several
         * independent devices.
         */
        public RemoteDevice build() {
            return new RemoteDevice(this.deviceId, new Bundle(this.extras));
        }
    }
}
