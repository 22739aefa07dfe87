/*
 * Parcelable holder for a user data string and an opaque system byte array used when confirming a
 * channel. CREATOR reads a leading length, then the private parcel constructor reads and discards
 * a version int before reading the string and the byte array. CREATOR then jumps to the end given
 * by the length, so anything left inside it is skipped.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

/**
 * Options for confirm a channel
 */
public class ChannelConfirmOptions implements Parcelable {

    private static final int localVer = 0;
    public static final Creator<ChannelConfirmOptions> CREATOR = new Creator<ChannelConfirmOptions>() {
        @Override
        public ChannelConfirmOptions createFromParcel(Parcel in) {
            int len = in.readInt();
            int currPos = in.dataPosition();
            ChannelConfirmOptions o = new ChannelConfirmOptions(in);
            // Moves to just after the declared length even if the constructor read fewer bytes,
            // keeping later values in the same parcel aligned.
            in.setDataPosition(currPos + len);
            return o;
        }

        @Override
        public ChannelConfirmOptions[] newArray(int size) {
            return new ChannelConfirmOptions[size];
        }
    };
    private String mUserData;
    private byte[] mSystemData;

    /**
     * Read options from a parcel, skipping the version field
     */
    private ChannelConfirmOptions(Parcel parcel) {
        parcel.readInt();
        this.mUserData = parcel.readString();
        this.mSystemData = parcel.createByteArray();
    }

    /**
     * Create with user and system options
     *
     * @param userData   Any data interested by user layer
     * @param systemData system options data
     */
    public ChannelConfirmOptions(String userData, byte[] systemData) {
        this.mUserData = userData;
        this.mSystemData = systemData;
    }

    /**
     * Create default options
     */
    public ChannelConfirmOptions() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getSystemData() {
        return mSystemData;
    }

    public String getUserData() {
        return mUserData;
    }

    /**
     * Only the user data is printed; the system bytes never appear in the text.
     */
    @Override
    public String toString() {
        return "ChannelConfirmOptions{" +
                "mUserData=" + mUserData +
                "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, flags, (dest1, flags1) -> {
            dest.writeInt(localVer);
            dest.writeString(mUserData);
            dest.writeByteArray(mSystemData);
        });
    }
}
