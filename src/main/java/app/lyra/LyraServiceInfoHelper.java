/*
 * Static helpers for the service info this device publishes through NetworkingManager and for
 * reading the matching data from peers. addOrRemoveServiceInfo publishes a 9-byte entry while the
 * same-account switch is open and removes it otherwise. parseServiceData reads that byte layout
 * from a peer into RemoteDevice extras. updateTurboMode and buildServiceBits handle the shorter
 * bit-set form used in discovery payloads.
 */
package app.lyra;

import android.content.Context;
import android.os.Bundle;

import app.mishare.util.MiuiOsVersion;
import app.devices.DeviceModelNames;
import app.task.SwitchStateHelper;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.RemoteDevice;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.SettingsUtils;
import com.xiaomi.continuity.netbus.DeviceType;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.NetworkingManager;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.BitSet;

public abstract class LyraServiceInfoHelper {

    public static void addOrRemoveServiceInfo() {
        MiShareLogger.debug("LyraServiceInfoHelper", "addOrRemoveServiceInfo");
        if (SwitchStateHelper.isSameAccountOpen()) {
            addServiceInfo();
        } else {
            removeServiceInfo();
        }
    }

    /**
     * Bit 0 is turbo mode and bit 1 double P2P support; bits past the set's length read false, so
     * payload {0x01} gives turbo true and double P2P false. Flags are written when the device has
     * no turbo key yet or either value differs.
     */
    public static void updateTurboMode(RemoteDevice device, BitSet bits) {
        boolean hasTurboModeInfo = DeviceUtil.hasTurboModeKey(device);
        boolean oldTurboMode = DeviceUtil.getTurboMode(device);
        boolean turboMode = bits.get(0);

        boolean oldSupportDoubleP2p = DeviceUtil.supportsDoubleP2p(device);
        boolean supportDoubleP2p = bits.get(1);

        MiShareLogger.debug("LyraServiceInfoHelper", "hasTurboMode: " + hasTurboModeInfo + " lastTurboMode: " + oldTurboMode + " turboMode: " + turboMode
                + " lastSupportDoubleP2P: " + oldSupportDoubleP2p + " supportDoubleP2P：" + supportDoubleP2p);
        if (!hasTurboModeInfo || oldTurboMode != turboMode || oldSupportDoubleP2p != supportDoubleP2p) {
            DeviceUtil.setTurboModeFlags(device, turboMode, supportDoubleP2p);
        }
    }

    /**
     * Each field is read only when data is long enough: byte 0 turbo (1 means true), byte 1 double
     * P2P, bytes 2 and 3 a 16-bit id, byte 4 a marker, bytes 5 and 6 a model code. Shorter data
     * leaves the later keys unset; null data only logs.
     */
    public static void parseServiceData(TrustedDeviceInfo deviceInfo, byte[] data, RemoteDevice remoteDevice) {
        Bundle extras = remoteDevice.getExtras();
        if (data != null) {
            MiShareLogger.info("LyraServiceInfoHelper", "data length = " + data.length);

            if (data.length >= 1) {
                MiShareLogger.info("LyraServiceInfoHelper", "data[0] = " + data[0]);
                extras.putBoolean("turbo_mode", data[0] == 1);
            }
            if (data.length >= 2) {
                MiShareLogger.info("LyraServiceInfoHelper", "data[1] = " + data[1]);
                extras.putBoolean("support_double_p2p", data[1] == 1);
            }
            if (data.length >= 4) {
                ByteBuffer buffer = ByteBuffer.allocate(2);
                // For PC devices the two id bytes are swapped before the big-endian read, so the
                // same id comes out in the same order as for other device types.
                if (deviceInfo.getDeviceType() == DeviceType.PC.getType()) {
                    buffer.put(data[3]);
                    buffer.put(data[2]);
                } else {
                    buffer.put(data[2]);
                    buffer.put(data[3]);
                }
                ((Buffer) buffer).flip();
                String deviceId = DeviceUtil.formatHexShort(buffer.getShort());
                MiShareLogger.info("LyraServiceInfoHelper", "deviceId = " + deviceId);
                extras.putString("key_union_device_id", deviceId);
            }
            // The high nibble of byte 4 must be 1: the 18 written by buildServiceData is 0x12,
            // whose high nibble is 1, so it passes.
            if (data.length >= 7 && (data[4] & 0xf0) >> 4 == 1) {
                ByteBuffer buffer = ByteBuffer.allocate(2);
                buffer.put(data[5]);
                buffer.put(data[6]);
                ((Buffer) buffer).flip();
                // Unsigned read keeps large codes positive, e.g. bytes 0xFF 0x00 give 65280 rather
                // than a negative short.
                int code = Short.toUnsignedInt(buffer.getShort());
                extras.putInt("dc", code);
                putModelName(deviceInfo.getDeviceType(), extras, code);
            }
        } else {
            MiShareLogger.warn("LyraServiceInfoHelper", "data is null");
        }
    }

