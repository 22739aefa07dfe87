package exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One tag value: its TIFF format and raw bytes. Numbers are decoded with the byte order of the
 * file they came from; text is parsed as a decimal number.
 */
public class ExifAttribute {
    public static final int FORMAT_BYTE = 1;
    public static final int FORMAT_ASCII = 2;
    public static final int FORMAT_SHORT = 3;
    public static final int FORMAT_LONG = 4;
    public static final int FORMAT_SBYTE = 6;
    public static final int FORMAT_SSHORT = 8;
    public static final int FORMAT_SLONG = 9;

    public final int format;
    public final int count;
    public final byte[] bytes;

    public ExifAttribute(int format, int count, byte[] bytes) {
        this.format = format;
        this.count = count;
        this.bytes = bytes;
    }

    public static ExifAttribute createString(String value) {
        byte[] data = (value + '\0').getBytes(StandardCharsets.US_ASCII);
        return new ExifAttribute(FORMAT_ASCII, data.length, data);
    }

    /**
     * The text of an ASCII value, without the trailing NUL.
     */
    public String getStringValue() {
        int end = this.bytes.length;
        while (end > 0 && this.bytes[end - 1] == 0) {
            end--;
        }
        return new String(this.bytes, 0, end, StandardCharsets.US_ASCII).trim();
    }

    /**
     * The first value as an int. Throws NumberFormatException when the value is empty or, for
     * text, not a decimal number.
     */
    public int getIntValue(ByteOrder byteOrder) {
        if (this.format == FORMAT_ASCII) {
            return Integer.parseInt(getStringValue());
        }
        if (this.bytes == null || this.bytes.length == 0) {
            throw new NumberFormatException("empty value");
        }
        ByteBuffer buffer = ByteBuffer.wrap(this.bytes).order(byteOrder != null ? byteOrder : ByteOrder.BIG_ENDIAN);
        switch (this.format) {
            case FORMAT_BYTE:
                return buffer.get() & 0xff;
            case FORMAT_SBYTE:
                return buffer.get();
            case FORMAT_SHORT:
                return buffer.getShort() & 0xffff;
            case FORMAT_SSHORT:
                return buffer.getShort();
            case FORMAT_LONG:
            case FORMAT_SLONG:
                return buffer.getInt();
            default:
                throw new NumberFormatException("format " + this.format + " is not an integer");
        }
    }
}
