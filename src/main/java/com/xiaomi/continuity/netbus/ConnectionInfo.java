/*
 * Parcelable description of an established connection: peer DeviceInfo, medium type, connection
 * id, trust level, comparison number, private data and a polymorphic address. The Builder fills
 * one instance; the Parcel form lists the plain fields in a fixed order and ends with the address,
 * which each ConnectionAddress implementation writes as its own class name followed by its fields.
 * On reading, initAddress matches that name against the three known implementations to pick the
 * constructor, so reader and writer depend on the same name strings.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

/**
 * established after the link is created
 *
 */
public final class ConnectionInfo implements Parcelable {

    public static final Creator<ConnectionInfo> CREATOR = new Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel(Parcel source) {
            return new ConnectionInfo(source);
        }

        @Override
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };

    // the information of that device.
    private DeviceInfo mDeviceInfo;

    // mediumType of the established link.
    private int mMediumType;

    //  established connectionId.
    private String mConnectionId;

    //  trustLevel corresponding to the established link.
    private int mTrustLevel;

    //  to identify and ensure the same device.
    private String mComparisonNumber;

    private byte[] mPrivateData;

    private ConnectionAddress mAddress;


    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made to the other.
     */
    private ConnectionInfo(Parcel in) {
        this.mDeviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        this.mMediumType = in.readInt();
        this.mConnectionId = in.readString();
        this.mTrustLevel = in.readInt();
        this.mComparisonNumber = in.readString();
        this.mPrivateData = in.createByteArray();
        // Must stay last, because the address is the final item writeToParcel emits.
        initAddress(in);
    }

    private ConnectionInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ConnectionAddress getAddress() {
        return mAddress;
    }

    public String getConnectionId() {
        return mConnectionId;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public int getMediumType() {
        return mMediumType;
    }

    public byte[] getPrivateData() {
        return mPrivateData;
    }

    public int getTrustLevel() {
        return mTrustLevel;
    }

    /**
     * Returns the comparison number passed to the Builder or read from the Parcel; toString prints
     * it too, while the address is left out of toString.
     */
    public String getmComparisonNumber() {
        return mComparisonNumber;
    }

    @Override
    public String toString() {
        return "ConnectionInfo{" +
                "mDeviceInfo=" + mDeviceInfo +
                ", mMediumType=" + mMediumType +
                ", mConnectionId='" + mConnectionId + '\'' +
                ", mTrustLevel=" + mTrustLevel +
                ", mComparisonNumber=" + mComparisonNumber +
                ", mPrivateData=" + Arrays.toString(mPrivateData) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mDeviceInfo, flags);
        dest.writeInt(this.mMediumType);
        dest.writeString(this.mConnectionId);
        dest.writeInt(this.mTrustLevel);
        dest.writeString(this.mComparisonNumber);
        dest.writeByteArray(this.mPrivateData);
        // The address writes its own class name first, which initAddress reads back to choose the
        // type.
        this.mAddress.writeToParcel(dest, flags);
    }

    // the address is preceded by the class name of its concrete type
    private void initAddress(Parcel in) {
        String clsName = in.readString();
        if (MacAddress.class.getName().equals(clsName)) {
            mAddress = new MacAddress(in);
        } else if (IpAddress.class.getName().equals(clsName)) {
            mAddress = new IpAddress(in);
        } else if (RemoteAddress.class.getName().equals(clsName)) {
            mAddress = new RemoteAddress(in);
        }
    }
    /**
     * Setters write into one instance that build returns; object setters reject null except
     * setPrivateData, and medium type and trust level are plain ints with no range check.
     */
    public static class Builder {
        private final ConnectionInfo mInfo = new ConnectionInfo();

        public Builder() {
        }

        public Builder setAddress(ConnectionAddress address) {
            Objects.requireNonNull(address);
            mInfo.mAddress = address;
            return this;
        }

        public Builder setComparisonNumber(String comparisonNumber) {
            Objects.requireNonNull(comparisonNumber);
            mInfo.mComparisonNumber = comparisonNumber;
            return this;
        }

        public Builder setConnectionId(String connectionId) {
            Objects.requireNonNull(connectionId);
            mInfo.mConnectionId = connectionId;
            return this;
        }

        public Builder setDeviceInfo(DeviceInfo deviceInfo) {
            Objects.requireNonNull(deviceInfo);
            mInfo.mDeviceInfo = deviceInfo;
            return this;
        }

        public Builder setMediumType(int mediumType) {
            mInfo.mMediumType = mediumType;
            return this;
        }

        public Builder setPrivateData(byte[] privateData) {
            mInfo.mPrivateData = privateData;
            return this;
        }

        public Builder setTrustLevel(int trustLevel) {
            mInfo.mTrustLevel = trustLevel;
            return this;
        }

        public ConnectionInfo build() {
            return mInfo;
        }
    }

    /**
     * Implementations write their class name as a string before their own fields; initAddress
     * depends on this to dispatch, and only the three nested types are recognised there.
     */
    public interface ConnectionAddress {
        public void writeToParcel(Parcel dest, int flags);
    }

    public static class IpAddress implements ConnectionAddress {
        final String mLocalIP;
        final String mRemoteIP;

        /**
         * Only the remote IP is required; the local one may be null.
         */
        public IpAddress(String localIP, String remoteIP) {
            Objects.requireNonNull(remoteIP);
            this.mLocalIP = localIP;
            this.mRemoteIP = remoteIP;
        }

        public IpAddress(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the local
            // IP and the second the remote IP, matching the write order; a null remote IP in the
            // Parcel makes requireNonNull throw NullPointerException.
            this(in.readString(), in.readString());
        }

        public String getLocalIP() {
            return mLocalIP;
        }

        public String getRemoteIP() {
            return mRemoteIP;
        }

        @Override
        public String toString() {
            return "IpAddress{" +
                    "mLocalIP='" + mLocalIP + '\'' +
                    ", mRemoteIP='" + mRemoteIP + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.getClass().getName());
            dest.writeString(this.mLocalIP);
            dest.writeString(this.mRemoteIP);
        }
    }

    public static class RemoteAddress implements ConnectionAddress {
        final String mRemote;

        /**
         * Rejects null here, while the Parcel constructor below keeps whatever string it reads.
         */
        public RemoteAddress(String mRemote) {
            Objects.requireNonNull(mRemote);
            this.mRemote = mRemote;
        }

        public RemoteAddress(Parcel in) {
            mRemote = in.readString();
        }

        public String getRemote() {
            return mRemote;
        }

        @Override
        public String toString() {
            return "RemoteAddress{" +
                    "mRemote='" + mRemote + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Class name first, then the single remote string, as initAddress and the Parcel
            // constructor expect.
            dest.writeString(this.getClass().getName());
            dest.writeString(this.mRemote);
        }
    }

    public static class MacAddress implements ConnectionAddress {
        final String mMac;

        /**
         * Rejects null; the Parcel constructor below keeps whatever string it reads, null
         * included.
         */
        public MacAddress(String mac) {
            Objects.requireNonNull(mac);
            mMac = mac;
        }

        public MacAddress(Parcel in) {
            mMac = in.readString();
        }

        public String getMac() {
            return mMac;
        }

        @Override
        public String toString() {
            return "MacAddress{" +
                    "mMac='" + mMac + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Same layout as the other addresses: class name, then the MAC string.
            dest.writeString(this.getClass().getName());
            dest.writeString(this.mMac);
        }
    }

}
