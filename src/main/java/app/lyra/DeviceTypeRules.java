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
     * True for a pair that is dropped as invalid. Phone and PC types are never invalid. A supported
     * type is invalid with a non-legacy payload, the watch type with a payload that isValidPayload
     * rejects, and any other type always. For example, type 4 always returns false.
     */
    default boolean isInvalidPair(int deviceType, int payload) {
        return !this.isPcType(deviceType) && !this.isPhoneType(deviceType) && (!this.isSupportedType(deviceType) || !this.isLegacyType(payload)) && (!this.isWatchType(deviceType) || !this.isValidPayload(payload));
    }
}
