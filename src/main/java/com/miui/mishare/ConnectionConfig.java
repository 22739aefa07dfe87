package com.miui.mishare;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network plan for one connection: the guiding network that sets the link up, the main network
 * that carries the data and the transfer protocol (the service accepts guiding and main types 1
 * and 2, protocol types 2 and 3). Extras carry per-connection values such as "pc_file_count".
 * Instances come from the Builder or a parcel.
 */
public class ConnectionConfig implements Parcelable {
    public static final Creator<ConnectionConfig> CREATOR = new Creator<ConnectionConfig>() {
        @Override // android.os.Parcelable.Creator
        public ConnectionConfig createFromParcel(Parcel parcel) {
            return new ConnectionConfig(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ConnectionConfig[] newArray(int size) {
            return new ConnectionConfig[size];
        }
    };

    private final int mGuidingNetworkType;
    private final int mMainNetworkType;
    private final int mProtocolType;
    private final Bundle mExtras;

    private ConnectionConfig(int guidingNetworkType, int mainNetworkType, int protocolType, Bundle extras) {
        this.mGuidingNetworkType = guidingNetworkType;
        this.mMainNetworkType = mainNetworkType;
        this.mProtocolType = protocolType;
        this.mExtras = extras;
    }

    /**
     * Reads must mirror writeToParcel: three ints, then the nullable extras bundle.
     */
    protected ConnectionConfig(Parcel parcel) {
        this.mGuidingNetworkType = parcel.readInt();
        this.mMainNetworkType = parcel.readInt();
        this.mProtocolType = parcel.readInt();
        this.mExtras = parcel.readBundle(ConnectionConfig.class.getClassLoader());
    }

    public int getGuidingNetworkType() {
        return this.mGuidingNetworkType;
    }

    public int getMainNetworkType() {
        return this.mMainNetworkType;
    }

    public int getProtocolType() {
        return this.mProtocolType;
    }

    /**
     * Null when the builder was given no extras.
     */
    public Bundle getExtras() {
        return this.mExtras;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.mGuidingNetworkType);
        parcel.writeInt(this.mMainNetworkType);
        parcel.writeInt(this.mProtocolType);
        parcel.writeBundle(this.mExtras);
    }

    @Override
    public String toString() {
        return "ConnectionConfig{guiding=" + this.mGuidingNetworkType + ", main=" + this.mMainNetworkType
                + ", protocol=" + this.mProtocolType + "}";
    }

    public static final class Builder {
        private int guidingNetworkType;
        private int mainNetworkType;
        private int protocolType;
        private Bundle extras;

        public Builder setGuidingNetworkType(int type) {
            this.guidingNetworkType = type;
            return this;
        }

        public Builder setMainNetworkType(int type) {
            this.mainNetworkType = type;
            return this;
        }

        public Builder setProtocolType(int type) {
            this.protocolType = type;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Types never set stay 0. The extras are copied, so the built config does not change with
         * the caller's bundle.
         */
        public ConnectionConfig build() {
            return new ConnectionConfig(this.guidingNetworkType, this.mainNetworkType, this.protocolType,
                    this.extras != null ? new Bundle(this.extras) : null);
        }
    }
}
