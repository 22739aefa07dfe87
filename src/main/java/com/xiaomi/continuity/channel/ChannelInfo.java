/*
 * Describes one established channel: local and peer ids, remote device id and type, service name,
 * addresses and port, role, an SDK-socket flag and a transport key. Instances come from the
 * Builder, which fills a single object through the static setters, or from a Parcel. writeToParcel
 * and the private parcel constructor must keep the same field order. deviceType is not part of the
 * parcel, so an unparceled instance reports 0.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ServiceName;

/**
 * describe a channel information
 */

public class ChannelInfo implements Parcelable {
    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
    private int channelId;
    private int peerChannelId;
    private String deviceId;
    private ServiceName serviceName;
    private int port;
    private int channelRole;
    private boolean isSdkSocket;
    private int deviceType;
    private byte[] transKey;
    private String address;
    private String localAddress;

    private ChannelInfo(Parcel parcel) {
        channelId = parcel.readInt();
        peerChannelId = parcel.readInt();
        deviceId = parcel.readString();
        serviceName = (ServiceName) parcel.readParcelable(ServiceName.class.getClassLoader());
        address = parcel.readString();
        port = parcel.readInt();
        channelRole = parcel.readInt();
        isSdkSocket = parcel.readByte() != 0;
        localAddress = parcel.readString();
        // writeToParcel puts this length ahead of the array, and 0 for a null key. Any length
        // other than 32 leaves an empty array, so an unparceled instance never holds a null key.
        int transKeyLen = parcel.readInt();
        // only a 32 byte key is accepted
        if (transKeyLen == 32) {
            transKey = new byte[transKeyLen];
            parcel.readByteArray(transKey);
        } else {
            transKey = new byte[0];
        }
    }

    private ChannelInfo() {
    }

    /**
     * The static setters take the target instance explicitly, and the Builder routes every change
     * through them.
     */
    static void setAddress(ChannelInfo info, String address) {
        info.address = address;
    }

    static void setChannelId(ChannelInfo info, int channelId) {
        info.channelId = channelId;
    }

    static void setChannelRole(ChannelInfo info, int channelRole) {
        info.channelRole = channelRole;
    }

    static void setDeviceId(ChannelInfo info, String deviceId) {
        info.deviceId = deviceId;
    }

    static void setDeviceType(ChannelInfo info, int deviceType) {
        info.deviceType = deviceType;
    }

    static void setIsSdkSocket(ChannelInfo info, boolean isSdkSocket) {
        info.isSdkSocket = isSdkSocket;
    }

    static void setLocalAddress(ChannelInfo info, String localAddress) {
        info.localAddress = localAddress;
    }

    static void setPeerChannelId(ChannelInfo info, int peerChannelId) {
        info.peerChannelId = peerChannelId;
    }

    static void setPort(ChannelInfo info, int port) {
        info.port = port;
    }

    static void setServiceName(ChannelInfo info, ServiceName serviceName) {
        info.serviceName = serviceName;
    }

    static void setTransKey(ChannelInfo info, byte[] transKey) {
        info.transKey = transKey;
    }

    /**
     * Wipe transKey
     */
    public void WipeTransKey() {
        if (transKey == null) {
            return;
        }
        for (int i = 0; i < transKey.length; i++) {
            transKey[i] = 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return address;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getChannelRole() {
        return channelRole;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int getPeerChannelId() {
        return peerChannelId;
    }

    public int getPort() {
        return port;
    }

    public ServiceName getServiceName() {
        return serviceName;
    }

    /**
     * Returns the internal array itself, so writes by the caller change this instance's key.
     */
    public byte[] getTransKey() {
        return transKey;
    }

    public boolean isSdkSocket() {
        return isSdkSocket;
    }

    /**
     * Leaves out both addresses and the transport key.
     */
    @Override
    public String toString() {
        return "ChannelInfo{" +
                "channelId=" + channelId +
                ", peerChannelId=" + peerChannelId +
                ", deviceId='" + deviceId + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", port=" + port +
                ", channelRole=" + channelRole +
                ", isSdkSocket=" + isSdkSocket +
                ", deviceType=" + deviceType +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelId);
        dest.writeInt(peerChannelId);
        dest.writeString(deviceId);
        dest.writeParcelable(serviceName, flags);
        dest.writeString(address);
        dest.writeInt(port);
        dest.writeInt(channelRole);
        dest.writeByte((byte) (isSdkSocket ? 1 : 0));
        dest.writeString(localAddress);

        // A null key is written as length 0 with no array, which the reader turns into an empty
        // array.
        if (transKey == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(transKey.length);
            dest.writeByteArray(transKey);
        }
    }

    /**
     * A builder for ChannelInfo
     */
    public static final class Builder {
        private final ChannelInfo info;

        public Builder() {
            info = new ChannelInfo();
        }

        /**
         * Returns the one instance created in the constructor, not a copy. Setter calls after
         * build still change the object already returned, and repeated calls return that same
         * object.
         */
        public ChannelInfo build() {
            return info;
        }

        public Builder setAddress(String address) {
            ChannelInfo.setAddress(info, address);
            return this;
        }

        public Builder setChannelId(int id) {
            ChannelInfo.setChannelId(info, id);
            return this;
        }

        public Builder setChannelRole(int role) {
            ChannelInfo.setChannelRole(info, role);
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            ChannelInfo.setDeviceId(info, deviceId);
            return this;
        }

        public Builder setDeviceType(int deviceType) {
            ChannelInfo.setDeviceType(info, deviceType);
            return this;
        }

        public Builder setIsSdkSocket(boolean isSdkSocket) {
            ChannelInfo.setIsSdkSocket(info, isSdkSocket);
            return this;
        }

        public Builder setLocalAddress(String localAddress) {
            ChannelInfo.setLocalAddress(info, localAddress);
            return this;
        }

        public Builder setPeerChannelId(int peerChannelId) {
            ChannelInfo.setPeerChannelId(info, peerChannelId);
            return this;
        }

        public Builder setPort(int port) {
            ChannelInfo.setPort(info, port);
            return this;
        }

        public Builder setServiceName(String serviceName) {
            ChannelInfo.setServiceName(info, ServiceName.parse(serviceName));
            return this;
        }

        /**
         * Null becomes an empty array; a non-null array is kept by reference, so later changes by
         * the caller reach the built instance.
         */
        public Builder setTransKey(byte[] transKey) {
            if (transKey == null) {
                ChannelInfo.setTransKey(info, new byte[0]);
            } else {
                ChannelInfo.setTransKey(info, transKey);
            }
            return this;
        }
    }
}
