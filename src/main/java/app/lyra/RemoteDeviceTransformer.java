/*
 * Converts NetBus discovery results and trusted-device records into RemoteDevice objects; their
 * extras Bundle carries name, account, source, type and medium fields. Each public factory passes
 * its device's fields to buildRemoteDevice with a fixed discover source: 3 for fromDeviceInfo and
 * fromDeviceInfoAlt, 4 for fromDeviceInfoOther, and 1 or 2 for the trusted variants. Trusted
 * devices are always marked same-account, and their service bits are parsed into the built result.
 * buildRemoteDevice adds type-specific fields and, for types 11 to 17, reconciles the nickname
 * with names kept by DeviceNameManager.
 */
package app.lyra;

import android.os.Bundle;
import android.text.TextUtils;

import app.devicename.DeviceNameManager;
import app.devices.DeviceModelNames;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import com.miui.mishare.DiscoverSource;
import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

public abstract class RemoteDeviceTransformer {
    /**
     * Because this is false, the S or D model prefix is never applied and SourcePrefix stays
     * empty.
     */
    public static final boolean modelPrefixEnabled = false;

    public static RemoteDevice fromDeviceInfo(DeviceInfo device, String serviceId) {
        // Same-account is decided by comparing uid hashes against LyraManager.fetchMyUidHash; the
        // Other and Alt variants compare against getMyUidHash.
        return buildRemoteDevice(device.getDeviceId(), device.getDeviceName(), device.getIsCutOff(), device.getDiscoveryMediumTypes(),
                device.getDeviceType(), DeviceUtil.isSameDeviceId(LyraManager.fetchMyUidHash(), device.getUidHash()),
                3, serviceId);
    }

    public static RemoteDevice fromDeviceInfoOther(DeviceInfo device, String serviceId) {
        return buildRemoteDevice(device.getDeviceId(), device.getDeviceName(), device.getIsCutOff(), device.getDiscoveryMediumTypes(),
                device.getDeviceType(), DeviceUtil.isSameDeviceId(LyraManager.getMyUidHash(), device.getUidHash()),
                4, serviceId);
    }

    public static RemoteDevice fromDeviceInfoAlt(DeviceInfo device, String serviceId) {
        return buildRemoteDevice(device.getDeviceId(), device.getDeviceName(), device.getIsCutOff(), device.getDiscoveryMediumTypes(),
                device.getDeviceType(), DeviceUtil.isSameDeviceId(LyraManager.getMyUidHash(), device.getUidHash()),
                3, serviceId);
    }

    public static RemoteDevice fromTrustedDevice(TrustedDeviceInfo device, byte[] serviceBits, String serviceId) {
        // Every trusted device gets cut-off false and same-account true.
        RemoteDevice remoteDevice = buildRemoteDevice(device.getDeviceId(), device.getDeviceName(), false, device.getMediumTypes(),
                device.getDeviceType(), true, 1, serviceId);
        // parseServiceData receives the built device together with the service bits.
        LyraServiceInfoHelper.parseServiceData(device, serviceBits, remoteDevice);
        return remoteDevice;
    }

    public static RemoteDevice fromTrustedDeviceAlt(TrustedDeviceInfo device, byte[] serviceBits, String serviceId) {
        RemoteDevice remoteDevice = buildRemoteDevice(device.getDeviceId(), device.getDeviceName(), false, device.getMediumTypes(),
                device.getDeviceType(), true, 2, serviceId);
        LyraServiceInfoHelper.parseServiceData(device, serviceBits, remoteDevice);
        return remoteDevice;
    }

