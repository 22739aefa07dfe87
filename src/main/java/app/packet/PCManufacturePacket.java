/*
 * Decodes a compact advertising payload from a PC peer into a PCManufacturePacket. parse reads a
 * length byte and a version byte, then walks up to ten one-byte-headed fields. Each header's low
 * nibble selects the field kind and its high nibble holds a small value or a length. When it meets
 * the app0 field whose type matches the requested one, parseApp0Data fills detail with a
 * PCPacketFlags, PCPacketDetail, PCSenderInfo or PCReceiverResponseData and parsing stops.
 * Malformed input yields null.
 */
package app.packet;

import app.util2.MiShareLogger;

import java.nio.charset.StandardCharsets;

public class PCManufacturePacket {
    /**
     * Stays -1 unless parse meets an app0 field whose 3-bit type equals the requested one; it then
     * holds that type, 0 to 7.
     */
    public int app0Type;
    /**
     * Set only for app0 type 0, and only when the 12-bit marker in the second and third app0 bytes
     * differs from 2748.
     */
    public int extraLength;
    public int flagA;
    public int flagB;
    public boolean hasExtension;
    public String name;
    public int shortValue;
    public int subtype;
    public int type;
    public int version;
    /**
     * Its concrete class follows app0Type: 0 gives PCPacketFlags, 1 gives PCPacketDetail, 2 gives
     * PCSenderInfo and 3 gives PCReceiverResponseData.
     */
    public PCData detail;

    public PCManufacturePacket() {
        this.app0Type = -1;
    }

    /**
     * 检查数据是否是有效帧
     *
     * @param data 数据
     * @return true：无效帧，false 有效帧
     */
    private static boolean isValidFrame(byte[] data) {
        // the first byte holds the declared frame length
        int totalLength = data[0] & 255;
        // Returns false only when bytes 1 and 3 are both 17, byte 4 is 18 or 2, the length byte is
        // at least 6, byte 5 has low nibble 3, and the two fields after it have low nibbles 4 and
        // then 8.
        if ((data[1] & 255) == 17 && (data[3] & 255) == 17 && ((data[4] & 255) == 18 || (data[4] & 255) == 2) && (totalLength >= 6) && (data[5] & 15) == 3) {
            int version = data[5];
            // The high nibble of byte 5 gives how many bytes follow before the next header. For
            // example, byte 5 = 0x23 gives length 2, so the next header is at index 8.
            int length = (version >> 4) & 15;
            int typeFieldPos = length + 6;
            if (totalLength >= typeFieldPos && (data[typeFieldPos] & 15) == 4) {
                int length2 = (data[typeFieldPos] >> 4) & 15;
                // Continuing the example, a header 0x14 at index 8 gives length2 = 1, so the check
                // looks at index 2 + 7 + 1 = 10 for low nibble 8. It returns true when that index
                // lies beyond the declared length.
                return totalLength < length + 7 + length2 || (data[length + 7 + length2] & 15) != 8;
            }
            return true;
        }
        return true;
    }

