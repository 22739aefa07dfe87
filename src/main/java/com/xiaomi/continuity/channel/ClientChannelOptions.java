/*
 * Plain parcelable holder for four integer channel options: connection medium, trust level,
 * timeout and protocol type. It has no version or length prefix, so writeToParcel and the parcel
 * constructor must keep the same four-int order on both sides. ClientChannelOptionsV2 converts to
 * and from this form.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * channel配置类
 * @hide
 */
public class ClientChannelOptions implements Parcelable {

    private int connectMediumType;
    private int trustLevel;
    private int timeout;
    private int protocolType;

    public static final Creator<ClientChannelOptions> CREATOR = new Creator<ClientChannelOptions>() {
        @Override
        public ClientChannelOptions createFromParcel(Parcel in) {
            return new ClientChannelOptions(in);
        }

        @Override
        public ClientChannelOptions[] newArray(int size) {
            return new ClientChannelOptions[size];
        }
    };

    /**
     * All four options start at 0 until they are set.
     */
    public ClientChannelOptions() {

    }

    /**
     * Reads the ints in the same order writeToParcel writes them.
     */
    private ClientChannelOptions(Parcel in) {
        connectMediumType = in.readInt();
        trustLevel = in.readInt();
        timeout = in.readInt();
        protocolType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(connectMediumType);
        dest.writeInt(trustLevel);
        dest.writeInt(timeout);
        dest.writeInt(protocolType);
    }

    public int getConnectMediumType() {
        return connectMediumType;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getTrustLevel() {
        return trustLevel;
    }

    public void setConnectMediumType(int connectMediumType) {
        this.connectMediumType = connectMediumType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTrustLevel(int trustLevel) {
        this.trustLevel = trustLevel;
    }

    @Override
    public String toString() {
        // Prints all four options, under the name ChannelOptions rather than the class name.
        return "ChannelOptions{"
                + ", connectMediumType=" + connectMediumType
                + ", trustLevel=" + trustLevel
                + ", timeout=" + timeout
                + ", protocolType=" + protocolType
                + '}';
    }

}
