/*
 * Turns one BLE scan result into an immutable device record by reading fields at fixed byte
 * offsets of the raw advertisement, and carries that record between components as a Parcelable.
 * fromScanResult fills a Builder, whose build refuses a missing BluetoothDevice. It returns null
 * instead of throwing when the record is absent or too short. writeToParcel and the Parcel
 * constructor must keep the same field order, because the parcel holds no field names. Two records
 * are equal when their BluetoothDevice objects are equal, whatever their other fields hold.
 */
package com.miui.mishare.connectivity.ble.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import app.devices.DeviceModelNames.ManufacturerCodes;
import app.util2.DeviceUtil;
import app.util2.MiShareLogger;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MiBleDevice implements Parcelable {
    /**
     * Unparceling goes through the protected constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<MiBleDevice> CREATOR = new Parcelable.Creator<MiBleDevice>() {
        @Override
        public MiBleDevice createFromParcel(Parcel parcel) {
            return new MiBleDevice(parcel);
        }

        @Override
        public MiBleDevice[] newArray(int size) {
            return new MiBleDevice[size];
        }
    };
    private static final String TAG = "MiBleDevice";
    private final BluetoothDevice mDevice;
    private final int mDeviceCode;
    /**
     * First 8 bytes of the 16-byte id assembled in fromScanResult; getAccount returns this half.
     */
    private final long mDeviceIdHigh;
    /**
     * Last 8 bytes of that id; getDeviceId formats only this half.
     */
    private final long mDeviceIdLow;
    private final boolean mIsSupportLyraNetWorking;
    private final boolean mIsSupportLyraScan;
    private final boolean mIsTurboModeEnabled;
    private final int mManufactureCode;
    private final String mNickName;
    /**
     * Set when the last non-zero byte of the nickname field is the marker 9.
     */
    private final boolean mNickNameHasMore;
    private final int mRssi;
    private final boolean mSupport5gBand;
    private final byte mVersion;

    private MiBleDevice(BluetoothDevice device, int rssi, int manufactureCode, int deviceCode, long deviceIdHigh, long deviceIdLow, String nickName, boolean nickNameHasMore, boolean support5gBand, boolean turboModeEnabled, boolean supportLyraScan, boolean supportLyraNetWorking, byte version) {
        this.mDevice = device;
        this.mRssi = rssi;
        this.mManufactureCode = manufactureCode;
        this.mDeviceCode = deviceCode;
        this.mDeviceIdHigh = deviceIdHigh;
        this.mDeviceIdLow = deviceIdLow;
        this.mNickName = nickName;
        this.mNickNameHasMore = nickNameHasMore;
        this.mSupport5gBand = support5gBand;
        this.mIsTurboModeEnabled = turboModeEnabled;
        this.mIsSupportLyraScan = supportLyraScan;
        this.mIsSupportLyraNetWorking = supportLyraNetWorking;
        this.mVersion = version;
    }

    protected MiBleDevice(Parcel parcel) {
        // Order and widths must mirror writeToParcel: one parcelable, three ints, two longs, a
        // string, then six bytes, the first five read as booleans.
        this.mDevice = (BluetoothDevice) parcel.readParcelable(BluetoothDevice.class.getClassLoader());
        this.mRssi = parcel.readInt();
        this.mManufactureCode = parcel.readInt();
        this.mDeviceCode = parcel.readInt();
        this.mDeviceIdHigh = parcel.readLong();
        this.mDeviceIdLow = parcel.readLong();
        this.mNickName = parcel.readString();
        this.mNickNameHasMore = parcel.readByte() != 0;
        this.mSupport5gBand = parcel.readByte() != 0;
        this.mIsTurboModeEnabled = parcel.readByte() != 0;
        this.mIsSupportLyraScan = parcel.readByte() != 0;
        this.mIsSupportLyraNetWorking = parcel.readByte() != 0;
        this.mVersion = parcel.readByte();
    }

    public static MiBleDevice fromScanResult(ScanResult scanResult) {
        try {
            Builder builder = new Builder();
            // A null scan record throws here. Like an index past the end of a short record, it is
            // caught below and turned into a null result.
            byte[] bytes = scanResult.getScanRecord().getBytes();
            builder.setDevice(scanResult.getDevice());
            builder.setRssi(scanResult.getRssi());
            // Offsets index the raw advertising bytes: 23 is the manufacturer code, 24 a flag
            // byte, 33-34 the device code, 25-30 and 35-44 the id, 45-60 the nickname and 61 the
            // version.
            int manufactureCode = bytes[23] & 255;
            builder.setManufactureCode(manufactureCode);
            // Read big-endian, so bytes 0x01, 0x02 give device code 258.
            builder.setDeviceCode(((bytes[33] & 255) << 8) | (bytes[34] & 255));
            ByteBuffer deviceIdBuffer = ByteBuffer.allocate(16);
            // The 16-byte id joins 6 bytes from offset 25 with 10 from offset 35. The high long
            // therefore holds bytes 25-30 then 35-36, and the low long holds bytes 37-44.
            deviceIdBuffer.put(bytes, 25, 6);
            deviceIdBuffer.put(bytes, 35, 10);
            ((Buffer) deviceIdBuffer).flip();
            // The flip above resets the position to 0 so both getLong calls read back what was
            // put. The Buffer cast binds the call to Buffer.flip, which exists on older runtimes
            // where ByteBuffer does not override it.
            builder.setDeviceIdHigh(deviceIdBuffer.getLong());
            builder.setDeviceIdLow(deviceIdBuffer.getLong());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Copies exactly 16 nickname bytes. write throws when the record ends before offset
            // 61, and the catch handles that.
            byteArrayOutputStream.write(bytes, 45, 16);
            byte[] nickNameBytes = byteArrayOutputStream.toByteArray();
            // Trailing zero bytes are padding; a 9 marks a truncated nickname.
            int nickNameLength = 15;
            // Scans backwards from the last byte. "Mi" plus 14 zeros stops at index 1, and the
            // length becomes 2. "Phone", 9, zeros stops on the 9 at index 5 and sets hasMore with
            // length 5, so the marker is dropped. All zeros ends at -1. Only the last non-zero
            // byte is tested for 9.
            while (true) {
                if (nickNameLength < 0) {
                    break;
                } else if (nickNameBytes[nickNameLength] == 9) {
                    builder.setNickNameHasMore(true);
                    break;
                } else if (nickNameBytes[nickNameLength] == 0) {
                    nickNameLength--;
                } else {
                    nickNameLength++;
                    break;
                }
            }
            String nickName = "";
            // A length of 0 or -1 leaves the nickname empty rather than null.
            if (nickNameLength > 0) {
                nickName = new String(nickNameBytes, 0, nickNameLength, StandardCharsets.UTF_8);
            }
            builder.setNickName(nickName);
            boolean ownManufacturer = ManufacturerCodes.isXiaomiCode(manufactureCode);
            // Bit 0 of the flag byte is read for every manufacturer. The other bits count only
            // when the ManufacturerCodes check accepts the code; otherwise those features are
            // forced off.
            builder.setSupport5gBand((bytes[24] & 1) != 0);
            if (ownManufacturer) {
                builder.setTurboModeEnabled((bytes[24] & 4) != 0);
                builder.setLyraScan((bytes[24] & 8) != 0);
                // Networking support is set when bit 4 or bit 1 is on.
                if ((bytes[24] & 16) == 0 && (bytes[24] & 2) == 0) {
                    builder.setLyraNetworking(false);
                } else {
                    builder.setLyraNetworking(true);
                }
            } else {
                builder.setTurboModeEnabled(false);
                builder.setLyraScan(false);
                builder.setLyraNetworking(false);
            }
            // The version is the raw signed byte at offset 61, so values above 127 come out
            // negative.
            builder.setVersion(bytes[61]);
            return builder.build();
        } catch (Throwable throwable) {
            // Only the message is logged, so the stack trace of a parse failure is not kept.
            MiShareLogger.error(TAG, "fromScanResult: " + throwable.getMessage());
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the BluetoothDevice, so two scans of one device with different RSSI or
        // nickname are equal.
        return (obj instanceof MiBleDevice) && this.mDevice.equals(((MiBleDevice) obj).mDevice);
    }

    /**
     * Returns the high half of the device id; no separate account field exists.
     */
    public long getAccount() {
        return this.mDeviceIdHigh;
    }

    public BluetoothDevice getDevice() {
        return this.mDevice;
    }

    public int getDeviceCode() {
        return this.mDeviceCode;
    }

    public String getDeviceId() {
        return DeviceUtil.formatHexLong(this.mDeviceIdLow);
    }

    public byte[] getDeviceIdBytes() {
        // Rebuilds the 16 bytes high half first, matching how fromScanResult read them. array()
        // returns the whole backing array regardless of the flip.
        ByteBuffer deviceIdBuffer = ByteBuffer.allocate(16);
        deviceIdBuffer.putLong(this.mDeviceIdHigh).putLong(this.mDeviceIdLow);
        ((Buffer) deviceIdBuffer).flip();
        return deviceIdBuffer.array();
    }

    public String getMacAddress() {
        return this.mDevice.getAddress();
    }

    public int getManufactureCode() {
        return this.mManufactureCode;
    }

    public String getNickName() {
        return this.mNickName;
    }

    public int getRssi() {
        return this.mRssi;
    }

    public byte getVersion() {
        return this.mVersion;
    }

    public boolean isNickNameHasMore() {
        return this.mNickNameHasMore;
    }

    public boolean isSupport5gBand() {
        return this.mSupport5gBand;
    }

    public boolean isSupportLyraNetWorking() {
        return this.mIsSupportLyraNetWorking;
    }

    public boolean isSupportLyraScan() {
        return this.mIsSupportLyraScan;
    }

    public boolean isTurboModeEnabled() {
        return this.mIsTurboModeEnabled;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order is what the Parcel constructor reads back; changing one side alone misaligns
        // every later field.
        parcel.writeParcelable(this.mDevice, flags);
        parcel.writeInt(this.mRssi);
        parcel.writeInt(this.mManufactureCode);
        parcel.writeInt(this.mDeviceCode);
        parcel.writeLong(this.mDeviceIdHigh);
        parcel.writeLong(this.mDeviceIdLow);
        parcel.writeString(this.mNickName);
        parcel.writeByte(this.mNickNameHasMore ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.mSupport5gBand ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.mIsTurboModeEnabled ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.mIsSupportLyraScan ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.mIsSupportLyraNetWorking ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.mVersion);
    }

    /**
     * Mutable collector for fromScanResult. Each setter returns this for chaining, and nothing is
     * checked until build.
     */
    public static final class Builder {
        private BluetoothDevice device;
        private int deviceCode;
        private long deviceIdHigh;
        private long deviceIdLow;
        private int manufactureCode;
        private String nickName;
        private boolean nickNameHasMore;
        private int rssi;
        private boolean support5gBand;
        private boolean turboModeEnabled;
        private boolean lyraScan;
        private byte version;
        private boolean lyraNetworking;

        public MiBleDevice build() {
            // device is the only required field. Any other value whose setter was never called
            // stays at 0, false or, for the nickname, null.
            if (this.device != null) {
                return new MiBleDevice(this.device, this.rssi, this.manufactureCode, this.deviceCode, this.deviceIdHigh, this.deviceIdLow, this.nickName, this.nickNameHasMore, this.support5gBand, this.turboModeEnabled, this.lyraScan, this.lyraNetworking, this.version);
            }
            throw new IllegalArgumentException("device must not be null");
        }

        public Builder setDevice(BluetoothDevice bluetoothDevice) {
            this.device = bluetoothDevice;
            return this;
        }

        public Builder setDeviceCode(int deviceCode) {
            this.deviceCode = deviceCode;
            return this;
        }

        public Builder setDeviceIdHigh(long deviceIdHigh) {
            this.deviceIdHigh = deviceIdHigh;
            return this;
        }

        public Builder setDeviceIdLow(long deviceIdLow) {
            this.deviceIdLow = deviceIdLow;
            return this;
        }

        public Builder setLyraNetworking(boolean lyraNetworking) {
            this.lyraNetworking = lyraNetworking;
            return this;
        }

        public Builder setLyraScan(boolean lyraScan) {
            this.lyraScan = lyraScan;
            return this;
        }

        public Builder setTurboModeEnabled(boolean turboModeEnabled) {
            this.turboModeEnabled = turboModeEnabled;
            return this;
        }

        public Builder setManufactureCode(int manufactureCode) {
            this.manufactureCode = manufactureCode;
            return this;
        }

        public Builder setNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }

        public Builder setNickNameHasMore(boolean nickNameHasMore) {
            this.nickNameHasMore = nickNameHasMore;
            return this;
        }

        public Builder setRssi(int rssi) {
            this.rssi = rssi;
            return this;
        }

        public Builder setSupport5gBand(boolean support5gBand) {
            this.support5gBand = support5gBand;
            return this;
        }

        public Builder setVersion(byte version) {
            this.version = version;
            return this;
        }
    }
}