    public static PCManufacturePacket parse(byte[] data, int app0Type) {
        PCManufacturePacket ans = null;
        // For app0 type 0, a frame that fails the isValidFrame check is rejected before any field
        // is read.
        if (app0Type == 0 && isValidFrame(data)) {
            return null;
        }
        int index = 0;
        // A declared length below 3 cannot hold the version byte plus any field.
        if ((data[0] & 255) < 3) {
            return null;
        }
        PCManufacturePacket pCManufacturePacket = new PCManufacturePacket();
        // Index 0 is the length byte and index 1 the version, so field headers start at index 2.
        int pos = 2;
        try {
            pCManufacturePacket.version = data[1] & 255;
            while (true) {
                if (pos < data.length) {
                    index++;
                    // Caps the walk at 10 passes. A field that does not advance pos, such as kind
                    // 15 or a bad name length, therefore ends in null rather than an endless loop.
                    if (index <= 10) {
                        int v = data[pos] & 255;
                        // The low nibble selects the field kind. The high nibble is a value for
                        // kinds 0 to 2 and a byte count for kinds 3 and 8.
                        int adType = v & 15;
                        int step = 1;
                        if (adType != 0) {
                            if (adType != 1) {
                                if (adType != 2) {
                                    if (adType != 3) {
                                        if (adType != 4) {
                                            if (adType != 8) {
                                                if (adType == 15) {
                                                    continue;
                                                } else {
                                                    MiShareLogger.warn("PCManufacturePacket", "illegal adt type:" + adType);
                                                    return ans;
                                                }
                                            } else {
                                                // The low 3 bits of the byte after an app0 header
                                                // give its type. On a mismatch, the packet parsed so
                                                // far is returned with app0Type still -1.
                                                int parsedType = data[pos + 1] & 7;
                                                if (parsedType != app0Type) {
                                                    return pCManufacturePacket;
                                                }
                                                pCManufacturePacket.app0Type = parsedType;

                                                int app0Length = (v >> 4) & 15;
                                                // The app0 body occupies bytes pos+1 through
                                                // pos+app0Length, so the last index must be below
                                                // data.length.
                                                if (app0Length <= 0 || pos + app0Length >= data.length) {
                                                    MiShareLogger.warn("PCManufacturePacket", "illegal app0 data currentPos:" + pos + ",app0Len:" + app0Length + ",,d.len:" + data.length);
                                                    return ans;
                                                }
                                                parseApp0Data(data, pos + step, app0Length, pCManufacturePacket);
                                                return pCManufacturePacket;
                                            }
                                        } else {
                                            // Little-endian 16-bit value: bytes 0x34, 0x12 give
                                            // 0x1234 = 4660. The header plus two bytes makes step
                                            // 3.
                                            pCManufacturePacket.shortValue = (data[pos + 1] & 255) | ((data[pos + 2] & 255) << 8);
                                            step = 3;
                                        }
                                    } else {
                                        int nameLength = (v >> 4) & 15;
                                        // The name is nameLength UTF-8 bytes right after the
                                        // header. It is accepted only if its last byte, at
                                        // pos+nameLength, exists.
                                        if (nameLength > 0 && pos + nameLength < data.length) {
                                            pCManufacturePacket.name = new String(data, pos + 1, nameLength, StandardCharsets.UTF_8);
                                            step = nameLength + 1;
                                        } else {
                                            // an invalid name length leaves the position unchanged
                                            continue;
                                        }
                                    }
                                } else {
                                    // flagB is bit 4 and flagA is bit 5 of the header. This field
                                    // kind carries no extra bytes.
                                    pCManufacturePacket.flagB = (v >> 4) & 1;
                                    pCManufacturePacket.flagA = (v >> 5) & 1;
                                }
                            } else {
                                pCManufacturePacket.type = (v >> 4) & 15;
                            }
                        } else {
                            pCManufacturePacket.subtype = (v >> 4) & 15;
                        }
                        pos += step;
                    } else {
                        MiShareLogger.warn("PCManufacturePacket", "parse fail, unlimited loop ");
                        return ans;
                    }
                } else {
                    return pCManufacturePacket;
                }
            }
        } catch (Exception e) {
            // Reads past the array end, such as a short-value field at the tail or a short app0
            // body, land here and give null.
            MiShareLogger.warn("PCManufacturePacket", "parse PCManufacturePacket error:" + e);
        }
        // ans is never assigned, so every failure path returns null.
        return ans;
    }

