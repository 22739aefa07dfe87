/*
 * Holds a single discovery type code as a Parcelable. It is built through the nested builder and
 * rebuilt on the far side by reading back the one byte that writeToParcel writes.
 */
package com.miui.mishare;

import android.os.Parcel;
import android.os.Parcelable;

public class DiscoveryConfig implements Parcelable {
    public static final Creator<DiscoveryConfig> CREATOR = new Creator<DiscoveryConfig>() {

        @Override // android.os.Parcelable.Creator
        public DiscoveryConfig createFromParcel(Parcel parcel) {
            return new DiscoveryConfig(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DiscoveryConfig[] newArray(int size) {
            return new DiscoveryConfig[size];
        }
    };
    public static final byte DISCOVER_TYPE_BLUETOOTH_LE = 1;
    public static final byte DISCOVER_TYPE_WIFI_DIRECT = 2;
    /**
     * Unlike the int field in AdvertisingConfig, this field is a byte, so the type crosses the
     * parcel as exactly one byte.
     */
    private byte mType;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    private DiscoveryConfig(byte b) {
        this.mType = b;
    }

    protected DiscoveryConfig(Parcel parcel) {
        this.mType = parcel.readByte();
    }

    public byte getType() {
        return this.mType;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte(this.mType);
    }

    public static final class DiscoveryConfigBuilder {
        private byte type;

        /**
         * If setType is never called, build() yields type 0, which matches neither constant above.
         */
        public DiscoveryConfigBuilder setType(byte b) {
            this.type = b;
            return this;
        }

        public DiscoveryConfig build() {
            return new DiscoveryConfig(this.type);
        }
    }
}
