/*
 * Holds the identifiers, endpoints, role, device type and two optional 32-byte keys of one
 * channel, and carries them across Binder in a versioned, length-framed parcel form. Objects come
 * from three sources: the parcel CREATOR, conversion from a ChannelInfo, or the nested Builder,
 * which writes private fields through the package-private static setters. writeToParcel emits a
 * version number and then the fields in a fixed order, and the private parcel constructor must
 * read them back in exactly that order. toChannelInfo converts back to ChannelInfo, and
 * WipeTransKey zeroes the channel key in place once a consumer is done with it.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.util.ParcelableUtil;

/**
 * 通道及连接的相关信息
 * @hide
 */
public class ChannelInfoV2 implements Parcelable {

    private int channelId;

    private int peerChannelId;

    private String deviceId;

    private ServiceName serviceName;

    private String address;

    private int port;

    private int channelRole;

    private boolean isSdkSocket;

    private String localAddress;

    /**
     * After parcel reading, each key is either empty or exactly 32 bytes; the reader replaces any
     * other length with an empty array.
     */
    private byte[] transKey;
    private byte[] userSecretKey;

    private int deviceType;


    /**
     * Format version written at the start of the body; the reader passes it to the parcel
     * constructor as peersVer.
     */
    private static final int localVer = 0;

    public static final Creator<ChannelInfoV2> CREATOR = new Creator<ChannelInfoV2>() {
        @Override
        public ChannelInfoV2 createFromParcel(Parcel in) {
            // The frame starts with an int byte length of the body, followed by the version and
            // the fields. Recording the position just after that length lets the reader jump to
            // start + len afterwards. Any trailing fields a peer appended are skipped, so the next
            // value in the parcel is read from the right place.
            int len = in.readInt();
            // 对象的起始位置
            int start = in.dataPosition();
            int veri = in.readInt();
            ChannelInfoV2 client = new ChannelInfoV2(in, veri);
            in.setDataPosition(start + len);
            return client;
        }

        @Override
        public ChannelInfoV2[] newArray(int size) {
            return new ChannelInfoV2[size];
        }
    };

    /**
     * Reads the fields in the exact order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    private ChannelInfoV2(Parcel in, int peersVer) {
        channelId = in.readInt();
        peerChannelId = in.readInt();
        deviceId = in.readString();
        serviceName = in.readParcelable(ServiceName.class.getClassLoader());
        address = in.readString();
        port = in.readInt();
        channelRole = in.readInt();
        isSdkSocket = in.readByte() != 0;
        localAddress = in.readString();
        // Each key is sent as an explicit int length, then, if non-zero, as a byte array that
        // Parcel frames again with its own length. A length of 32 is read into a 32-byte buffer.
        // Any other non-zero length, say 16, still has an array on the wire, so createByteArray
        // consumes and discards it to keep the position aligned, and the key becomes empty. A
        // length of 0 means the writer sent no array, so nothing more is read.
        int len = in.readInt();
        // 只接受 32 字节的密钥
        if (len == 32) {
            transKey = new byte[len];
            in.readByteArray(transKey);
        } else {
            if (len != 0) {
                in.createByteArray();
            }
            transKey = new byte[0];
        }
        // read userKey from binder
        len = in.readInt();
        if (len == 32) {
            userSecretKey = new byte[len];
            in.readByteArray(userSecretKey);
        } else {
            if (len != 0) {
                in.createByteArray();
            }
            userSecretKey = new byte[0];
        }

        // 设备类型
        deviceType = in.readInt();
    }


    /**
     * Takes the values from the ChannelInfo getters as they are returned; channelRole and
     * userSecretKey are not taken from it, so they keep their defaults of 0 and null.
     */
    public ChannelInfoV2(ChannelInfo channelInfo) {
        channelId = channelInfo.getChannelId();
        peerChannelId = channelInfo.getPeerChannelId();
        deviceId = channelInfo.getDeviceId();
        serviceName = channelInfo.getServiceName();
        address = channelInfo.getAddress();
        port = channelInfo.getPort();
        isSdkSocket = channelInfo.isSdkSocket();
        localAddress = channelInfo.getLocalAddress();
        transKey = channelInfo.getTransKey();

        deviceType = channelInfo.getDeviceType();
    }

