/*
 * Wraps a DeviceInfo together with five device environment states (screen state, Wi-Fi switch,
 * Wi-Fi connection status, BLE switch and Lyra switch) and carries them across Parcels.
 * writeToParcel passes a writer lambda to ParcelableUtil.writeToParcel, and the lambda emits a
 * version number, the embedded DeviceInfo, then the five ints. CREATOR expects a length int ahead
 * of that record, reads the record, and then jumps past it by that length. Builder holds one
 * DeviceInfoV2 and a DeviceInfo.Builder: environment states go straight onto the held instance,
 * while identity fields wait in the DeviceInfo.Builder until build() installs them.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.util.ParcelableUtil;

import java.util.Objects;

/**
 * Device information with device environment states, implemented by Parcelable.
 *
 */
public final class DeviceInfoV2 implements Parcelable {
    public static final Creator<DeviceInfoV2> CREATOR = new Creator<DeviceInfoV2>() {
        @Override
        public DeviceInfoV2 createFromParcel(final Parcel parcel) {
            // The length prefix counts bytes from the position just after it, which is the
            // position saved on the next line.
            final int length = parcel.readInt();
            final int curPosition = parcel.dataPosition();
            final int version = parcel.readInt();
            final DeviceInfoV2 deviceInfo = new DeviceInfoV2(parcel, version);
            // Seeks by the recorded length instead of trusting how much the constructor consumed,
            // so trailing fields from a newer writer are skipped whole. For example, a length of
            // 40 read with the position at 100 leaves the parcel at 140 for the next object.
            parcel.setDataPosition(curPosition + length);
            return deviceInfo;
        }

        @Override
        public DeviceInfoV2[] newArray(final int size) {
            return new DeviceInfoV2[size];
        }
    };

    /**
     * The record version that added the Wi-Fi, BLE and Lyra fields. Records below this version
     * carry only the DeviceInfo and the screen state.
     */
    private static final int verAddDeviceEvnStates = 4;

    /**
     * The version stamped on every record this class writes.
     */
    private static final int mLocalVer = verAddDeviceEvnStates;
    private DeviceInfo mDeviceInfo;
    private int mScreenState;
    private int mWifiSwitch;
    private int mWifiConnectStatus;
    private int mBleSwitch;
    private int mLyraSwitch;

    private DeviceInfoV2() {
        mDeviceInfo = new DeviceInfo();
    }

    /**
     * Reads in the same order the writer lambda writes after the version. For a version 3 record,
     * the four environment fields stay at 0.
     */
    private DeviceInfoV2(final Parcel parcel, final int version) {
        mDeviceInfo = new DeviceInfo(parcel);
        mScreenState = parcel.readInt();
        if (version >= verAddDeviceEvnStates) {
            mWifiSwitch = parcel.readInt();
            mWifiConnectStatus = parcel.readInt();
            mBleSwitch = parcel.readInt();
            mLyraSwitch = parcel.readInt();
        }
    }

    /**
     * The environment states start at 0 until the package-level setters change them.
     */
    public DeviceInfoV2(DeviceInfo deviceInfo) {
        // Don't allow null
        Objects.requireNonNull(deviceInfo);

        mDeviceInfo = deviceInfo;
    }

    /*Package*/static void setBleSwitch(DeviceInfoV2 deviceInfo, int bleSwitch) {
        // These package-level static setters let Builder fill the environment fields without
        // exposing public setters on the class.
        deviceInfo.mBleSwitch = bleSwitch;
    }

    /*Package*/static void setDeviceInfo(DeviceInfoV2 deviceInfoV2,
                                         DeviceInfo deviceInfo) {
        deviceInfoV2.mDeviceInfo = deviceInfo;
    }

    /*Package*/static void setLyraSwitch(DeviceInfoV2 deviceInfo, int lyraSwitch) {
        deviceInfo.mLyraSwitch = lyraSwitch;
    }

    /*Package*/static void setScreenState(DeviceInfoV2 deviceInfo, int screenState) {
        deviceInfo.mScreenState = screenState;
    }

