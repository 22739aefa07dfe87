/*
 * Collects metadata from the header of a JPEG stream. The constructor does all the reading:
 * readSegments walks the segments and hands each APP1 payload to readApp1, which sends EXIF data
 * to readTiff and XMP data to the XMP toolkit. Afterwards the parser is only read, through
 * getAttribute, getXmpMeta and byteOrder. A stream that ends partway through the segments stops
 * the reading but keeps what was already collected; other read errors reach the caller.
 */
package exif;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

/**
 * Reads the metadata of a JPEG stream: the entries of the first EXIF directory (IFD0), keyed by
 * tag as "0x010f", with the byte order of the EXIF block, and the XMP packet. getAttribute also
 * answers for camera flags kept in XMP (LivePhoto, MotionPhoto, MicroVideo) by their names. Only
 * the header segments are read, up to the start of the image data.
 */
public class ExifParser {
    private static final String TAG = "ExifParser";
    private static final String XMP_SIGNATURE = "http://ns.adobe.com/xap/1.0/\0";
    private static final String[] CAMERA_NAMESPACES = {
            "http://ns.google.com/photos/1.0/camera/",
            "http://ns.xiaomi.com/photos/1.0/camera/"
    };
    /**
     * Byte size of one value for each TIFF format code, indexed by the code; e.g. code 3 (SHORT)
     * is 2 bytes, so a SHORT with count 3 takes 6 bytes. Code 0 is not a format, which is why its
     * size is 0 and readTiff rejects format <= 0.
     */
    private static final int[] FORMAT_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    /**
     * Set by readTiff from the EXIF header; callers pass it to ExifAttribute.getIntValue, since
     * the raw value bytes are kept in file order.
     */
    public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
    private final Map<String, ExifAttribute> attributes = new HashMap<>();
    private XMPMeta xmpMeta;

    /**
     * A null stream leaves the parser empty: no attributes, no XMP and big-endian order.
     */
    public ExifParser(InputStream stream) throws IOException {
        if (stream != null) {
            readSegments(new DataInputStream(stream));
        }
    }

    public XMPMeta getXmpMeta() {
        return this.xmpMeta;
    }

