/*
 * Carries the details of a Wi-Fi P2P link, namely the mac, ssid, pwd, channel, ip and port values
 * bundled in the immutable P2p. Instances come from Builder or from a parcel. The parcel form is
 * the medium type int, then the six P2p fields only when that type is WIFI_P2P. This matches what
 * LinkAddress.CREATOR reads after taking the type itself.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class P2pLinkAddress extends LinkAddress {
    public static final Parcelable.Creator<P2pLinkAddress> CREATOR = new Parcelable.Creator<P2pLinkAddress>() {
        @Override // android.os.Parcelable.Creator
        public P2pLinkAddress createFromParcel(Parcel parcel) {
            return new P2pLinkAddress(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public P2pLinkAddress[] newArray(int size) {
            return new P2pLinkAddress[size];
        }
    };
    /**
     * Null until set through Builder.setP2p or read from a parcel whose type is WIFI_P2P.
     */
    private P2p mP2p;

    public static class Builder {
        /**
         * Shared instance: build returns the same object every time, so setters called after build
         * change earlier results.
         */
        private final P2pLinkAddress mLinkAddress = new P2pLinkAddress();

        public P2pLinkAddress build() {
            return this.mLinkAddress;
        }

        public Builder setMediumType(int mediumType) {
            this.mLinkAddress.mMediumType = mediumType;
            return this;
        }

        public Builder setP2p(P2p p2p) {
            // A null P2p throws NullPointerException at once.
            Objects.requireNonNull(p2p);
            this.mLinkAddress.mP2p = p2p;
            return this;
        }
    }

    /**
     * No field is validated; strings may be null and the ints take any value.
     */
    public static class P2p implements Parcelable {
        public static final Parcelable.Creator<P2p> CREATOR = new Parcelable.Creator<P2p>() {
            @Override // android.os.Parcelable.Creator
            public P2p createFromParcel(Parcel parcel) {
                return new P2p(parcel);
            }

            @Override // android.os.Parcelable.Creator
            public P2p[] newArray(int size) {
                return new P2p[size];
            }
        };
        private final int mChannel;
        private final String mIp;
        private final String mMac;
        private final int mPort;
        private final String mPwd;
        private final String mSsid;

        /**
         * Parameters follow the same order as the parcel layout: mac, ssid, pwd, channel, ip,
         * port.
         */
        public P2p(String mac, String ssid, String pwd, int channel, String ip, int port) {
            this.mMac = mac;
            this.mSsid = ssid;
            this.mPwd = pwd;
            this.mChannel = channel;
            this.mIp = ip;
            this.mPort = port;
        }

        @Override // android.os.Parcelable
        public int describeContents() {
            return 0;
        }

        public int getChannel() {
            return this.mChannel;
        }

        public String getIp() {
            return this.mIp;
        }

        public String getMac() {
            return this.mMac;
        }

        public int getPort() {
            return this.mPort;
        }

        public String getPwd() {
            return this.mPwd;
        }

        public String getSsid() {
            return this.mSsid;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("P2p{mMac='");
            sb.append(this.mMac);
            sb.append("', mSsid='");
            sb.append(this.mSsid);
            sb.append("', mPsw='");
            sb.append(this.mPwd);
            sb.append("', mChannel=");
            sb.append(this.mChannel);
            sb.append(", mIp='");
            sb.append(this.mIp);
            sb.append("', mPort=");
            sb.append(this.mPort);
            sb.append('}');
            return sb.toString();
        }

        @Override // android.os.Parcelable
        public void writeToParcel(Parcel parcel, int flags) {
            // This order must stay identical to the reads in the parcel constructor. Swapping two
            // strings would silently exchange their values, and moving an int would misalign every
            // later field.
            parcel.writeString(this.mMac);
            parcel.writeString(this.mSsid);
            parcel.writeString(this.mPwd);
            parcel.writeInt(this.mChannel);
            parcel.writeString(this.mIp);
            parcel.writeInt(this.mPort);
        }

        public P2p(Parcel parcel) {
            this.mMac = parcel.readString();
            this.mSsid = parcel.readString();
            this.mPwd = parcel.readString();
            this.mChannel = parcel.readInt();
            this.mIp = parcel.readString();
            this.mPort = parcel.readInt();
        }
    }

    private P2pLinkAddress() {
    }

    @Override // com.xiaomi.continuity.netbus.LinkAddress, android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public P2p getP2p() {
        return this.mP2p;
    }

    @Override // com.xiaomi.continuity.netbus.LinkAddress
    public String toString() {
        StringBuilder sb = new StringBuilder("P2pLinkAddress{mMediumType=");
        sb.append(this.mMediumType);
        sb.append(", mP2p=");
        sb.append(this.mP2p);
        sb.append('}');
        return sb.toString();
    }

    @Override // com.xiaomi.continuity.netbus.LinkAddress, android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.mMediumType);
        // Only WIFI_P2P (32) carries the payload; any other type, such as WIFI_WLAN_ON_P2P
        // (16384), writes just the int.
        if (this.mMediumType == MediumType.WIFI_P2P) {
            this.mP2p.writeToParcel(parcel, flags);
        }
    }

    public P2pLinkAddress(Parcel parcel) {
        // Reads its own type int, unlike the LinkAddress.CREATOR path, which has already consumed
        // it before building P2p.
        int mediumType = parcel.readInt();
        this.mMediumType = mediumType;
        // For other types mP2p stays null.
        if (mediumType == MediumType.WIFI_P2P) {
            this.mP2p = new P2p(parcel);
        }
    }
}