    /**
     * Called only by the Builder, which fills the fields afterwards.
     */
    private ChannelInfoV2() {}

    /**
     * 擦除通道密钥的敏感信息
     */
    public void WipeTransKey() {
        // Overwrites the stored array in place, so every holder of the same array reference sees
        // zeros afterwards, including anyone who got it from getTransKey. Requires transKey to be
        // non-null.
        for (int i = 0; i < transKey.length; i++) {
               transKey[i] = 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here, starting with localVer, is the contract that the private parcel
        // constructor follows.
        ParcelableUtil.writeToParcel(dest, flags, (parcel, innerFlags) -> {
            dest.writeInt(localVer);
            dest.writeInt(channelId);
            dest.writeInt(peerChannelId);
            dest.writeString(deviceId);
            dest.writeParcelable(serviceName, flags);
            dest.writeString(address);
            dest.writeInt(port);
            dest.writeInt(channelRole);
            dest.writeByte((byte) (isSdkSocket ? 1 : 0));
            dest.writeString(localAddress);

            // A null or empty key is written as a bare 0 with no array after it, which the reader
            // maps to an empty key. A non-empty key of any length is written, but only a 32-byte
            // key survives reading.
            if (transKey == null || transKey.length == 0) {
               dest.writeInt(0);
            } else {
               dest.writeInt(transKey.length);
               dest.writeByteArray(transKey);
            }
            if (userSecretKey == null || userSecretKey.length == 0) {
                dest.writeInt(0);
            } else {
                dest.writeInt(userSecretKey.length);
                dest.writeByteArray(userSecretKey);
            }
            dest.writeInt(deviceType);
        });

    }

    public int getChannelId() {
        return channelId;
    }

    public int getPeerChannelId() {
        return peerChannelId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public ServiceName getServiceName() {
        return serviceName;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getChannelRole() {
        return channelRole;
    }

    public boolean isSdkSocket() {
        return isSdkSocket;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller and by
     * WipeTransKey are shared.
     */
    public byte[] getTransKey() {
        return transKey;
    }

    public byte[] getUserSecretKey() {
        return userSecretKey;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Builds a ChannelInfo through its own builder and passes the service name as the string from
     * toMergeString, so serviceName must be non-null here. userSecretKey is not passed on.
     */
    public ChannelInfo toChannelInfo() {
        ChannelInfo.Builder builder = new ChannelInfo.Builder();
        builder.setChannelId(channelId)
                .setPeerChannelId(peerChannelId)
                .setDeviceId(deviceId)
                .setServiceName(serviceName.toMergeString())
                .setAddress(address)
                .setPort(port)
                .setChannelRole(channelRole)
                .setIsSdkSocket(isSdkSocket)
                .setLocalAddress(localAddress)
                .setTransKey(transKey)

                .setDeviceType(deviceType);

        return builder.build();
    }

    @Override
    public String toString() {
        // Lists the ids, service name, port, role, SDK flag and device type; the addresses and key
        // bytes are left out of the text.
        return "ChannelInfoV2{"
                + "channelId=" + channelId
                + ", peerChannelId=" + peerChannelId
                + ", deviceId='" + deviceId + '\''
                + ", serviceName='" + serviceName + '\''
                + ", port=" + port
                + ", channelRole=" + channelRole
                + ", isSdkSocket=" + isSdkSocket
                + ", deviceType=" + deviceType
                + '}';
    }

    /**
     * Fills a single instance created up front. build returns that same instance, so setters
     * called after build still change the returned object.
     */
    public static final class Builder {

        private final ChannelInfoV2 info;

        public Builder() {
            info = new ChannelInfoV2();
        }

        /**
         * Private, so only code inside ChannelInfoV2 can set the channel id through the builder.
         */
        private Builder setChannelId(int channelId) {
            ChannelInfoV2.setChannelId(info, channelId);
            return this;
        }

        public ChannelInfoV2 build() {
            return info;
        }

        public Builder setAddress(String address) {
            ChannelInfoV2.setAddress(info, address);
            return this;
        }

        public Builder setChannelRole(int channelRole) {
            ChannelInfoV2.setChannelRole(info, channelRole);
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            ChannelInfoV2.setDeviceId(info, deviceId);
            return this;
        }

        public Builder setDeviceType(int deviceType) {
            ChannelInfoV2.setDeviceType(info, deviceType);
            return this;
        }

        public Builder setIsSdkSocket(boolean sdkSocket) {
            ChannelInfoV2.setSdkSocket(info, sdkSocket);
            return this;
        }

        public Builder setLocalAddress(String localAddress) {
            ChannelInfoV2.setLocalAddress(info, localAddress);
            return this;
        }

        public Builder setPeerChannelId(int peerChannelId) {
            ChannelInfoV2.setPeerChannelId(info, peerChannelId);
            return this;
        }

        public Builder setPort(int port) {
            ChannelInfoV2.setPort(info, port);
            return this;
        }

        /**
         * The string form is turned into a ServiceName with ServiceName.parse; toChannelInfo
         * produces such strings with toMergeString.
         */
        public Builder setServiceName(String serviceName) {
            ChannelInfoV2.setServiceName(info, ServiceName.parse(serviceName));
            return this;
        }

        /**
         * A null key is stored as an empty array, so the writer sends a bare 0 for it; a non-null
         * array is kept by reference.
         */
        public Builder setTransKey(byte[] transKey) {
            if (transKey == null) {
                 ChannelInfoV2.setTransKey(info, new byte[0]);
            } else {
                 ChannelInfoV2.setTransKey(info, transKey);
            }
            return this;
        }

        public Builder setUserSecretKey(byte[] userSecretKey) {
            if (userSecretKey == null) {
                ChannelInfoV2.setUserSecretKey(info, new byte[0]);
            } else {
                ChannelInfoV2.setUserSecretKey(info, userSecretKey);
            }
            return this;
        }
    }

    /**
     * These package-private static setters let the Builder and other classes in this package write
     * private fields directly, with no checks.
     */
    static void setAddress(ChannelInfoV2 channelInfo, String address) {
        channelInfo.address = address;
    }

    static void setChannelId(ChannelInfoV2 channelInfo, int channelId) {
        channelInfo.channelId = channelId;
    }

    static void setChannelRole(ChannelInfoV2 channelInfo, int channelRole) {
        channelInfo.channelRole = channelRole;
    }

    static void setDeviceId(ChannelInfoV2 channelInfo, String deviceId) {
        channelInfo.deviceId = deviceId;
    }

    static void setDeviceType(ChannelInfoV2 channelInfo, int deviceType) {
        channelInfo.deviceType = deviceType;
    }

    static void setSdkSocket(ChannelInfoV2 channelInfo, boolean isSdkSocket) {
        channelInfo.isSdkSocket = isSdkSocket;
    }

    static void setLocalAddress(ChannelInfoV2 channelInfo, String localAddress) {
        channelInfo.localAddress = localAddress;
    }

    static void setPeerChannelId(ChannelInfoV2 channelInfo, int peerChannelId) {
        channelInfo.peerChannelId = peerChannelId;
    }


    static void setPort(ChannelInfoV2 channelInfo, int port) {
        channelInfo.port = port;
    }

    static void setServiceName(ChannelInfoV2 channelInfo, ServiceName serviceName) {
        channelInfo.serviceName = serviceName;
    }

    static void setTransKey(ChannelInfoV2 channelInfo, byte[] transKey) {
        channelInfo.transKey = transKey;
    }

    static void setUserSecretKey(ChannelInfoV2 channelInfo, byte[] userSecretKey) {
        channelInfo.userSecretKey = userSecretKey;
    }
}
