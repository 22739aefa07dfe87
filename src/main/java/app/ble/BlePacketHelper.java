/*
 * Builds the fixed byte layouts exchanged over BLE for a transfer session: ability, cancel,
 * response, server-ready and transfer-control packets, scan-data payloads, and constant byte
 * patterns built from hex strings. Every builder except the pattern ones writes sender handle
 * 0x11, receiver handle 0x00 and app type 0x11 at bytes 1 to 3, and keeps a length byte or zero at
 * byte 0. Task IDs, channels and nonces are written low byte first and cut to 16 bits. The packet
 * and scan-data builders log their result in hex before returning it.
 */
package app.ble;

import android.os.Build;

import app.devices.DeviceModelNames;
import app.packet.PCPacketFlags;
import app.util.ByteUtils;
import app.util2.MiShareLogger;
import com.miui.mishare.connectivity.pc.model.WifiApTaskInfo;
import dalnoto.HotspotConfig;

import java.nio.charset.StandardCharsets;

public abstract class BlePacketHelper {
    /**
     * The name is cut to 12 chars before UTF-8 encoding, so its byte length can exceed 12; only
     * the low four bits of that length reach byte 5. The array holds the name bytes plus 13: five
     * header and flag bytes, one name header byte, three bytes each for task ID and abilities, and
     * one model byte. For a 5-byte name the array has 18 bytes, byte 0 is 17 and byte 5 is 0x53.
     */
    public static byte[] buildAbilityPacket(String deviceName, int taskId, PCPacketFlags abilities) {

        if (deviceName.length() > 12) {
            deviceName = deviceName.substring(0, 12);
        }
        byte[] deviceNameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        int length = deviceNameBytes.length;
        byte[] sendBytes = new byte[length + 13];

        // 总长度
        sendBytes[0] = (byte) ((sendBytes.length - 1) & 0xFF);
        // 发送端handle
        sendBytes[1] = (byte) 0x11;
        // 接收端handle
        sendBytes[2] = (byte) 0x00;
        // app类型
        sendBytes[3] = (byte) 0x11;

        sendBytes[4] = getControlFlag(false);
        // 设备名称长度和类型
        sendBytes[5] = (byte) (((length & 0xF) << 4) | 0x3);

        for (int i = 1; i <= deviceNameBytes.length; i++) {
            sendBytes[i + 5] = deviceNameBytes[i - 1];
        }

        int endIndex = 6 + deviceNameBytes.length;
        sendBytes[endIndex++] = 0x24;
        sendBytes[endIndex++] = (byte) (taskId & 0xFF);
        sendBytes[endIndex++] = (byte) ((taskId >>> 8) & 0xFF);

        sendBytes[endIndex++] = 0x38;
        // Each ability field equal to 1 sets one bit, from bit 3 (available) up to bit 7
        // (truncated). Bits 0 to 2 stay clear.
        sendBytes[endIndex++] = (byte) (((abilities.available == 1) ? 1 << 3 : 0) |
                ((abilities.sending == 1) ? 1 << 4 : 0) |
                ((abilities.receiving == 1) ? 1 << 5 : 0) |
                ((abilities.support2_0 == 1) ? 1 << 6 : 0) |
                ((abilities.truncated == 1) ? 1 << 7 : 0));

        // resultCode starts at bit 0 and the other fields sit at bits 3 to 6. None of them is
        // masked, so the fields stay apart only while each value fits its bit position.
        sendBytes[endIndex++] = (byte) ((abilities.resultCode << 0) |
                (abilities.support5gBand == 1 ? 1 << 3 : 0) |
                (abilities.supportWifiProtocol << 4) |
                (abilities.supportLyraScan << 5) |
                (abilities.supportLyraNetworking << 6));

        // The final byte is the model type's low byte minus 30, narrowed to a byte. endIndex is
        // not advanced because this is the last slot.
        sendBytes[endIndex] = (byte) ((DeviceModelNames.getDeviceModelType() & 0xff) - 30);

        MiShareLogger.debug("PCBlePacketHelper", "ability packet:" + ByteUtils.bytesToHex(sendBytes));
        return sendBytes;
    }

