/*
 * Carries an advertising type and an auto-start flag across process boundaries as a Parcelable.
 * Callers assemble it through the nested builder because the two-argument constructor is private.
 * The receiving side rebuilds it through CREATOR, which reads the fields back in the order
 * writeToParcel wrote them.
 */
package com.miui.mishare;

import android.os.Parcel;
import android.os.Parcelable;

public class AdvertisingConfig implements Parcelable {
    private static final String TAG = "AdvertisingConfig";
    /**
     * Type codes for mType; they are declared as byte but stored in an int field, so they widen on
     * assignment and getType returns them as int.
     */
    public static final byte ADVERTISE_TYPE_BLUETOOTH_LE = 1;
    public static final byte ADVERTISE_TYPE_WIFI_DIRECT = 2;
    public static final Creator<AdvertisingConfig> CREATOR = new Creator<AdvertisingConfig>() {

        @Override // android.os.Parcelable.Creator
        public AdvertisingConfig createFromParcel(Parcel parcel) {
            return new AdvertisingConfig(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public AdvertisingConfig[] newArray(int size) {
            return new AdvertisingConfig[size];
        }
    };
    private boolean mAutoStart;
    private int mType;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    private AdvertisingConfig(int type, boolean autoStart) {
        this.mType = type;
        this.mAutoStart = autoStart;
    }

    /**
     * Must read an int, then a byte, exactly as writeToParcel writes them; a change to either side
     * must be mirrored in the other.
     */
    protected AdvertisingConfig(Parcel parcel) {
        this.mType = parcel.readInt();
        this.mAutoStart = parcel.readByte() != 0;
    }

    public int getType() {
        return this.mType;
    }

    public boolean isAutoStart() {
        return this.mAutoStart;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.mType);
        // The boolean crosses the parcel as one byte, 1 or 0, and the reader treats any nonzero
        // byte as true.
        parcel.writeByte(this.mAutoStart ? (byte) 1 : 0);
    }

    public static final class AdvertisingConfigBuilder {
        private boolean autoStart;
        private int type;

        /**
         * Unset builder fields keep Java defaults, so build() without setType gives type 0, which
         * is neither constant, and without setAutoStart gives false.
         */
        public AdvertisingConfigBuilder setType(int advertisingType) {
            this.type = advertisingType;
            return this;
        }

        public AdvertisingConfigBuilder setAutoStart(boolean autoStartEnabled) {
            this.autoStart = autoStartEnabled;
            return this;
        }

        public AdvertisingConfig build() {
            return new AdvertisingConfig(this.type, this.autoStart);
        }
    }
}