    /*Package*/static void setWifiConnectStatus(DeviceInfoV2 deviceInfo, int status) {
        deviceInfo.mWifiConnectStatus = status;
    }

    /*Package*/static void setWifiSwitch(DeviceInfoV2 deviceInfo, int wifiSwitch) {
        deviceInfo.mWifiSwitch = wifiSwitch;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the class declares no special contents such as file descriptors.
        return 0;
    }

    /**
     * The environment-state getters return this object's own fields, while identity getters such
     * as the next one delegate to the wrapped DeviceInfo.
     */
    public int getBleSwitch() {
        return mBleSwitch;
    }

    public int getCapability() {
        return mDeviceInfo.getCapability();
    }

    public int getCapabilityV2() {
        return mDeviceInfo.getCapabilityV2();
    }

    public int getConnectMediumTypes() {
        return mDeviceInfo.getConnectMediumTypes();
    }

    public String getDeviceId() {
        return mDeviceInfo.getDeviceId();
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public String getDeviceName() {
        return mDeviceInfo.getDeviceName();
    }

    public int getDeviceType() {
        return mDeviceInfo.getDeviceType();
    }

    public int getDiscoveryMediumTypes() {
        return mDeviceInfo.getDiscoveryMediumTypes();
    }

    public int getGroupId() {
        return mDeviceInfo.getGroupId();
    }

    public boolean getIsCutOff() {
        return mDeviceInfo.getIsCutOff();
    }

    public int getLyraSwitch() {
        return mLyraSwitch;
    }

    public long getNoGroupId() {
        return mDeviceInfo.getNoGroupId();
    }

    public int getScreenState() {
        return mScreenState;
    }

    public String getUidHash() {
        return mDeviceInfo.getUidHash();
    }

    public int getWifiConnectStatus() {
        return mWifiConnectStatus;
    }

    public int getWifiSwitch() {
        return mWifiSwitch;
    }

    @Override
    public String toString() {
        // Group ids and medium masks print as hex followed by decimal. For example, a group id of
        // 255 appears as 0xff(255).
        return "DeviceInfoV2{"
                + "mDeviceType=" + mDeviceInfo.getDeviceType()
                + ", mDeviceName=" + '\'' + mDeviceInfo.getDeviceName() + '\''
                + ", mDeviceId=" + '\'' + mDeviceInfo.getDeviceId() + '\''
                + ", mUidHash=" + mDeviceInfo.getUidHash()
                + ", mGroupId=" + "0x" + Integer.toHexString(mDeviceInfo.getGroupId())
                           + "(" + mDeviceInfo.getGroupId() + ")"
                + ", mNoGroupId=" + "0x" + Long.toHexString(mDeviceInfo.getNoGroupId())
                            + "(" + mDeviceInfo.getNoGroupId() + ")"
                + ", mDiscMediumTypes=" + "0x" + Integer.toHexString(
                                                        mDeviceInfo.getDiscoveryMediumTypes())
                                + "(" + mDeviceInfo.getDiscoveryMediumTypes() + ")"
                + ", mConnMediumTypes=" + "0x" + Integer.toHexString(
                                                        mDeviceInfo.getConnectMediumTypes())
                                + "(" + mDeviceInfo.getConnectMediumTypes() + ")"
                + ", mIsCutOff=" + mDeviceInfo.getIsCutOff()
                + ", mCapability=" + mDeviceInfo.getCapability()
                + ", mCapabilityV2=" + mDeviceInfo.getCapabilityV2()
                + ", mScreenState=" + mScreenState
                + ", mWifiSwitch=" + mWifiSwitch
                + ", mWifiConnectStatus=" + mWifiConnectStatus
                + ", mBleSwitch=" + mBleSwitch
                + ", mLyraSwitch=" + mLyraSwitch
                + '}';
    }

    @Override
    public void writeToParcel(final Parcel parcel, int flags) {
        // The lambda writes through the parcel and flags captured from writeToParcel. Its field
        // order must match the Parcel constructor and CREATOR, or every later field is read
        // shifted.
        ParcelableUtil.Writer writer = (Parcel psl, int fl) -> {
            parcel.writeInt(mLocalVer);
            mDeviceInfo.writeToParcel(parcel, flags);
            parcel.writeInt(mScreenState);
            parcel.writeInt(mWifiSwitch);
            parcel.writeInt(mWifiConnectStatus);
            parcel.writeInt(mBleSwitch);
            parcel.writeInt(mLyraSwitch);
        };
        // CREATOR reads a length int before the version, so this helper's output must be framed
        // that way for reading to work.
        ParcelableUtil.writeToParcel(parcel, flags, writer);
    }

    /* Class to build a DeviceInfoV2. */
    public static class Builder {
        /**
         * Every build() call returns this same instance, so setter calls made after build() change
         * an object that has already been handed out.
         */
        private final DeviceInfoV2 mDeviceInfoV2;
        private final DeviceInfo.Builder mDeviceInfoBuilder;

        public Builder() {
            mDeviceInfoV2 = new DeviceInfoV2();
            mDeviceInfoBuilder = new DeviceInfo.Builder();
        }

        public DeviceInfoV2 build() {
            // Builds a fresh DeviceInfo from the identity setters collected so far and replaces
            // the one held by the instance.
            DeviceInfoV2.setDeviceInfo(mDeviceInfoV2, mDeviceInfoBuilder.build());
            return mDeviceInfoV2;
        }

        public Builder setBleSwitch(int bleSwitch) {
            // Environment setters write into the held instance at once rather than waiting for
            // build().
            DeviceInfoV2.setBleSwitch(mDeviceInfoV2, bleSwitch);
            return this;
        }

        public Builder setCapability(int capability) {
            // Identity setters go to the DeviceInfo builder and only reach the result when build()
            // runs.
            mDeviceInfoBuilder.setCapability(capability);
            return this;
        }

        public Builder setCapabilityV2(int capabilityV2) {
            mDeviceInfoBuilder.setCapabilityV2(capabilityV2);
            return this;
        }

        public Builder setConnectMediumTypes(int connectMediumTypes) {
            mDeviceInfoBuilder.setConnectMediumTypes(connectMediumTypes);
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            mDeviceInfoBuilder.setDeviceId(deviceId);
            return this;
        }

        public Builder setDeviceName(String deviceName) {
            mDeviceInfoBuilder.setDeviceName(deviceName);
            return this;
        }

        public Builder setDeviceType(int deviceType) {
            mDeviceInfoBuilder.setDeviceType(deviceType);
            return this;
        }

        public Builder setDiscoveryMediumTypes(final int discoveryMediumTypes) {
            mDeviceInfoBuilder.setDiscoveryMediumTypes(discoveryMediumTypes);
            return this;
        }

        public Builder setGroupId(int groupId) {
            mDeviceInfoBuilder.setGroupId(groupId);
            return this;
        }

        public Builder setIsCutOff(final boolean isCutOff) {
            mDeviceInfoBuilder.setIsCutOff(isCutOff);
            return this;
        }

        public Builder setLyraSwitch(int lyraSwitch) {
            DeviceInfoV2.setLyraSwitch(mDeviceInfoV2, lyraSwitch);
            return this;
        }

        public Builder setNoGroupId(long noGroupId) {
            mDeviceInfoBuilder.setNoGroupId(noGroupId);
            return this;
        }

        public Builder setScreenState(final int screenState) {
            DeviceInfoV2.setScreenState(mDeviceInfoV2, screenState);
            return this;
        }

        public Builder setUidHash(String uidHash) {
            // Don't allow null
            Objects.requireNonNull(uidHash);

            mDeviceInfoBuilder.setUidHash(uidHash);
            return this;
        }

        public Builder setWifiConnectStatus(int wifiConnectStatus) {
            // Stored as given, with no range check on the status value.
            DeviceInfoV2.setWifiConnectStatus(mDeviceInfoV2, wifiConnectStatus);
            return this;
        }

        public Builder setWifiSwitch(int wifiSwitch) {
            DeviceInfoV2.setWifiSwitch(mDeviceInfoV2, wifiSwitch);
            return this;
        }
    }
}
