/*
 * Options for a server that accepts connections: medium bits, whether each connection needs
 * confirming, and a trust level code. They cross a Parcel as int, byte, int. Only CREATOR and
 * Builder create instances.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class ServerConnectionOptions implements Parcelable {
    public static final Creator<ServerConnectionOptions> CREATOR = new Creator<ServerConnectionOptions>() {
        @Override
        public ServerConnectionOptions createFromParcel(Parcel in) {
            return new ServerConnectionOptions(in);
        }

        @Override
        public ServerConnectionOptions[] newArray(int size) {
            return new ServerConnectionOptions[size];
        }
    };

    private int mMediumType;
    private boolean mConfirm;
    private int mTrustLevel;

    /**
     * The read order (medium int, confirm byte, trust int) must match writeToParcel exactly. Any
     * nonzero confirm byte reads as true.
     */
    private ServerConnectionOptions(Parcel in) {
        mMediumType = in.readInt();
        mConfirm = in.readByte() != 0;
        mTrustLevel = in.readInt();
    }

    private ServerConnectionOptions() {
    }

    public int getMediumType() {
        return mMediumType;
    }

    private void setMediumType(int mediumType) {
        mMediumType = mediumType;
    }

    public int getTrustLevel() {
        return mTrustLevel;
    }

    private void setTrustLevel(int trustLevel) {
        mTrustLevel = trustLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isConfirm() {
        return mConfirm;
    }

    private void setConfirm(boolean confirm) {
        mConfirm = confirm;
    }

    @Override
    public String toString() {
        return "ServerConnectionOptions{" +
                "mMediumType=" + mMediumType +
                ", mConfirm=" + mConfirm +
                ", mTrustLevel=" + mTrustLevel +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        dest.writeByte((byte) (mConfirm ? 1 : 0));
        // Stores the int code taken from TrustLevel, not the enum itself.
        dest.writeInt(mTrustLevel);
    }

    public static class Builder {
        /**
         * The builder holds one instance and build returns it each time, so setters called after
         * build still change the built object.
         */
        private final ServerConnectionOptions mOptions = new ServerConnectionOptions();

        public ServerConnectionOptions build() {
            return mOptions;
        }

        public Builder setConfirm(boolean confirm) {
            mOptions.setConfirm(confirm);
            return this;
        }

        public Builder setMediumType(int mediumType) {
            // Bits are ORed into the current value rather than replacing it. Calling with 1 and
            // then 2 gives 3, and there is no way to clear a bit once it is set.
            mOptions.setMediumType(mOptions.getMediumType() | mediumType);
            return this;
        }

        public Builder setTrustLevel(TrustLevel trustLevel) {
            // A null trust level throws NullPointerException here instead of failing later inside
            // getType.
            Objects.requireNonNull(trustLevel);
            mOptions.setTrustLevel(trustLevel.getType());
            return this;
        }
    }
}
