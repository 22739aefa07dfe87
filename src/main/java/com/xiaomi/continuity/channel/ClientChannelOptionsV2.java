/*
 * Channel options passed across Binder in a versioned, length-framed parcel: the four integers of
 * ClientChannelOptions plus optional user data and a Bundle of custom values. An extra flag and a
 * package name are kept only in the local object. writeToParcel leaves them out and the parcel
 * constructor resets them, so they never survive a parcel round trip. Conversion works both ways
 * with ClientChannelOptions, dropping the fields that class lacks, and every setter except
 * setExFlag returns this for chaining.
 */
package com.xiaomi.continuity.channel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

/**
 * channel配置类
 * @hide
 */
public class ClientChannelOptionsV2 implements Parcelable {

    private int connectMediumType;
    private int trustLevel;
    private int timeout;
    private int protocolType;
    private String userData;
    private Bundle optionalValues;
    private int mExFlag;
    private String packageName;


    /**
     * Version written first in the body and passed to the parcel constructor as peersVer.
     */
    private static final int localVer = 0;

    public static final Creator<ClientChannelOptionsV2> CREATOR =
            new Creator<ClientChannelOptionsV2>() {
        @Override
        public ClientChannelOptionsV2 createFromParcel(Parcel in) {
            // Reads the body length first and seeks to the body's end after parsing, so trailing
            // fields from a peer that writes more are skipped. For example, if len says 40 bytes
            // follow but this reader consumes only 32, setDataPosition(start + 40) jumps over the
            // remaining 8.
            int len = in.readInt();
            // 对象的起始位置
            int start = in.dataPosition();
            int veri = in.readInt();
            ClientChannelOptionsV2 client = new ClientChannelOptionsV2(in, veri);
            in.setDataPosition(start + len);
            return client;
        }

        @Override
        public ClientChannelOptionsV2[] newArray(int idx) {
            return new ClientChannelOptionsV2[idx];
        }
    };

    public ClientChannelOptionsV2() {

    }

    /**
     * Must read in writeToParcel's order. The ex flag and package name are not on the wire, so
     * they are set to 0 and null here.
     */
    public ClientChannelOptionsV2(Parcel in, int peersVer) {
        connectMediumType = in.readInt();
        trustLevel = in.readInt();
        timeout = in.readInt();
        protocolType = in.readInt();

        userData = in.readString();
        optionalValues = in.readBundle();

        mExFlag = 0;
        packageName = null;
    }

    /**
     * From the old form only the four ints carry over; user data, optional values, flag and
     * package name start empty.
     */
    public ClientChannelOptionsV2(ClientChannelOptions options) {
        connectMediumType = options.getConnectMediumType();
        trustLevel = options.getTrustLevel();
        timeout = options.getTimeout();
        protocolType = options.getProtocolType();

        mExFlag = 0;
        userData = null;
        optionalValues = null;
        packageName = null;
    }

    /**
     * Copies every field except optionalValues, which starts null. The copy's getOptionalValues
     * then creates a fresh empty Bundle instead of sharing the source's.
     */
    public ClientChannelOptionsV2(ClientChannelOptionsV2 options) {
        connectMediumType = options.getConnectMediumType();
        trustLevel = options.getTrustLevel();
        timeout = options.getTimeout();
        protocolType = options.getProtocolType();

        mExFlag = options.mExFlag;
        userData = options.userData;
        optionalValues = null;
        packageName = options.packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // optionalValues may still be null here; Parcel writes a null Bundle as such, and
        // readBundle returns null for it on the other side.
        ParcelableUtil.writeToParcel(dest, flags, (parcel, innerFlags) -> {
            dest.writeInt(localVer);
            dest.writeInt(connectMediumType);
            dest.writeInt(trustLevel);
            dest.writeInt(timeout);
            dest.writeInt(protocolType);
            dest.writeString(userData);
            dest.writeBundle(optionalValues);
        });

    }

    public int getConnectMediumType() {
        return connectMediumType;
    }

    /**
     * get ExFlag
     * @return ExFlag内容【对内使用】
     */
    public int getExFlag() {
        return mExFlag;
    }
    /**
     * @return the customized parameters.
     */
    public Bundle getOptionalValues() {
        // Creates the Bundle on first use and returns the live object, so values put into it are
        // the ones writeToParcel sends.
        if (optionalValues == null) {
            optionalValues = new Bundle();
        }
        return optionalValues;
    }

    /**
     * 获取额外携带packageName字段【对内使用】
     */
    public String getPackageName() {
        return packageName;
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

    public String getUserData() {
        return userData;
    }

    public ClientChannelOptionsV2 setConnectMediumType(int connectMediumType) {
        this.connectMediumType = connectMediumType;
        return this;
    }

    /**
     * set ExFlag
     * @param flag 给channel携带ExFlag字段【对内使用】
     */
    public void setExFlag(int flag) {
        mExFlag = flag;
    }
    /**
     * @param optionalValues customized parameters
     */
    @Deprecated
    public ClientChannelOptionsV2 setOptionalValues(Bundle optionalValues) {
        this.optionalValues = optionalValues;
        return this;
    }

    /**
     * 给channel携带额外的packageName字段【对内使用】
     */
    public ClientChannelOptionsV2 setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public ClientChannelOptionsV2 setProtocolType(int protocolType) {
        this.protocolType = protocolType;
        return this;
    }

    public ClientChannelOptionsV2 setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public ClientChannelOptionsV2 setTrustLevel(int trustLevel) {
        this.trustLevel = trustLevel;
        return this;
    }

    public ClientChannelOptionsV2 setUserData(String userData) {
        this.userData = userData;
        return this;
    }

    /**
     * Keeps only the four ints; user data, optional values, flag and package name are dropped.
     */
    public ClientChannelOptions toClientChannelOptions() {
        ClientChannelOptions options = new ClientChannelOptions();
        options.setConnectMediumType(connectMediumType);
        options.setTrustLevel(trustLevel);
        options.setTimeout(timeout);
        options.setProtocolType(protocolType);
        return options;
    }

    @Override
    public String toString() {
        // Shows only the size of optionalValues, not its contents, and leaves out the ex flag.
        return "ChannelOptions{"
                + "connectMediumType=" + connectMediumType
                + ", trustLevel=" + trustLevel
                + ", timeout=" + timeout
                + ", protocolType=" + protocolType
                + (userData != null ? ", userData=" + userData : "")
                + (optionalValues != null ? ", optionalValues=" + optionalValues.size() : "")
                + (packageName != null ? ", packageName=" + packageName : "")
                + '}';
    }
}
