package com.miui.mishare.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One BLE discovery record, broadcast inside the service as the extra "ddi". Phones found by the
 * BLE central (discover type 1) fill manufacturer and device codes; PCs found by the PC scanner
 * (discover type 2) fill the vendor id and the 2.0 and Wi-Fi protocol flags. Instances come from
 * the Builder or a parcel.
 */
public class DiscoverDeviceInfo implements Parcelable {
    public static final Creator<DiscoverDeviceInfo> CREATOR = new Creator<DiscoverDeviceInfo>() {
        @Override // android.os.Parcelable.Creator
        public DiscoverDeviceInfo createFromParcel(Parcel parcel) {
            return new DiscoverDeviceInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DiscoverDeviceInfo[] newArray(int size) {
            return new DiscoverDeviceInfo[size];
        }
    };

    /**
     * Manufacturer type code of the own brand's tablets (see DeviceModelNames.getDeviceModelType).
     */
    private static final int MODEL_TYPE_PAD = 33;

    private final String mDeviceId;
    private final String mMacAddress;
    private final String mNickName;
    private final boolean mNickNameHasMore;
    private final int mRssi;
    private final int mManufactureCode;
    private final int mDeviceCode;
    private final int mVendorId;
    private final long mAccount;
    private final int mDiscoverType;
    private final boolean mSupport5gBand;
    private final boolean mSupport2_0;
    private final int mSupportWifiProtocol;
    private final boolean mTurboModeEnabled;
    private final boolean mSupportLyraScan;
    private final boolean mSupportLyraNetWorking;

    private DiscoverDeviceInfo(Builder b) {
        this.mDeviceId = b.deviceId;
        this.mMacAddress = b.macAddress;
        this.mNickName = b.nickName;
        this.mNickNameHasMore = b.nickNameHasMore;
        this.mRssi = b.rssi;
        this.mManufactureCode = b.manufactureCode;
        this.mDeviceCode = b.deviceCode;
        this.mVendorId = b.vendorId;
        this.mAccount = b.account;
        this.mDiscoverType = b.discoverType;
        this.mSupport5gBand = b.support5gBand;
        this.mSupport2_0 = b.support2_0;
        this.mSupportWifiProtocol = b.supportWifiProtocol;
        this.mTurboModeEnabled = b.turboModeEnabled;
        this.mSupportLyraScan = b.supportLyraScan;
        this.mSupportLyraNetWorking = b.supportLyraNetWorking;
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected DiscoverDeviceInfo(Parcel parcel) {
        this.mDeviceId = parcel.readString();
        this.mMacAddress = parcel.readString();
        this.mNickName = parcel.readString();
        this.mNickNameHasMore = parcel.readByte() != 0;
        this.mRssi = parcel.readInt();
        this.mManufactureCode = parcel.readInt();
        this.mDeviceCode = parcel.readInt();
        this.mVendorId = parcel.readInt();
        this.mAccount = parcel.readLong();
        this.mDiscoverType = parcel.readInt();
        this.mSupport5gBand = parcel.readByte() != 0;
        this.mSupport2_0 = parcel.readByte() != 0;
        this.mSupportWifiProtocol = parcel.readInt();
        this.mTurboModeEnabled = parcel.readByte() != 0;
        this.mSupportLyraScan = parcel.readByte() != 0;
        this.mSupportLyraNetWorking = parcel.readByte() != 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mDeviceId);
        parcel.writeString(this.mMacAddress);
        parcel.writeString(this.mNickName);
        parcel.writeByte(this.mNickNameHasMore ? (byte) 1 : 0);
        parcel.writeInt(this.mRssi);
        parcel.writeInt(this.mManufactureCode);
        parcel.writeInt(this.mDeviceCode);
        parcel.writeInt(this.mVendorId);
        parcel.writeLong(this.mAccount);
        parcel.writeInt(this.mDiscoverType);
        parcel.writeByte(this.mSupport5gBand ? (byte) 1 : 0);
        parcel.writeByte(this.mSupport2_0 ? (byte) 1 : 0);
        parcel.writeInt(this.mSupportWifiProtocol);
        parcel.writeByte(this.mTurboModeEnabled ? (byte) 1 : 0);
        parcel.writeByte(this.mSupportLyraScan ? (byte) 1 : 0);
        parcel.writeByte(this.mSupportLyraNetWorking ? (byte) 1 : 0);
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public String getDeviceId() {
        return this.mDeviceId;
    }

    public String getMacAddress() {
        return this.mMacAddress;
    }

    public String getNickName() {
        return this.mNickName;
    }

    public boolean getNickNameHasMore() {
        return this.mNickNameHasMore;
    }

    public int getRssi() {
        return this.mRssi;
    }

    /**
     * The code is one advert byte; this gives it in 0..255 whatever sign it was stored with.
     */
    public int getManufactureCodeUnsigned() {
        return this.mManufactureCode & 0xFF;
    }

    public int getDeviceCode() {
        return this.mDeviceCode;
    }

    public int getVendorId() {
        return this.mVendorId;
    }

    /**
     * -1 when the peer's account is not known.
     */
    public long getAccount() {
        return this.mAccount;
    }

    public int getDiscoverType() {
        return this.mDiscoverType;
    }

    /**
     * A tablet of the own brand, told by its manufacturer type code.
     */
    public boolean isPad() {
        return getManufactureCodeUnsigned() == MODEL_TYPE_PAD;
    }

    public boolean isSupport5gBand() {
        return this.mSupport5gBand;
    }

    public boolean isSupport2_0() {
        return this.mSupport2_0;
    }

    public boolean isTurboModeEnabled() {
        return this.mTurboModeEnabled;
    }

    public boolean isSupportLyraScan() {
        return this.mSupportLyraScan;
    }

    public boolean isSupportLyraNetWorking() {
        return this.mSupportLyraNetWorking;
    }

    @Override
    public String toString() {
        return "DiscoverDeviceInfo{deviceId=" + this.mDeviceId + ", type=" + this.mDiscoverType + ", mc="
                + getManufactureCodeUnsigned() + ", dc=" + this.mDeviceCode + ", rssi=" + this.mRssi + "}";
    }

    public static final class Builder {
        private String deviceId;
        private String macAddress;
        private String nickName;
        private boolean nickNameHasMore;
        private int rssi;
        private int manufactureCode;
        private int deviceCode;
        private int vendorId;
        private long account = -1L;
        private int discoverType;
        private boolean support5gBand;
        private boolean support2_0;
        private int supportWifiProtocol;
        private boolean turboModeEnabled;
        private boolean supportLyraScan;
        private boolean supportLyraNetWorking;

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Builder setNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }

        public Builder setNickNameHasMore(boolean hasMore) {
            this.nickNameHasMore = hasMore;
            return this;
        }

        public Builder setRssi(int rssi) {
            this.rssi = rssi;
            return this;
        }

        public Builder setManufactureCode(int code) {
            this.manufactureCode = code;
            return this;
        }

        public Builder setDeviceCode(int code) {
            this.deviceCode = code;
            return this;
        }

        public Builder setVendorId(int vendorId) {
            this.vendorId = vendorId;
            return this;
        }

        public Builder setAccount(long account) {
            this.account = account;
            return this;
        }

        public Builder setDiscoverType(int type) {
            this.discoverType = type;
            return this;
        }

        public Builder setSupport5gBand(boolean support) {
            this.support5gBand = support;
            return this;
        }

        public Builder setSupport2_0(boolean support) {
            this.support2_0 = support;
            return this;
        }

        public Builder setSupportWifiProtocol(int protocol) {
            this.supportWifiProtocol = protocol;
            return this;
        }

        public Builder setIsTurboModeEnabled(boolean enabled) {
            this.turboModeEnabled = enabled;
            return this;
        }

        public Builder setIsSupportLyraScan(boolean support) {
            this.supportLyraScan = support;
            return this;
        }

        public Builder setIsSupportLyraNetWorking(boolean support) {
            this.supportLyraNetWorking = support;
            return this;
        }

        public DiscoverDeviceInfo build() {
            return new DiscoverDeviceInfo(this);
        }
    }
}
