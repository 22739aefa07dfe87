package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Link address for Wi-Fi Aware peers.
 */
public class WifiAwareLinkAddress extends LinkAddress {
    /**
     * Set from a parcel only when the medium type is 4096, so it stays null for any other medium
     * type; getWifiAware() may return null.
     */
    private WifiAware mWifiAware;

    /**
     * Reached only through Builder, which fills the fields afterwards.
     */
    private WifiAwareLinkAddress() {
        super();
    }

    /**
     * Reads the medium type first, then the WifiAware payload only for type 4096. This must mirror
     * the write order in writeToParcel.
     */
    public WifiAwareLinkAddress(Parcel in) {
        super();
        mMediumType = in.readInt();
        // Medium type 4096 carries a Wi-Fi Aware (NAN) address.
        if (mMediumType == MediumType.WIFI_AWARE) {
            mWifiAware = new WifiAware(in);
        }
    }

    /**
     * The builder of {@link WifiAwareLinkAddress}.
     */
    public static class Builder {
        /**
         * build() returns this same instance on every call, so setters called after build() also
         * change objects already returned.
         */
        private final WifiAwareLinkAddress mLinkAddress = new WifiAwareLinkAddress();

        /**
         * Build a new {@link WifiAwareLinkAddress}.
         *
         * @return a new {@link WifiAwareLinkAddress}.
         */
        public WifiAwareLinkAddress build() {
            return mLinkAddress;
        }

        /**
         * Set media type of the link.
         *
         * @param mediumType the medium type of the link
         * @return The builder to facilitate chaining.
         */
        public Builder setMediumType(int mediumType) {
            mLinkAddress.mMediumType = mediumType;
            return this;
        }

        /**
         * Sets the Nan address.
         *
         * @param wifiAware The Wi-Fi Aware endpoint address.
         * @return This {@code Builder} instance, to facilitate chaining.
         */
        public Builder setWifiAware(WifiAware wifiAware) {
            // A null endpoint is rejected with NullPointerException here rather than later in
            // writeToParcel.
            Objects.requireNonNull(wifiAware);
            mLinkAddress.mWifiAware = wifiAware;
            return this;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public WifiAware getWifiAware() {
        return mWifiAware;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeInt(mMediumType);
        // With medium type 4096, a WifiAware must have been set, or this dereferences null. The
        // write order must match the Parcel constructor.
        if (mMediumType == MediumType.WIFI_AWARE) {
            mWifiAware.writeToParcel(out, flag);
        }
    }

    public static final Parcelable.Creator<WifiAwareLinkAddress> CREATOR = new Parcelable.Creator<WifiAwareLinkAddress>() {
        @Override
        public WifiAwareLinkAddress createFromParcel(Parcel in) {
            return new WifiAwareLinkAddress(in);
        }

        @Override
        public WifiAwareLinkAddress[] newArray(int size) {
            return new WifiAwareLinkAddress[size];
        }
    };

    /**
     * Class that represents Wi-Fi Aware Link Address.
     */
    public static class WifiAware implements Parcelable {
        /**
         * Fields are written in the order connToken, peerId, ip, port. The Parcel constructor
         * reads them back in that same order.
         */
        private final String mConnToken;
        private final int mPeerId;
        private final String mIp;
        private final int mPort;

        /**
         * Creates Wi-Fi Aware Link Address from its fields.
         */
        public WifiAware(String connToken, int peerId, String ip, int port) {
            mConnToken = connToken;
            mPeerId = peerId;
            mIp = ip;
            mPort = port;
        }

        /**
         * Creates Wi-Fi Aware Link Address from parcelable.
         *
         * @param in A parcelable instance
         */
        public WifiAware(Parcel in) {
            // Must read in exactly the order writeToParcel writes. Reordering shifts every later
            // field.
            mConnToken = in.readString();
            mPeerId = in.readInt();
            mIp = in.readString();
            mPort = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getConnToken() {
            return mConnToken;
        }

        public String getIp() {
            return mIp;
        }

        public int getPeerId() {
            return mPeerId;
        }

        public int getPort() {
            return mPort;
        }

        @Override
        public String toString() {
            return "WifiAware{" +
                    "mConnToken='" + mConnToken + '\'' +
                    ", mPeerId=" + mPeerId +
                    ", mIp='" + mIp + '\'' +
                    ", mPort=" + mPort +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel out, int flag) {
            out.writeString(mConnToken);
            out.writeInt(mPeerId);
            out.writeString(mIp);
            out.writeInt(mPort);
        }

        public static final Creator<WifiAware> CREATOR = new Creator<WifiAware>() {
            @Override
            public WifiAware createFromParcel(Parcel in) {
                return new WifiAware(in);
            }

            @Override
            public WifiAware[] newArray(int size) {
                return new WifiAware[size];
            }
        };
    }

    @Override
    public String toString() {
        return "WifiAwareLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mWifiAware=" + mWifiAware +
                '}';
    }
}
