/*
 * Link address for Bluetooth that adds a nested Bt holder for the remote MAC to the medium type
 * kept by LinkAddress. In a Parcel it is the medium type int followed, only when that type is
 * MediumType.BLUETOOTH, by the MAC string; the reading constructor and writeToParcel apply the
 * same check so the two stay in step. Instances come from the Parcel constructor or from the
 * Builder.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Bluetooth link address; holds the MAC of the remote device when the medium type is 1.
 */
public class BtLinkAddress extends LinkAddress {

    public static final Creator<BtLinkAddress> CREATOR = new Creator<BtLinkAddress>() {
        @Override
        public BtLinkAddress createFromParcel(Parcel source) {
            return new BtLinkAddress(source);
        }

        @Override
        public BtLinkAddress[] newArray(int size) {
            return new BtLinkAddress[size];
        }
    };

    private Bt mBt;

    public BtLinkAddress(Parcel in) {
        this.mMediumType = in.readInt();
        // For any other medium type no Bt data follows in the Parcel, so mBt stays null.
        if (mMediumType == MediumType.BLUETOOTH) {
            mBt = new Bt(in);
        }
    }

    private BtLinkAddress() {

    }
    @Override
    public int describeContents() {
        return 0;
    }

    public Bt getBt() {
        return mBt;
    }

    @Override
    public String toString() {
        return "BtLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mBt=" + mBt +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mMediumType);
        // Must use the same condition as the reading constructor, or the reader would take or skip
        // a string it should not.
        if (this.mMediumType == MediumType.BLUETOOTH) {
            this.mBt.writeToParcel(dest, flags);
        }
    }

    public static class Bt implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Bt> CREATOR = new Creator<Bt>() {
            @Override
            public Bt createFromParcel(Parcel source) {
                return new Bt(source);
            }

            @Override
            public Bt[] newArray(int size) {
                return new Bt[size];
            }
        };

        private final String mMac;

        /**
         * Takes the MAC as given, with no null or format check.
         */
        public Bt(String mac) {
            this.mMac = mac;
        }

        public Bt(Parcel in) {
            mMac = in.readString();
        }

        public String getMac() {
            return mMac;
        }

        @Override
        public String toString() {
            return "Bt{" +
                    "mMac='" + mMac + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mMac);
        }
    }

    /**
     * Setters write into one instance that build returns as is; setBt rejects null while
     * setMediumType accepts any int, and the call order does not matter.
     */
    public static class Builder {
        private final BtLinkAddress mLinkAddress = new BtLinkAddress();
        public Builder setMediumType(int mediumType) {
            mLinkAddress.mMediumType = mediumType;
            return this;
        }

        public Builder setBt(Bt bt) {
            Objects.requireNonNull(bt);
            mLinkAddress.mBt = bt;
            return this;
        }

        public BtLinkAddress build() {
            return mLinkAddress;
        }
    }
}