    /**
     * Reads the app0 body starting at offset, which is the byte after the header, and decodes it
     * by the already stored app0Type. Types outside 0 to 3 leave detail null.
     */
    private static void parseApp0Data(byte[] data, int offset, int length, PCManufacturePacket pCManufacturePacket) {
        if (pCManufacturePacket.app0Type == 0) {
            PCPacketFlags pCPacketFlags = new PCPacketFlags();
            pCManufacturePacket.detail = pCPacketFlags;
            // first is not masked, so it may be negative. Each shift is followed by & 1, so only
            // the intended bit is kept.
            int first = data[offset];
            pCPacketFlags.available = (first >>> 3) & 1;
            pCPacketFlags.sending = (first >>> 4) & 1;
            pCPacketFlags.receiving = (first >>> 5) & 1;
            pCPacketFlags.support2_0 = (first >>> 6) & 1;
            pCPacketFlags.truncated = ((first >>> 7) & 1);
            // hasExtension is true exactly when bit 7 of the first byte is clear.
            pCManufacturePacket.hasExtension = pCPacketFlags.truncated == 0;
            int second = data[offset + 1];
            pCPacketFlags.resultCode = second & 7;
            pCPacketFlags.support5gBand = (second >>> 3) & 1;
            int third = data[offset + 2];
            pCPacketFlags.supportWifiProtocol = (second >>> 4) & 1;
            pCPacketFlags.supportLyraScan = (second >>> 5) & 1;
            pCPacketFlags.supportLyraNetworking = (second >>> 6) & 1;
            // the 12-bit value 2748 (0xABC) means no extra length is present
            if ((((third & 255) << 4) | ((second >> 4) & 15)) != 2748) {
                // For example, third = 0x05 and a second byte with high nibble 0x2 give the marker
                // 0x052 = 82, which is not 2748, so extraLength = 5 + 30 = 35.
                pCManufacturePacket.extraLength = (third & 15) + 30;
                return;
            }
            return;
        }

        if (pCManufacturePacket.app0Type == 1) {
            PCPacketDetail pCPacketDetail = new PCPacketDetail();
            pCManufacturePacket.detail = pCPacketDetail;
            int first = data[offset] & 255;
            pCPacketDetail.nameFlag = (first >>> 3) & 1;
            pCPacketDetail.support2_0 = ((first >>> 4) & 1) == 1;
            pCPacketDetail.fileCount = data[offset + 1] & 255;
            pCPacketDetail.channel = data[offset + 2] & 255;
            pCPacketDetail.deviceType = (data[offset + 3] & 255) | ((data[offset + 4] & 255) << 8);
            pCPacketDetail.taskId = (data[offset + 5] & 255) | ((data[offset + 6] & 255) << 8);
            pCPacketDetail.passwordKey = (data[offset + 7] & 255) | ((data[offset + 8] & 255) << 8);
            // The name fills the rest of the body after nine fixed bytes. A body shorter than 9
            // bytes throws, and parse then returns null.
            pCPacketDetail.deviceName = new String(data, offset + 9, length - 9, StandardCharsets.UTF_8);
            return;
        }

        if (pCManufacturePacket.app0Type == 2) {
            PCSenderInfo pCSenderInfo = new PCSenderInfo();
            pCManufacturePacket.detail = pCSenderInfo;
            // Keeps the top five bits of the first body byte, shifted down to the range 0 to 31.
            pCSenderInfo.flags = (data[offset] & 255) >>> 3;
            pCSenderInfo.senderId = (data[offset + 1] & 255) | ((data[offset + 2] & 255) << 8);
            pCSenderInfo.senderCode = (data[offset + 3] & 255) | ((data[offset + 4] & 255) << 8);
            return;
        }

        if (pCManufacturePacket.app0Type == 3) {
            PCReceiverResponseData pCReceiverResponseData = new PCReceiverResponseData();
            pCManufacturePacket.detail = pCReceiverResponseData;
            // Mask 248 keeps the top five bits. Codes 80 and 144 are stored as they are, and any
            // unknown code becomes 255.
            int status = data[offset] & 248;
            if (status == 16) {
                pCReceiverResponseData.isRefuse = 16;
            } else if (status == 32) {
                pCReceiverResponseData.isAgree = 1;
            } else if (status == 80 || status == 144) {
                pCReceiverResponseData.isRefuse = status;
            } else {
                pCReceiverResponseData.isRefuse = 255;
            }
            pCReceiverResponseData.senderHash = (data[offset + 1] & 255) | ((data[offset + 2] & 255) << 8);
            pCReceiverResponseData.taskId = (data[offset + 3] & 255) | ((data[offset + 4] & 255) << 8);
            // Only an 8-byte body carries extra and channel; any other length marks the peer as
            // lacking 2.0 support.
            if (length == 8) {
                pCReceiverResponseData.extra = (data[offset + 5] & 255) | ((data[offset + 6] & 255) << 8);
                pCReceiverResponseData.channel = data[offset + 7] & 255;
                pCReceiverResponseData.isSupport2_0 = true;
            } else {
                pCReceiverResponseData.isSupport2_0 = false;
            }
        }
    }
}
