/*
 * Carries an IP address and port for a link whose medium type is one of the IP-style types:
 * WIFI_HOTSPOT, the three WIFI_LAN values, ETHERNET and the two WIFI_WLAN_ON types. Instances come
 * from Builder or from a parcel. The parcel form is the medium type int, followed by the Ip fields
 * only for those types. This is the layout LinkAddress.CREATOR expects when it reads the type
 * itself and then builds the Ip.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class IpLinkAddress extends LinkAddress {
    public static final Parcelable.Creator<IpLinkAddress> CREATOR = new Parcelable.Creator<IpLinkAddress>() {
        @Override // android.os.Parcelable.Creator
        public IpLinkAddress createFromParcel(Parcel parcel) {
            return new IpLinkAddress(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public IpLinkAddress[] newArray(int size) {
            return new IpLinkAddress[size];
        }
    };
    /**
     * Null until set by Builder.setIp or read from a parcel with an IP-style type.
     */
    private Ip mIp;

    public static class Builder {
        /**
         * One instance per Builder: build returns that same object each time, so a setter called
         * after build also changes what was already returned.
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

        public Builder setMediumType(int mediumType) {
            this.mLinkAddress.mMediumType = mediumType;
            return this;
        }
    }

    /**
     * Immutable address and port pair; neither value is checked, so any string or int, including
     * null or a negative port, is accepted.
     */
    public static class Ip implements Parcelable {
        public static final Parcelable.Creator<Ip> CREATOR = new Parcelable.Creator<Ip>() {
            @Override // android.os.Parcelable.Creator
            public Ip createFromParcel(Parcel parcel) {
                return new Ip(parcel);
            }

            @Override // android.os.Parcelable.Creator
            public Ip[] newArray(int size) {
                return new Ip[size];
            }
        };
        private final String mIp;
        private final int mPort;

        public Ip(String ip, int port) {
            this.mIp = ip;
            this.mPort = port;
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
        public void writeToParcel(Parcel parcel, int flags) {
            // String then int; the parcel constructor reads in this same order.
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
    public void writeToParcel(Parcel parcel, int flags) {
        // The type goes first so a reader can pick the subclass before reading the payload.
        parcel.writeInt(this.mMediumType);
        int mediumType = this.mMediumType;
        // Other types write only the int; for example BLUETOOTH (1) produces a single int and no
        // address.
        if (mediumType == MediumType.WIFI_HOTSPOT || mediumType == MediumType.WIFI_LAN || mediumType == MediumType.WIFI_LAN_1 || mediumType == MediumType.WIFI_LAN_2 || mediumType == MediumType.ETHERNET || mediumType == MediumType.WIFI_WLAN_ON_P2P || mediumType == MediumType.WIFI_WLAN_ON_WIFI_AWARE) {
            this.mIp.writeToParcel(parcel, flags);
        }
    }

    public IpLinkAddress(Parcel parcel) {
        int mediumType = parcel.readInt();
        this.mMediumType = mediumType;
        // For other types the Ip is not read and mIp stays null.
        if (mediumType == MediumType.WIFI_HOTSPOT || mediumType == MediumType.WIFI_LAN || mediumType == MediumType.WIFI_LAN_1 || mediumType == MediumType.WIFI_LAN_2 || mediumType == MediumType.ETHERNET || mediumType == MediumType.WIFI_WLAN_ON_P2P || mediumType == MediumType.WIFI_WLAN_ON_WIFI_AWARE) {
            this.mIp = new Ip(parcel);
        }
    }
}