    private static RemoteDevice buildRemoteDevice(String deviceId, String deviceName, boolean nickNameHasMore, int mediumType,
                                                  int deviceType, boolean isGlobal, int sourceType, String serviceId) {
        String SourcePrefix = "";
        if (modelPrefixEnabled) {
            if (sourceType == 1) {
                SourcePrefix = "S";
            } else {
                SourcePrefix = "D";
            }
        }
        Bundle extras = new Bundle();
        extras.putBoolean("connection_lyra", true);
        extras.putString("nickname", deviceName);
        extras.putBoolean("nickname_has_more", nickNameHasMore);
        MiShareLogger.debug("RemoteDeviceTransformer", "isMyDevice:" + isGlobal);
        // isGlobal fills both global_device and sameAccount.
        extras.putBoolean("global_device", isGlobal);
        extras.putBoolean("sameAccount", isGlobal);
        extras.putInt("discover_source", sourceType);
        // The source is stored twice, once as a bare int and once as a DiscoverSource that also
        // carries the service id.
        extras.putParcelable("discover_source_v2", new DiscoverSource(sourceType, serviceId));
        extras.putInt("key_device_type", deviceType);
        // service_id is omitted for a null or empty id, although DiscoverSource above still
        // receives it.
        if (!TextUtils.isEmpty(serviceId)) {
            extras.putString("service_id", serviceId);
        }
        extras.putInt("key_discovery_medium_type", mediumType);
        MiShareLogger.debug("RemoteDeviceTransformer", "applyImpl, deviceId = " + deviceId + ", nick = " + deviceName + ", dt = "
                + deviceType + ", mt=" + mediumType + ", src = " + sourceType);
        // Type 2 is marked as a pad with model code 33, and types 4 and 21 as PC, with 4 also
        // getting vendor id 34. Types 11 to 17 take a model name from getAppleDeviceName, and any
        // other type gets model code 30.
        switch (deviceType) {
            case 2:
                extras.putBoolean("isPad", true);
                extras.putString("model", SourcePrefix + DeviceModelNames.getPhoneModelName(MiShareApplication.getInstance(), 33, 16384));
                extras.putInt("mc", 33);
                break;
            case 4:
                extras.putInt("verdor_id", 34);
                extras.putBoolean("is_pc", true);
                break;
            case 21:
                extras.putBoolean("is_pc", true);
                break;
            default:
                switch (deviceType) {
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // A truncated name is replaced by the stored name only if the stored name
                        // is non-empty and the advertised one is empty or is its prefix. Example:
                        // advertised "Living Roo" with stored "Living Room Tablet" becomes "Living
                        // Room Tablet" with nickname_has_more false, while a stored "Kitchen" is
                        // ignored.
                        if (nickNameHasMore) {
                            // The advertised name is truncated; prefer the full name stored earlier
                            MiShareLogger.info("RemoteDeviceTransformer", "applyImpl| nickNameHasMore, nickName=" + deviceName);
                            String localDeviceName = DeviceNameManager.getInstance().getDeviceName(deviceId, true);
                            if (!TextUtils.isEmpty(localDeviceName) && (TextUtils.isEmpty(deviceName) || localDeviceName.startsWith(deviceName))) {
                                MiShareLogger.info("RemoteDeviceTransformer", "find deviceName from db, nickName=" + localDeviceName);
                                extras.putString("nickname", localDeviceName);
                                extras.putBoolean("nickname_has_more", false);
                                deviceName = localDeviceName;
                            }
                        } else {
                            // A complete name is passed to saveDeviceName as it is, even when
                            // empty, for later truncated sightings of the same id.
                            DeviceNameManager.getInstance().saveDeviceName(deviceId, deviceName);
                        }
                        String airportDeviceName = SourcePrefix + DeviceModelNames.getAppleDeviceName(MiShareApplication.getInstance(), deviceType);
                        // A name still empty after the stored-name lookup falls back to the model
                        // name.
                        if (TextUtils.isEmpty(deviceName)) {
                            extras.putString("nickname", airportDeviceName);
                        }
                        extras.putString("model", airportDeviceName);
                        break;
                    default:
                        extras.putString("model", SourcePrefix + DeviceModelNames.getPhoneModelName(MiShareApplication.getInstance(), 30, 65535));
                        extras.putInt("mc", 30);
                        break;
                }
        }
        return new RemoteDevice.Builder().setDeviceId(deviceId).putExtras(extras).build();
    }
}
