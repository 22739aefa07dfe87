package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options for registerChannelListener in the first API: only the trust level a peer needs before
 * its channel reaches the listener. ServerChannelOptionsV2 adds optional values and converts to
 * and from this type.
 */
public class ServerChannelOptions implements Parcelable {

    /**
     * The parcel holds just the trust level, with no length or version prefix, like
     * ClientChannelOptions.
     */
    private final int trustLevel;

    public static final Creator<ServerChannelOptions> CREATOR = new Creator<ServerChannelOptions>() {
        @Override
        public ServerChannelOptions createFromParcel(Parcel in) {
            return new ServerChannelOptions(in.readInt());
        }

        @Override
        public ServerChannelOptions[] newArray(int size) {
            return new ServerChannelOptions[size];
        }
    };

    /**
     * @param trustLevel the trust level flags a peer must meet (for example 16 for the same
     *                   account)
     */
    public ServerChannelOptions(int trustLevel) {
        this.trustLevel = trustLevel;
    }

    public int getTrustLevel() {
        return trustLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(trustLevel);
    }

    @Override
    public String toString() {
        return "ServerChannelOptions{trustLevel=" + trustLevel + '}';
    }
}
