/*
 * Base link address holding only a medium type bit value; subclasses add the medium-specific
 * payload. Its CREATOR is the polymorphic reader: it consumes the type int and hands the rest of
 * the parcel to the matching subclass payload reader. Every subclass must therefore write its type
 * first.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkAddress implements Parcelable {
    /**
     * Reads the medium type first, then builds the subclass whose payload follows. BLUETOOTH gives
     * BtLinkAddress, WIFI_P2P gives P2pLinkAddress, WIFI_AWARE gives WifiAwareLinkAddress, and the
     * hotspot, LAN, Ethernet and WLAN-on types give IpLinkAddress. Any other type returns null and
     * leaves the payload unread.
     */
    public static final Parcelable.Creator<LinkAddress> CREATOR = new Parcelable.Creator<LinkAddress>() {
        @Override // android.os.Parcelable.Creator
        public LinkAddress createFromParcel(Parcel parcel) {
            int mediumType = parcel.readInt();
            if (mediumType != MediumType.BLUETOOTH) {
                if (mediumType != MediumType.WIFI_P2P) {
                    // Trace: WIFI_LAN (128) fails this test and goes straight to the IpLinkAddress
                    // branch. ETHERNET (8192) enters, is not WIFI_AWARE, matches the next group
                    // and falls through to the same branch. WIFI_HOTSPOT2 (32768) matches nothing
                    // and returns null.
                    if (mediumType != MediumType.WIFI_HOTSPOT && mediumType != MediumType.WIFI_LAN && mediumType != MediumType.WIFI_LAN_1 && mediumType != MediumType.WIFI_LAN_2) {
                        if (mediumType == MediumType.WIFI_AWARE) {
                            return new WifiAwareLinkAddress.Builder().setMediumType(mediumType).setWifiAware(new WifiAwareLinkAddress.WifiAware(parcel)).build();
                        }
                        if (mediumType != MediumType.ETHERNET && mediumType != MediumType.WIFI_WLAN_ON_P2P && mediumType != MediumType.WIFI_WLAN_ON_WIFI_AWARE) {
                            return null;
                        }
                    }
                    return new IpLinkAddress.Builder().setMediumType(mediumType).setIp(new IpLinkAddress.Ip(parcel)).build();
                }
                return new P2pLinkAddress.Builder().setMediumType(mediumType).setP2p(new P2pLinkAddress.P2p(parcel)).build();
            }
            return new BtLinkAddress.Builder().setMediumType(mediumType).setBt(new BtLinkAddress.Bt(parcel)).build();
        }

        @Override // android.os.Parcelable.Creator
        public LinkAddress[] newArray(int size) {
            return new LinkAddress[size];
        }
    };
    /**
     * Public and mutable. The dispatch in CREATOR compares it to single bits, so a merged mask
     * such as BLUETOOTH | BLE (3) matches no branch and reads back as null.
     */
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
        // Only the type is written; a plain LinkAddress has no payload.
        parcel.writeInt(this.mMediumType);
    }

    public LinkAddress(Parcel parcel) {
        // Reads just the type int, the counterpart of writeToParcel here.
        this.mMediumType = parcel.readInt();
    }
}
