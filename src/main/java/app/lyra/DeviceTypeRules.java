package app.lyra;

import app.util2.DeviceUtil;

interface DeviceTypeRules {

    default boolean isSupportedType(int deviceType) {
        return DeviceUtil.isHyperConnectDeviceType(deviceType);
    }

    boolean isLegacyType(int payload);

    default boolean isPcType(int deviceType) {
        return deviceType == 4;
    }

    default boolean isPhoneType(int deviceType) {
        return deviceType == 1 || deviceType == 2;
    }

    default boolean isWatchType(int deviceType) {
        return deviceType == 21;
    }

    boolean isValidPayload(int payload);

    /**
     * Phone and PC types are never allowed. A supported type also needs a non-legacy payload, and
     * the watch type needs a payload that isValidPayload rejects. For example, type 4 always
     * returns false.
     */
    default boolean isAllowedPair(int deviceType, int payload) {
        return !this.isPcType(deviceType) && !this.isPhoneType(deviceType) && (!this.isSupportedType(deviceType) || !this.isLegacyType(payload)) && (!this.isWatchType(deviceType) || !this.isValidPayload(payload));
    }
}