    /**
     * Fixed 14-byte layout: header, control flag 0x12, task ID, the bytes 0x58 and 0x0a, then
     * channel and nonce. Byte 0 is 13, one less than the array size.
     */
    public static byte[] buildCancelPacket(int taskId, int channel, int nonce) {

        byte[] sendBytes = new byte[]{
                // 长度
                0x0d,
                // 发送端handle
                0x11,
                // 接收端handle
                0x00,
                // app类型
                0x11,
                getControlFlag(false),
                0x24,
                (byte) (taskId & 0xFF),
                (byte) ((taskId >>> 8) & 0xFF),
                0x58,
                0xa,
                (byte) (channel & 0xff),
                (byte) ((channel >>> 8) & 0xff),
                (byte) (nonce & 0xff),
                (byte) ((nonce >>> 8) & 0xFF)
        };
        MiShareLogger.debug("PCBlePacketHelper", "cancel packet:" + ByteUtils.bytesToHex(sendBytes));
        return sendBytes;
    }

    /**
     * Same 14-byte layout as buildCancelPacket except byte 9, which is 0x23 when agree is true and
     * 0x13 otherwise.
     */
    public static byte[] buildResponsePacket(int taskId, int channel, int nonce, boolean agree) {

        byte[] responseBytes = new byte[]{
                // 长度
                0x0d,
                // 发送端handle
                0x11,
                // 接收端handle
                0x00,
                // app类型
                0x11,
                getControlFlag(false),
                0x24,
                (byte) (taskId & 0xFF),
                (byte) ((taskId >>> 8) & 0xFF),
                0x58,
                (byte) ((agree ? 0x2 : 0x1) << 4 | 0x3),
                (byte) (channel & 0xff),
                (byte) ((channel >>> 8) & 0xff),
                (byte) (nonce & 0xff),
                (byte) ((nonce >>> 8) & 0xFF)
        };
        MiShareLogger.debug("PCBlePacketHelper", "response packet:" + ByteUtils.bytesToHex(responseBytes));
        return responseBytes;
    }

    /**
     * Bytes 6-7 carry the taskId argument. That argument is then overwritten, so bytes 12-13 carry
     * wifiTaskInfo's task ID. Any exception, such as a null wifiTaskInfo, is logged and null is
     * returned.
     */
    public static byte[] buildServerPacket(int channel, int taskId, boolean support5G,
                                           WifiApTaskInfo wifiTaskInfo) {
        try {
            byte[] sendBytes = new byte[16];
            // 长度
            sendBytes[0] = 0x0f;
            // 发送端handle
            sendBytes[1] = 0x11;
            // 接收端handle
            sendBytes[2] = 0x00;
            // app类型
            sendBytes[3] = 0x11;

            sendBytes[4] = getControlFlag(support5G);

            sendBytes[5] = 0x24;
            sendBytes[6] = (byte) (taskId & 0xFF);
            sendBytes[7] = (byte) ((taskId >>> 8) & 0xFF);

            sendBytes[8] = (byte) (0x78);
            sendBytes[9] = (byte) (0x4);

            sendBytes[10] = (byte) (channel & 0xff);
            sendBytes[11] = (byte) ((channel >>> 8) & 0xFF);

            //taskId
            taskId = wifiTaskInfo.getTaskId();
            sendBytes[12] = (byte) (taskId & 0xff);
            sendBytes[13] = (byte) ((taskId >>> 8) & 0xFF);

            //server
            int[] serverAddress = HotspotConfig.getLastOctets();
            sendBytes[14] = (byte) (serverAddress[0] & 0xFF);
            sendBytes[15] = (byte) (serverAddress[1] & 0xFF);

            MiShareLogger.debug("PCBlePacketHelper", String.format("transfer server ready packet:%s serverIp=192.168.%d.%d",
                    ByteUtils.bytesToHex(sendBytes), sendBytes[14], sendBytes[15]));

            return sendBytes;
        } catch (Throwable e) {
            MiShareLogger.errorWithThrowable("PCBlePacketHelper", "generateServerPacket error", e);

        }
        return null;
    }

