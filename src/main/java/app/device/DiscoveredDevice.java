package app.device;

import android.net.Uri;
import android.os.Bundle;

import com.miui.mishare.RemoteDevice;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import app.mishare.util.DeviceTypes;

import mishare.transfer.ShareHelper;

import java.util.List;
import java.util.UUID;

/**
 * A device in the share sheet's list: the RemoteDevice reported by discovery plus the UI state
 * the list keeps for it (send state, task id, files sent to it, whether it can be tapped). The
 * type predicates read the device's extras: "key_device_type" (the networking layer's device
 * types), "isPad", "is_pc"/"sgnt" and the status "s" with "busyReason".
 */
public class DiscoveredDevice {
    /**
     * Device status "s": 0 idle, 1 busy, 2 gone from reach.
     */
    private static final int STATUS_BUSY = 1;
    private static final int STATUS_OFFLINE = 2;

    /**
     * The device as reported by the service; sent tasks carry it.
     */
    public RemoteDevice device;
    /**
     * The same device for the type lookups (DeviceTypes reads its extras).
     */
    public RemoteDevice remoteDevice;
    /**
     * Key of the device in lists and caches: its device id.
     */
    public String address;
    public String deviceName;
    /**
     * Id of the task running to this device; a fresh one is made for each device.
     */
    public String taskId;
    /**
     * UI send state of the device card.
     */
    public int state;
    /**
     * The card cannot be tapped.
     */
    public boolean disabled;
    public boolean sameAccount;
    /**
     * Reported through a one-hop (tap) event rather than a scan; such devices skip the cache.
     */
    public boolean fromOneHop;
    /**
     * Files last sent to this device.
     */
    public List<Uri> uris;

    public DiscoveredDevice(RemoteDevice remoteDevice) {
        this.device = remoteDevice;
        this.remoteDevice = remoteDevice;
        this.address = remoteDevice.getDeviceId();
        Bundle extras = remoteDevice.getExtras();
        this.deviceName = extras.getString("nickname");
        this.sameAccount = extras.getBoolean("sameAccount");
        this.taskId = newTaskId();
    }

    /**
     * A random id; compact ids leave out the dashes.
     */
    public static String generateId(boolean compact) {
        String id = UUID.randomUUID().toString();
        return compact ? id.replace("-", "") : id;
    }

    /**
     * A task id as the PC path parses it (ShareHelper.parseDecimal): a decimal number that fits
     * the two bytes the PC's packets carry it in.
     */
    public static String newTaskId() {
        return ShareHelper.toDecimalString(ShareHelper.randomPort());
    }

    private Bundle extras() {
        RemoteDevice rd = this.remoteDevice != null ? this.remoteDevice : this.device;
        return rd != null ? rd.getExtras() : Bundle.EMPTY;
    }

    private int deviceType() {
        return extras().getInt("key_device_type", TrustedDeviceInfo.DEVICE_TYPE_NONE);
    }

    public boolean isOffline() {
        return extras().getInt("s", 0) == STATUS_OFFLINE;
    }

    /**
     * Reached through the account's device network rather than found nearby.
     */
    public boolean isRemote() {
        return extras().getBoolean("is_remote");
    }

    public boolean isBusy() {
        Bundle extras = extras();
        return extras.getInt("s", 0) == STATUS_BUSY || extras.getInt("busyReason", 0) > 0;
    }

    public boolean isPad() {
        int type = deviceType();
        return extras().getBoolean("isPad") || type == TrustedDeviceInfo.DEVICE_TYPE_PAD
                || type == TrustedDeviceInfo.DEVICE_TYPE_IPAD;
    }

    public boolean isLaptop() {
        int type = deviceType();
        RemoteDevice rd = this.remoteDevice != null ? this.remoteDevice : this.device;
        return DeviceTypes.isPcDevice(rd) || type == TrustedDeviceInfo.DEVICE_TYPE_PC
                || type == TrustedDeviceInfo.DEVICE_TYPE_OTHER_PC || type == TrustedDeviceInfo.DEVICE_TYPE_MACBOOK;
    }

    /**
     * A phone by type, or an untyped device (a BLE find of a phone) that is neither pad nor PC.
     */
    public boolean isPhone() {
        int type = deviceType();
        if (type == TrustedDeviceInfo.DEVICE_TYPE_PHONE || type == TrustedDeviceInfo.DEVICE_TYPE_IPHONE) {
            return true;
        }
        return type == TrustedDeviceInfo.DEVICE_TYPE_NONE && !isPad() && !isLaptop();
    }

    public boolean isTv() {
        return deviceType() == TrustedDeviceInfo.DEVICE_TYPE_TV;
    }

    public boolean isWatch() {
        int type = deviceType();
        return type == TrustedDeviceInfo.DEVICE_TYPE_WATCH || type == TrustedDeviceInfo.DEVICE_TYPE_VELA_WEAR;
    }

    public boolean isCar() {
        return deviceType() == TrustedDeviceInfo.DEVICE_TYPE_MI_AUTOMOTIVE;
    }

    public boolean isSpeaker() {
        int type = deviceType();
        return type == TrustedDeviceInfo.DEVICE_TYPE_SOUND || type == TrustedDeviceInfo.DEVICE_TYPE_VELA_SOUND;
    }

    /*
     * Categories 18 to 24 are the device types that the manufacturer-code table of
     * DeviceTypes.getDeviceCategory does not cover; each matches the device type of the same
     * number.
     */

    public boolean isCategory18() {
        return deviceType() == 18;
    }

    public boolean isCategory19() {
        return deviceType() == 19;
    }

    public boolean isCategory20() {
        return deviceType() == 20;
    }

    public boolean isCategory21() {
        return deviceType() == 21;
    }

    public boolean isCategory22() {
        return deviceType() == 22;
    }

    public boolean isCategory23() {
        return deviceType() == 23;
    }

    public boolean isCategory24() {
        return deviceType() == 24;
    }

    @Override
    public String toString() {
        return "DiscoveredDevice{address=" + this.address + ", name=" + this.deviceName + ", state=" + this.state
                + ", taskId=" + this.taskId + "}";
    }
}
