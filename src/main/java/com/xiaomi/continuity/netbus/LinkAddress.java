package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkAddress implements Parcelable {
    /**
     * Reads the medium type first, then builds the subclass whose payload follows. 1 gives
     * BtLinkAddress, 32 gives P2pLinkAddress, 4096 gives WifiAwareLinkAddress, and 64, 128, 256,
     * 512, 8192, 16384 or 1048576 give IpLinkAddress. Any other type returns null and leaves the
     * payload unread.
     */
    public static final Parcelable.Creator<LinkAddress> CREATOR = new Parcelable.Creator<LinkAddress>() {
        @Override // android.os.Parcelable.Creator
        public LinkAddress createFromParcel(Parcel parcel) {
            int i = parcel.readInt();
            if (i != 1) {
                if (i != 32) {
                    if (i != 64 && i != 128 && i != 256 && i != 512) {
                        if (i == 4096) {
                            return new WifiAwareLinkAddress.Builder().setMediumType(i).setWifiAware(new WifiAwareLinkAddress.WifiAware(parcel)).build();
                        }
                        if (i != 8192 && i != 16384 && i != 1048576) {
                            return null;
                        }
                    }
                    return new IpLinkAddress.Builder().setMediumType(i).setIp(new IpLinkAddress.Ip(parcel)).build();
                }
                return new P2pLinkAddress.Builder().setMediumType(i).setP2p(new P2pLinkAddress.P2p(parcel)).build();
            }
            return new BtLinkAddress.Builder().setMediumType(i).setBt(new BtLinkAddress.Bt(parcel)).build();
        }

        @Override // android.os.Parcelable.Creator
        public LinkAddress[] newArray(int size) {
            return new LinkAddress[size];
        }
    };
    public int mMediumType;

    public static class Builder {
        private final LinkAddress mLinkAddress = new LinkAddress();

        public LinkAddress build() {
            return this.mLinkAddress;
        }

        public Builder setMediumType(int mediumType) {
            this.mLinkAddress.mMediumType = mediumType;
            return this;
        }
    }

    public LinkAddress() {
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public int getMediumType() {
        return this.mMediumType;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("LinkAddress{mMediumType=");
        sb.append(this.mMediumType);
        sb.append('}');
        return sb.toString();
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes only the type. Subclasses write the type first and then their payload, and the
        // CREATOR relies on that order.
        parcel.writeInt(this.mMediumType);
    }

    public LinkAddress(Parcel parcel) {
        this.mMediumType = parcel.readInt();
    }
}
