/*
 * Builds BLE advertisement payloads and encrypts or decrypts the connection fields of a P2pInfo.
 * There are two payload shapes. The short one keys its service data by a UUID that packs a status
 * bitmask and a device model type. The long one keys it by a model code and carries a shortened
 * UTF-8 device name. Both create methods fill the leading identifier bytes with fresh random bytes
 * on each call.
 */
package ble;

import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.os.ParcelUuid;

import com.miui.mishare.connectivity.SettingsUtils;
import com.miui.mishare.connectivity.DeviceNameUtil;
import com.miui.mishare.connectivity.MiShareUtils;
import com.miui.mishare.connectivity.NetworkUtils;
import com.miui.mishare.connectivity.P2pInfo;
import crypto.DecryptCipher;
import crypto.EncryptCipher;
import app.devices.DeviceModelNames;
import app.lyra.LyraManager;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class BleAdvertising {
    public static final UUID pairingUuid = UUID.fromString("2bdb0cb7-f29f-459a-92ea-3d129abd5156");
    public static final UUID deviceUuid = UUID.fromString("00009955-0000-1000-8000-00805f9b34fb");
    public static final UUID clientUuid = UUID.fromString("00009954-0000-1000-8000-00805f9b34fb");
    public static final UUID statusUuid = UUID.fromString("00009953-0000-1000-8000-00805f9b34fb");
    public static final UUID serviceUuid = UUID.fromString("00003331-0000-1000-8000-008123456789");

    /**
     * Decrypts ssid, password and macAddress in place and returns the same object, not a copy;
     * with a null key the input comes back untouched.
     */
    public static P2pInfo decryptInfo(P2pInfo input, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (key == null) {
            return input;
        }
        DecryptCipher cipher = EncryptCipher.getCipher(key, false);
        input.ssid = cipher.decrypt(input.ssid);
        input.password = cipher.decrypt(input.password);
        input.macAddress = cipher.decrypt(input.macAddress);
        return input;
    }

    /**
     * Encrypts the same three fields in place, so each call changes the caller's object. It then
     * serialises that object; with a null key the fields are serialised as plain text and no key
     * is stored.
     */
    public static byte[] encryptInfo(P2pInfo input, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (key == null) {
            return input.toBytes();
        }
        EncryptCipher cipher = EncryptCipher.getCipher(key, true);
        input.ssid = cipher.encrypt(input.ssid);
        input.password = cipher.encrypt(input.password);
        input.macAddress = cipher.encrypt(input.macAddress);
        // The cipher's key is written onto the object before toBytes(), so it becomes part of the
        // returned bytes.
        input.key = cipher.getKey();
        return input.toBytes();
    }

    /**
     * Packs two bytes into the 16-bit slot of the Bluetooth base UUID, status first. For example,
     * status 0x05 and model 0x03 give 00000503-0000-1000-8000-00805f9b34fb. %02x on a byte prints
     * its unsigned value, so (byte) 0xF0 yields f0.
     */
    private static ParcelUuid toParcelUuid(byte deviceModel, byte status) {
        return ParcelUuid.fromString(String.format("0000%02x%02x-0000-1000-8000-00805f9b34fb",
                status, deviceModel));
    }

    public static AdvertiseData createAdvertiseData(Context ctx) {
        byte[] unique = MiShareUtils.getRandomShortBytes();
        return buildAdvertiseData(ctx, unique, serviceUuid);
    }

    public static AdvertiseData buildAdvertiseData(Context ctx, byte[] fourBytes, UUID serviceUuid) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.addServiceUuid(new ParcelUuid(serviceUuid));
        // The service-data value is the first six bytes of fourBytes; copyOfRange pads with zeros
        // when fewer are given.
        builder.addServiceData(toParcelUuid(DeviceModelNames.getDeviceModelType(), buildStatusByte(ctx)), Arrays.copyOfRange(fourBytes, 0, 6));
        return builder.build();
    }

    public static AdvertiseData createFullAdvertiseData(Context ctx) {
        byte[] unique = MiShareUtils.getRandomShortBytes();
        return buildNameAdvertiseData(ctx, unique);
    }

    public static AdvertiseData buildNameAdvertiseData(Context ctx, byte[] fourBytes) {
        int deviceModel = DeviceModelNames.getDeviceModelCode();
        String deviceName = DeviceNameUtil.getDeviceName(ctx);
        byte[] deviceNameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        byte deviceNameLength = (byte) deviceNameBytes.length;
        // Example: 14 ASCII characters plus one 3-byte character make 17 bytes. The 15-byte cut
        // ends mid-character, and decoding turns the stray byte into a replacement character that
        // is not a prefix of the name. The loop drops it, leaving 14 characters, and the tab
        // brings the result to 15 bytes, never more than 16.
        if (deviceNameLength > 0xf) {
            // Cut the name to whole characters within 15 bytes and mark it with a tab
            deviceNameBytes = Arrays.copyOf(deviceNameBytes, 15);
            String truncated = new String(deviceNameBytes, StandardCharsets.UTF_8);
            // Each pass removes one trailing character until the decoded text is again a prefix of
            // the full name.
            for (int end = truncated.length() - 1; end >= 0; --end) {
                if (deviceName.startsWith(truncated)) break;
                truncated = truncated.substring(0, end);
            }
            deviceNameBytes = (truncated + "\t").getBytes(StandardCharsets.UTF_8);

        }
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        byte[] payload = new byte[27];
        // fourBytes is right-aligned in bytes 0–9. A 6-byte array gives padding 4, lands at
        // offsets 4–9 and leaves 0–3 zero; an array longer than 10 contributes only its first 10
        // bytes.
        int paddingLength = Math.max(10 - fourBytes.length, 0);
        System.arraycopy(fourBytes, 0, payload, paddingLength, 10 - paddingLength);
        // Bytes 10–25 hold at most 16 name bytes, and byte 26 is fixed at 1, so the value is
        // always 27 bytes.
        System.arraycopy(deviceNameBytes, 0, payload, 10, Math.min(deviceNameBytes.length, 16));
        payload[26] = 1;
        // The high byte goes into the model parameter and the low byte into the status parameter,
        // so code 0x1234 yields the UUID 00003412-….
        builder.addServiceData(toParcelUuid((byte) (deviceModel >>> 8), (byte) (deviceModel & 0xff)), payload);
        return builder.build();
    }

    /**
     * Bitmask: 0x01 when dual band is usable, 0x04 when isCtaAgreed is true, 0x08 when the scan
     * support check passes, and 0x12 (bits 0x02 and 0x10) when the second support check passes;
     * all four true give 0x1F.
     */
    private static byte buildStatusByte(Context ctx) {
        byte status = 0;
        if (NetworkUtils.canUseDualBand(ctx, false)) {
            status |= 1;
        }
        if (SettingsUtils.isCtaAgreed(ctx)) {
            status |= 4;
        }
        if (LyraManager.isSupportLyraScan()) {
            status = (byte) (status | 8);
        }
        if (LyraManager.isSupportMiShare()) {
            status = (byte) (status | 18);
        }
        return status;
    }
}
