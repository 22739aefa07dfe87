/*
 * Server-side channel options: a fixed trust level plus an optional Bundle, sent through a Parcel.
 * writeToParcel puts a version, the trust level and the bundle inside a block from ParcelableUtil.
 * CREATOR reads the block length, builds the object from the rest and then moves to the end of the
 * block. The bundle stays null until it is requested or set, and it is created lazily on first
 * read.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

public class ServerChannelOptionsV2 implements Parcelable {
    private static final int localVer = 0;
    public static final Parcelable.Creator<ServerChannelOptionsV2> CREATOR
            = new Parcelable.Creator<ServerChannelOptionsV2>() {
        public ServerChannelOptionsV2 createFromParcel(Parcel in) {
            // The first int is the block length, counted from just after it; after parsing, the
            // position moves to start plus length so any unread trailing bytes are skipped.
            int limit = in.readInt();
            int skip = in.dataPosition();
            int ver = in.readInt();
            ServerChannelOptionsV2 data = new ServerChannelOptionsV2(in, ver);
            in.setDataPosition(skip + limit);
            return data;
        }

        public ServerChannelOptionsV2[] newArray(int size) {
            return new ServerChannelOptionsV2[size];
        }
    };

    private final int trustLevel;
    private Bundle optionalValues;

    public ServerChannelOptionsV2(Parcel parcel, int version) {
        // Fields are read in the order writeToParcel writes them: trust level, then the bundle,
        // loaded with this class's loader.
        trustLevel = parcel.readInt();
        optionalValues = parcel.readBundle(getClass().getClassLoader());
    }
    public ServerChannelOptionsV2(int level) {
        this.trustLevel = level;
        this.optionalValues = null;
    }

    public ServerChannelOptionsV2(ServerChannelOptions options) {
        // A null legacy options object gives trust level 16; otherwise its trust level is copied.
        this(options == null ? 16 : options.getTrustLevel());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Bundle getOptionalValues() {
        // Creates an empty bundle on first access, so this never returns null, even after
        // setOptionalValues(null).
        if (optionalValues == null) {
            optionalValues = new Bundle();
        }
        return optionalValues;
    }

    public int getTrustLevel() {
        return trustLevel;
    }

    /**
     * Returns this, so calls can be chained; null is accepted and restores the lazy-creation path.
     */
    public ServerChannelOptionsV2 setOptionalValues(Bundle bundle) {
        this.optionalValues = bundle;
        return this;
    }

    public ServerChannelOptions toServerChannelOptions() {
        // Keeps only the trust level; optional values are dropped in the conversion to the legacy
        // type.
        return new ServerChannelOptions(trustLevel);
    }

    @Override
    public String toString() {
        // Shows only the bundle's entry count, and leaves it out completely while the bundle is
        // still null.
        String detail = "";
        if (optionalValues != null) {
            detail = ", optionalValues=" + optionalValues.size();
        }
        return "ChannelOptions{" +
                "trustLevel=" + trustLevel + detail + '}';
    }

    @Override
    public void writeToParcel(Parcel out, int describeContents) {
        ParcelableUtil.writeToParcel(out, describeContents, (data, flag) -> {
            out.writeInt(localVer);
            out.writeInt(trustLevel);
            // A bundle that was never requested or set is written as null.
            out.writeBundle(optionalValues);
        });
    }
}