    /**
     * Add and remove both build the entry from this name and package. Changing either would leave
     * a published entry that removeServiceInfo no longer matches.
     */
    private static BusinessServiceInfo createServiceInfo() {
        BusinessServiceInfo si = new BusinessServiceInfo();
        si.setServiceName("miLyraShare");
        si.setPackageName(MiShareApplication.getInstance().getPackageName());
        return si;
    }

    /**
     * Bit 0 from the turbo setting, bit 1 from DeviceUtil.isUnsupported, bit 2 from
     * isBaseFeatureEnabled. toByteArray returns an empty array when no bit is set, so a single
     * zero byte is substituted; bits 0 and 2 set give {0x05}.
     */
    public static byte[] buildServiceBits(Context context) {
        BitSet bits = new BitSet(4);
        bits.set(0, SettingsUtils.isTurboModeEnabled(context));
        bits.set(1, DeviceUtil.isUnsupported());
        bits.set(2, DeviceUtil.isBaseFeatureEnabled());
        byte[] bytes = bits.toByteArray();
        if (bytes.length == 0) {
            bytes = new byte[]{0};
        }
        return bytes;
    }

    protected static byte[] getDefaultBits() {
        return new byte[]{1};
    }

    /**
     * Absolute puts leave the position at 0, and addServiceInfo reads the whole backing array, so
     * all 9 bytes are published. Bytes 7 and 8 stay 0 unless the OS version check passes. The
     * model code keeps only its low 16 bits, high byte first.
     */
    private static ByteBuffer buildServiceData() {
        ByteBuffer buffer = ByteBuffer.allocate(9);
        boolean turboMode = SettingsUtils.isTurboModeEnabled(MiShareApplication.getInstance());
        boolean supportDoubleP2P = DeviceUtil.isUnsupported();
        buffer.put(0, turboMode ? (byte) 1 : 0);
        buffer.put(1, supportDoubleP2P ? (byte) 1 : 0);

        byte[] randomShortBytes = MiShareUtils.getRandomShortBytes();
        buffer.put(2, randomShortBytes[0]);
        buffer.put(3, randomShortBytes[1]);
        int d = DeviceModelNames.getDeviceModelCode();
        // high nibble 1 marks the model code stored in bytes 5 and 6
        buffer.put(4, (byte) 18);
        buffer.put(5, (byte) ((d >> 8) & 0xFF));
        buffer.put(6, (byte) (d & 0xFF));

        if (MiuiOsVersion.isOsVersionAtLeastTwo()) {
            MiShareLogger.debug("LyraServiceInfoHelper", "updateServiceInfo() support Apple Device");
            buffer.put(7, (byte) 1);
            buffer.put(8, (byte) 3);
        } else {
            MiShareLogger.debug("LyraServiceInfoHelper", "updateServiceInfo() not support Apple Device");
        }

        return buffer;
    }

    public static void removeServiceInfo() {
        BusinessServiceInfo serviceInfo = createServiceInfo();
        NetworkingManager.getInstance(MiShareApplication.getInstance()).removeServiceInfo(serviceInfo);
    }

    /**
     * Only PAD and PHONE types get a model entry; the "S" prefix is added when
     * RemoteDeviceTransformer.modelPrefixEnabled is set.
     */
    private static void putModelName(int deviceType, Bundle bundle, int dc) {
        String prefix = RemoteDeviceTransformer.modelPrefixEnabled ? "S" : "";
        if (deviceType == DeviceType.PAD.getType()) {
            bundle.putString("model", prefix + DeviceModelNames.getPhoneModelName(MiShareApplication.getInstance(),
                    33, dc));
        } else if (deviceType == DeviceType.PHONE.getType()) {
            bundle.putString("model", prefix + DeviceModelNames.getPhoneModelName(MiShareApplication.getInstance(),
                    30, dc));
        }
    }

    private static void addServiceInfo() {
        ByteBuffer buffer = buildServiceData();

        BusinessServiceInfo serviceInfo = createServiceInfo();
        // array() returns the whole 9-byte backing array.
        serviceInfo.setServiceData(buffer.array());
        NetworkingManager.getInstance(MiShareApplication.getInstance()).addServiceInfo(serviceInfo);
    }
}
