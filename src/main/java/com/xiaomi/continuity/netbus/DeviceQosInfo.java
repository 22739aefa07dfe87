/*
 * Carries a device id, an int of connected medium types and per-medium QoS bundles, such as RTT
 * figures under the KEY_QOS_* names, across a Parcel. Each medium's bundle sits in one outer
 * Bundle under the key "medium-" plus the medium number; addQosInfo writes that key and getQosInfo
 * reads it. Builder fills a single private instance through package-level setters and addQosInfo,
 * while CREATOR rebuilds one from a size-prefixed body. toString passes the medium types through
 * XmFlag.applyAll and prints the bundle for each medium.
 */
package com.xiaomi.continuity.netbus;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.xiaomi.continuity.netbus.utils.Log;
import com.xiaomi.continuity.util.ParcelableUtil;
import com.xiaomi.continuity.util.XmFlag;

import java.util.Set;

public final class DeviceQosInfo implements Parcelable {

    public static final String KEY_QOS_TRANS_RTT_AVG = "transferRttAvg";       // 平均RTT
    public static final String KEY_QOS_TRANS_RTT_WEIGHT_RTT = "transferRttWeight";// 加权RTT

    public static final String KEY_QOS_TRANS_RTT_MIN = "transferRttMin";       // 最小RTT
    public static final String KEY_QOS_TRANS_RTT_MAX = "transferRttMax";       // 最大RTT
    public static final String KEY_QOS_TRANS_RTT_JITTER = "transferJitter";     // 抖动范围（JITTER）

    /**
     * These defaults keep an instance made by Builder printable and parcelable even when no setter
     * is called: the id is empty, there are no medium types and the bundle is empty.
     */
    private String mDeviceId = "";
    private int mConnMediumTypes = 0;
    private Bundle mQosInfoList = new Bundle();

    private static final int VERSION = 0;

    private static final String KYE_HDR = "medium-";

    private DeviceQosInfo() {

    }

    private DeviceQosInfo(Parcel in) {
        // version
        in.readInt();
        mDeviceId = in.readString();
        mConnMediumTypes = in.readInt();
        mQosInfoList = in.readBundle();
    }

    /**
     * 更新指定通道的qos数据
     * @param mediumType 通道类型
     * @param value 该通道上的qos数据
     */
    public void addQosInfo(int mediumType, Bundle value) {
        // Medium type 2 maps to the key "medium-2". Removing that key first means the new bundle
        // replaces any earlier one stored for that medium.
        String key = KYE_HDR + mediumType;
        mQosInfoList.remove(key);
        mQosInfoList.putBundle(key, value);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        // CREATOR reads an int byte count before the version field, so the written form must carry
        // that count ahead of the body.
        ParcelableUtil.writeToParcel(out, flags, (dest, fl) -> {
            out.writeInt(VERSION);
            out.writeString(mDeviceId);
            out.writeInt(mConnMediumTypes);
            out.writeBundle(mQosInfoList);
        });
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getConnectMediumTypes() {
        return mConnMediumTypes;
    }

    /**
     * Returns null when no bundle was stored for that medium, because Bundle.getBundle returns
     * null for a missing key.
     */
    public Bundle getQosInfo(int type) {
        String key = KYE_HDR + type;
        return mQosInfoList.getBundle(key);
    }

    public static final Parcelable.Creator<DeviceQosInfo> CREATOR
            = new Parcelable.Creator<DeviceQosInfo>() {
        @Override
        public DeviceQosInfo createFromParcel(Parcel in) {
            final int size = in.readInt();
            final int pos = in.dataPosition();
            // The finally block moves the position to the end of the body even if the constructor
            // throws. It also skips any trailing bytes beyond what the constructor reads.
            try {
                return new DeviceQosInfo(in);
            } finally {
                in.setDataPosition(pos + size);
            }
        }

        @Override
        public DeviceQosInfo[] newArray(int size) {
            return new DeviceQosInfo[size];
        }
    };

    @NonNull
    private String getQosInfoStr(int type) {
        Bundle bundle = getQosInfo(type);
        if (bundle == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(64);
        sb.append("{");
        final Set<String> keys = bundle.keySet();
        for (String key : keys) {
            sb.append(" ").append(key).append("=").append(bundle.get(key));
        }
        sb.append(" }");

        return sb.toString();
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceInfo@");
        sb.append(hashCode())
                .append("{mDeviceId=").append(mDeviceId).append(" mConnMediumTypes=").append(mConnMediumTypes);
        // For each value that XmFlag.applyAll passes from mConnMediumTypes, the callback appends "
        // medium[n]=" followed by that medium's bundle text.
        XmFlag.applyAll(mConnMediumTypes, type -> {
            int medium = type.intValue();
            sb.append(" medium[")
                    .append(medium).append("]=").append(getQosInfoStr(medium));
            return 0;
        });
        return sb.toString();
    }

    /**
     * @hidden
     */
    /*package*/ static void setDeviceId(DeviceQosInfo info, String deviceId) {
        info.mDeviceId = deviceId;
    }

    /**
     * @hidden
     */
    /*package*/ static void setConnectMediumTypes(DeviceQosInfo info, int mediumTypes) {
        info.mConnMediumTypes = mediumTypes;
    }

    /**
     * build returns the same instance every time, so setter calls made after build still change
     * the object already returned.
     */
    public static class Builder {
        private final DeviceQosInfo mQosInfo;

        public Builder() {
            mQosInfo = new DeviceQosInfo();
        }

        public DeviceQosInfo build() {
            return mQosInfo;
        }

        public Builder setDeviceId(String deviceId) {
            DeviceQosInfo.setDeviceId(mQosInfo, deviceId);
            return this;
        }

        public Builder setConnectMediumTypes(int mediumTypes) {
            DeviceQosInfo.setConnectMediumTypes(mQosInfo, mediumTypes);
            return this;
        }

        /**
         * mediumQos must not be null when Log.isDebug() is true, because its keySet is read to
         * build the log line.
         */
        public Builder setMediumQosInfo(int mediumType, Bundle mediumQos) {
            mQosInfo.addQosInfo(mediumType, mediumQos);
            if (Log.isDebug()) {
                final Set<String> keys = mediumQos.keySet();
                final StringBuilder sb = new StringBuilder("setMediumQosInfo medium:")
                        .append(mediumType).append(" {");
                for (String key : keys) {
                    sb.append(key).append("=").append(mediumQos.get(key)).append("; ");
                }
                sb.append("}");
                Log.w(DeviceQosInfo.class.getSimpleName(), sb.toString());
            }
            return this;
        }
    }
}