    /**
     * The value of an IFD0 tag ("0x0112") or of a camera flag in XMP ("motionPhoto"); null when
     * absent.
     */
    public ExifAttribute getAttribute(String name) {
        // Lowercasing matches the "0x%04x" keys that readTiff writes, so "0x010F" and "0x010f"
        // find the same entry.
        ExifAttribute attribute = this.attributes.get(name.toLowerCase(Locale.ROOT));
        if (attribute != null || this.xmpMeta == null || name.isEmpty()) {
            return attribute;
        }
        // XMP property names start with a capital, so the first letter is raised; the isEmpty
        // check above keeps charAt(0) from failing.
        String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // The first namespace holding the property wins; a lookup error in one is logged and the
        // next namespace is still tried.
        for (String namespace : CAMERA_NAMESPACES) {
            try {
                if (this.xmpMeta.doesPropertyExist(namespace, property)) {
                    return ExifAttribute.createString(this.xmpMeta.getPropertyString(namespace, property));
                }
            } catch (XMPException e) {
                Log.w(TAG, "read xmp " + property + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    private void readSegments(DataInputStream in) throws IOException {
        // The stream must begin with the JPEG start-of-image marker, otherwise nothing is read. A
        // stream shorter than two bytes throws EOFException from here to the constructor's caller,
        // since this read is outside the try.
        if (in.readUnsignedShort() != 0xFFD8) {
            return;
        }
        try {
            while (true) {
                int marker = in.readUnsignedByte();
                if (marker != 0xFF) {
                    return;
                }
                int type = in.readUnsignedByte();
                // Extra 0xFF bytes before a marker type are fill bytes and are skipped.
                while (type == 0xFF) {
                    type = in.readUnsignedByte();
                }
                // Start of scan or end of image: no more header segments.
                if (type == 0xDA || type == 0xD9) {
                    return;
                }
                // The stored length counts its own two bytes; e.g. a value of 2 is an empty
                // segment. A value below 2 means a corrupt header, and reading stops.
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                // Every other segment is read whole only to skip past it.
                if (type == 0xE1) {
                    readApp1(data);
                }
            }
        } catch (EOFException e) {
            // Attributes and XMP taken from earlier segments are kept.
            Log.w(TAG, "stream ended inside the header");
        }
    }

    private void readApp1(byte[] data) {
        if (startsWith(data, "Exif\0\0")) {
            // The TIFF header starts right after the six-byte "Exif\0\0" prefix, and all offsets
            // inside readTiff are relative to it.
            readTiff(data, 6);
        } else if (startsWith(data, XMP_SIGNATURE)) {
            // startsWith encodes the signature as ISO-8859-1, one byte per char, so the string
            // length is the prefix length in bytes.
            int offset = XMP_SIGNATURE.length();
            byte[] packet = new byte[data.length - offset];
            System.arraycopy(data, offset, packet, 0, packet.length);
            try {
                this.xmpMeta = XMPMetaFactory.parseFromBuffer(packet);
            } catch (XMPException e) {
                Log.w(TAG, "bad xmp packet: " + e.getMessage());
            }
        }
    }

    private static boolean startsWith(byte[] data, String prefix) {
        byte[] expected = prefix.getBytes(StandardCharsets.ISO_8859_1);
        if (data.length < expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (data[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

    private void readTiff(byte[] data, int start) {
        if (data.length < start + 8) {
            return;
        }
        if (data[start] == 'I' && data[start + 1] == 'I') {
            this.byteOrder = ByteOrder.LITTLE_ENDIAN;
        } else if (data[start] == 'M' && data[start + 1] == 'M') {
            this.byteOrder = ByteOrder.BIG_ENDIAN;
        } else {
            return;
        }
        // slice() makes index 0 the TIFF header, so offsets stored in the file work directly as
        // buffer indexes.
        ByteBuffer tiff = ByteBuffer.wrap(data, start, data.length - start).slice().order(this.byteOrder);
        int ifdOffset = tiff.getInt(4);
        // The first 8 bytes are the TIFF header itself (order mark, magic number and this offset),
        // so a directory cannot start earlier; the +2 leaves room for the entry count.
        if (ifdOffset < 8 || ifdOffset + 2 > tiff.limit()) {
            return;
        }
        int entries = tiff.getShort(ifdOffset) & 0xffff;
        for (int i = 0; i < entries; i++) {
            // Each directory entry is 12 bytes: tag, format, count and a 4-byte value-or-offset
            // field.
            int entry = ifdOffset + 2 + i * 12;
            // A truncated directory ends the scan, keeping the entries already read.
            if (entry + 12 > tiff.limit()) {
                return;
            }
            int tag = tiff.getShort(entry) & 0xffff;
            int format = tiff.getShort(entry + 2) & 0xffff;
            int count = tiff.getInt(entry + 4);
            if (format <= 0 || format >= FORMAT_SIZES.length || count < 0) {
                continue;
            }
            // Long arithmetic keeps a large count from overflowing; e.g. a count of 0x20000000
            // with 8-byte values is 2^32 bytes, which the check below rejects instead of letting
            // it wrap.
            long size = (long) FORMAT_SIZES[format] * count;
            // Values of up to 4 bytes sit in the entry's own value field; larger ones are at the
            // offset stored there. E.g. one SHORT (2 bytes) is inline, while a 20-byte ASCII
            // string is read from its offset.
            int valueOffset = size <= 4 ? entry + 8 : tiff.getInt(entry + 8);
            // An entry that points outside the block is skipped on its own rather than ending the
            // scan.
            if (size > Integer.MAX_VALUE || valueOffset < 0 || valueOffset + size > tiff.limit()) {
                continue;
            }
            byte[] value = new byte[(int) size];
            for (int j = 0; j < value.length; j++) {
                value[j] = tiff.get(valueOffset + j);
            }
            // A repeated tag keeps the last entry read.
            this.attributes.put(String.format(Locale.ROOT, "0x%04x", tag), new ExifAttribute(format, count, value));
        }
    }
}