    /**
     * Bytes 0-17 hold the header, flag 0x02, task ID, a count byte, a feature byte, file count,
     * Wi-Fi channel, channel, Wi-Fi task ID and nonce. The payload follows. On API levels above Q
     * a three-byte trailer of 0x2f and two hotspot octets is appended. Byte 0 is 17 plus the
     * payload length and does not count the trailer. Any exception is logged and null is returned.
     */
    public static byte[] buildTransferPacket(int channel, int taskId,
                                             WifiApTaskInfo wifiTaskInfo, byte[] bytes) {
        try {
            // after Andoird 10.0, add 3Byte info for transfer task.
            int extraBytesLen = (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? 3 : 0);
            byte[] sendBytes = new byte[18 + bytes.length + extraBytesLen];
            // 长度
            sendBytes[0] = (byte) (17 + bytes.length);


            // 发送端handle
            sendBytes[1] = (byte) 0x11;
            // 接收端handle
            sendBytes[2] = (byte) 0;
            // app类型
            sendBytes[3] = 0x11;
            sendBytes[4] = getControlFlag(true);

            sendBytes[5] = (byte) 0x24;
            sendBytes[6] = (byte) (taskId & 0xFF);
            sendBytes[7] = (byte) ((taskId >>> 8) & 0xFF);

            // The high nibble holds the number of bytes from index 9 through the end of the
            // payload: nine fixed bytes plus the payload. A 4-byte payload gives 13 and the byte
            // 0xD8. The count fits in four bits only for payloads of up to six bytes.
            sendBytes[8] = (byte) (0x08 | ((bytes.length + 9) << 4));

            // The low bits are always 0x9; bit 4 is added when the task supports 2.0.
            sendBytes[9] = (byte) (0x9 | (wifiTaskInfo.isSupport2_0() ? (1 << 4) : 0));

            //file count
            int fileCount = (wifiTaskInfo.getFileCount());
            // Counts above 250 become 255 and smaller counts pass unchanged, so 250 stays 250
            // while 251 and 300 both encode as 255.
            fileCount = fileCount > 250 ? 255 : fileCount;
            sendBytes[10] = (byte) ((fileCount) & 0xff);

            //Channel,
            sendBytes[11] = (byte) wifiTaskInfo.getChannel();

            sendBytes[12] = (byte) (channel & 0xff);
            sendBytes[13] = (byte) ((channel >>> 8) & 0xFF);

            sendBytes[14] = (byte) (wifiTaskInfo.getTaskId() & 0xFF);
            sendBytes[15] = (byte) ((wifiTaskInfo.getTaskId() >>> 8) & 0xFF);

            //Nonce
            int nonce = wifiTaskInfo.getNonce();
            sendBytes[16] = (byte) (nonce & 0xFF);
            sendBytes[17] = (byte) ((nonce >>> 8) & 0xFF);

            // The payload starts right after the nonce at index 18.
            System.arraycopy(bytes, 0, sendBytes, 18, bytes.length);

            // after Andoird 10.0, add 3Byte info for transfer task.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                int[] serverAddress = HotspotConfig.getLastOctets();
                sendBytes[sendBytes.length - 3] = (byte) 0x2f;
                sendBytes[sendBytes.length - 2] = (byte) (serverAddress[0] & 0xFF);
                sendBytes[sendBytes.length - 1] = (byte) (serverAddress[1] & 0xFF);
            }

            MiShareLogger.debug("PCBlePacketHelper", "transfer control packet:" + ByteUtils.bytesToHex(sendBytes) +
                    ",channel=" + wifiTaskInfo.getChannel());
            return sendBytes;
        } catch (Throwable e) {
            MiShareLogger.errorWithThrowable("PCBlePacketHelper", "generateTransferPacket error", e);
        }
        return null;
    }

    /**
     * Returns 0x02 for true and 0x12 for false. Only buildTransferPacket, and buildServerPacket
     * when support5G is set, pass true.
     */
    private static byte getControlFlag(boolean isFromMobile) {
        return (byte) ((isFromMobile ? 0x2 : 0x12));
    }

    /**
     * 共享广播数据
     */
    public static byte[] buildTransferScanData(byte[] intent) {

        // Sixteen bytes in total. Byte 0 stays zero, bytes 1-3 hold the header, byte 9 is 1, and
        // bytes 12-13 take the first two intent bytes. intent needs at least two bytes or the
        // indexing throws.
        byte[] sendBytes = new byte[16];
        for (int i = 0; i < sendBytes.length; i++) {
            sendBytes[i] = 0x0;
        }

        sendBytes[1] = (byte) 0x11;
        sendBytes[2] = (byte) 0x00;
        // app类型
        sendBytes[3] = 0x11;

        sendBytes[9] = 1;
        sendBytes[12] = intent[0];
        sendBytes[13] = intent[1];
        MiShareLogger.debug("PCBlePacketHelper", "getPCTransferScanManufactureData:" + ByteUtils.bytesToHex(sendBytes));
        return sendBytes;
    }

    public static byte[] buildTransferFilter() {
        // Fixed 16-byte pattern, the same length as the buildTransferScanData output.
        byte[] scanFilterData = ByteUtils.hexToBytes("00FF00000000000000070000FFFF0000");
        return scanFilterData;
    }

    public static byte[] buildHandshakeFilter() {
        // Equals the first four bytes of a buildServerPacket result: length 0x0f, the two handles
        // and the app type.
        byte[] scanFilterData = ByteUtils.hexToBytes("0f110011");
        return scanFilterData;
    }

    public static byte[] buildAdvertiseFilter() {
        byte[] scanFilterData = ByteUtils.hexToBytes("00FF00FF");
        return scanFilterData;
    }

    /**
     * Fourteen bytes: byte 0 is 13, bytes 1-3 hold the usual header, byte 9 is 2, and task ID and
     * channel follow low byte first at 10-13. Bytes 4-8 stay zero.
     */
    public static byte[] buildScanCancelData(int taskId, int channel) {

        byte[] sendBytes = new byte[14];
        for (int i = 0; i < sendBytes.length; i++) {
            sendBytes[i] = 0x0;
        }

        // 长度
        sendBytes[0] = (byte) 0x0d;

        // 发送端handle
        sendBytes[1] = (byte) 0x11;
        // 接收端handle
        sendBytes[2] = (byte) 0x00;
        // app类型
        sendBytes[3] = 0x11;

        sendBytes[9] = 2;

        //taskId
        sendBytes[10] = (byte) (taskId & 0xff);
        sendBytes[11] = (byte) ((taskId >>> 8) & 0xFF);

        //channel
        sendBytes[12] = (byte) (channel & 0xFF);
        sendBytes[13] = (byte) ((channel >>> 8) & 0xFF);
        MiShareLogger.debug("PCBlePacketHelper", "getScanCancelData:" + ByteUtils.bytesToHex(sendBytes));
        return sendBytes;
    }

    public static byte[] buildScanFilter() {
        // Fourteen-byte pattern, the length of the scan cancel and refuse data. It differs from
        // buildScanDefaultFilter only in byte 0.
        return ByteUtils.hexToBytes("FFFFFFFF000000000007FFFFFFFF");
    }

    /**
     * Same layout as buildScanCancelData, except that byte 9 is 3 and byte 0 stays zero.
     */
    public static byte[] buildScanRefuseData(int taskId, int channel) {

        byte[] sendBytes = new byte[14];
        for (int i = 0; i < sendBytes.length; i++) {
            sendBytes[i] = 0x0;
        }

        // 发送端handle
        sendBytes[1] = (byte) 0x11;
        // 接收端handle
        sendBytes[2] = (byte) 0x00;
        // app类型
        sendBytes[3] = 0x11;

        sendBytes[9] = 3;

        //taskId
        sendBytes[10] = (byte) (taskId & 0xff);
        sendBytes[11] = (byte) ((taskId >>> 8) & 0xFF);

        //channel
        sendBytes[12] = (byte) (channel & 0xFF);
        sendBytes[13] = (byte) ((channel >>> 8) & 0xFF);
        MiShareLogger.debug("PCBlePacketHelper", "getScanRefuseData:" + ByteUtils.bytesToHex(sendBytes));
        return sendBytes;
    }

    public static byte[] buildScanDefaultFilter() {
        return ByteUtils.hexToBytes("00FFFFFF000000000007FFFFFFFF");
    }
}
