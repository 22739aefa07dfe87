package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Link address carrying an IP and port for IP-based medium types. Wire form: the medium type int,
 * then the Ip fields only when the type is one of the IP types listed in writeToParcel.
 */
public class IpLinkAddress extends LinkAddress {
    public static final Parcelable.Creator<IpLinkAddress> CREATOR = new Parcelable.Creator<IpLinkAddress>() {
        @Override // android.os.Parcelable.Creator
        public IpLinkAddress createFromParcel(Parcel parcel) {
            return new IpLinkAddress(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public IpLinkAddress[] newArray(int i) {
            return new IpLinkAddress[i];
        }
    };
    private Ip mIp;

    public static class Builder {
        /**
         * The builder fills a single instance, so build() returns the same object each time, and
         * later setter calls still change it.
         */
        private final IpLinkAddress mLinkAddress = new IpLinkAddress();

        public IpLinkAddress build() {
            return this.mLinkAddress;
        }

        public Builder setIp(Ip ip) {
            Objects.requireNonNull(ip);
            this.mLinkAddress.mIp = ip;
            return this;
        }

        /**
         * The type is not checked here; only the types listed in writeToParcel get the Ip written.
         */
        public Builder setMediumType(int i) {
            this.mLinkAddress.mMediumType = i;
            return this;
        }
    }

    public static class Ip implements Parcelable {
        public static final Parcelable.Creator<Ip> CREATOR = new Parcelable.Creator<Ip>() {
            @Override // android.os.Parcelable.Creator
            public Ip createFromParcel(Parcel parcel) {
                return new Ip(parcel);
            }

            @Override // android.os.Parcelable.Creator
            public Ip[] newArray(int i) {
                return new Ip[i];
            }
        };
        private final String mIp;
        private final int mPort;

        public Ip(String str, int i) {
            this.mIp = str;
            this.mPort = i;
        }

        @Override // android.os.Parcelable
        public int describeContents() {
            return 0;
        }

        public String getIp() {
            return this.mIp;
        }

        public int getPort() {
            return this.mPort;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("Ip{mIp='");
            sb.append(this.mIp);
            sb.append("', mPort=");
            sb.append(this.mPort);
            sb.append('}');
            return sb.toString();
        }

        @Override // android.os.Parcelable
        public void writeToParcel(Parcel parcel, int i) {
            // Written as a string then an int; the Parcel constructor reads them in that order.
            parcel.writeString(this.mIp);
            parcel.writeInt(this.mPort);
        }

        public Ip(Parcel parcel) {
            this.mIp = parcel.readString();
            this.mPort = parcel.readInt();
        }
    }

    private IpLinkAddress() {
    }

    @Override // com.xiaomi.continuity.netbus.LinkAddress, android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public Ip getIp() {
        return this.mIp;
    }

    @Override // com.xiaomi.continuity.netbus.LinkAddress
    public String toString() {
        StringBuilder sb = new StringBuilder("IpLinkAddress{mMediumType=");
        sb.append(this.mMediumType);
        sb.append(", mIp=");
        sb.append(this.mIp);
        sb.append('}');
        return sb.toString();
    }

    @Override // com.xiaomi.continuity.netbus.LinkAddress, android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.mMediumType);
        int i2 = this.mMediumType;
        // This type list must match the constructor below and LinkAddress.CREATOR. Otherwise the
        // reader looks for Ip fields that were never written, or skips fields that were.
        if (i2 == 64 || i2 == 128 || i2 == 256 || i2 == 512 || i2 == 8192 || i2 == 16384 || i2 == 1048576) {
            this.mIp.writeToParcel(parcel, i);
        }
    }

    public IpLinkAddress(Parcel parcel) {
        int i = parcel.readInt();
        this.mMediumType = i;
        // For any other type, mIp stays null.
        if (i == 64 || i == 128 || i == 256 || i == 512 || i == 8192 || i == 16384 || i == 1048576) {
            this.mIp = new Ip(parcel);
        }
    }
}
