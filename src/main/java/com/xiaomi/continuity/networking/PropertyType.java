/*
 * Names the peer properties that can be queried, using each constant's ordinal as the integer id
 * that getIntProperty and getStringProperty send. There are 32 constants with ids 0 to 31, and
 * PropBuildRegion is 11.
 */
package com.xiaomi.continuity.networking;

/**
 * 当前支持查询的peer属性
 */
public enum PropertyType {
    /**
     * 注意：该对象不可改动，只能往后追加属性
     */
    PropIpAddr,
    PropBtAddr,
    PropP2PAddr,
    PropSupportP2P,
    PropSupportRfcomm,
    PropSupportNogroup,
    PropOSType,
    PropProductID,
    PropLyraVersion,
    PropScreenState,
    PropSupportLinkData,
    PropBuildRegion,
    PropUserId,
    PropMarketName,
    PropIsBindDevice,
    PropModelName,
    PropSupportBleAdvMerge,
    PropWifiSwitch,
    PropWifiConnectStatus,
    PropBleSwitch,
    PropLyraSwitch,
    PropDeviceName,
    PropUniDid,
    PropMarketAndModelName,
    PropFeaturesId,
    PropUid,
    PropIsTopologyDirectLink,
    PropSupportBleApple,
    PropSupportRemote,
    PropOSVersion,
    PropSupportCloudService,
    PropDeviceIdBase64,
    ;

    /**
     * An index outside 0–31 throws ArrayIndexOutOfBoundsException.
     */
    public static PropertyType fromInteger(int index) {
        return PropertyType.values()[index];
    }

    /**
     * Because the id is the ordinal, inserting a constant before PropBuildRegion would move it off
     * 11.
     */
    public int toInteger() {
        return this.ordinal();
    }
}
