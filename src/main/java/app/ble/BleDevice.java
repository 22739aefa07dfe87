/*
 * Turns a BLE scan result into a device record for the peer. fromScanResult takes the
 * manufacturer-specific data for one fixed company ID, parses it with PCManufacturePacket, and
 * returns null unless parsing succeeds and the packet's app0Type equals the requested action type.
 * The record keeps the raw scan-record bytes, the RSSI, the parsed packet and a connectable flag
 * copied from packet.hasExtension.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import app.packet.PCManufacturePacket;
import app.util2.MiShareLogger;
import mishare.transfer.ShareHelper;

public class BleDevice {
    private BluetoothDevice device;
    private byte[] data;
    private int rssi;
    private byte type;
    private String name;
    private String alias;
    private boolean connectable;

    PCManufacturePacket packet;

    /**
     * A null device is rejected with a RuntimeException. packet must also be non-null, because
     * hasExtension is read from it before it is stored.
     */
    public BleDevice(BluetoothDevice btDevice, int rssi, byte[] data, byte type, String name, String alias,
                     PCManufacturePacket packet) {
        if (btDevice == null) {
            throw new RuntimeException("null bluetooth device");
        } else {
            this.device = btDevice;
            this.data = data;
            this.rssi = rssi;
            this.type = type;
            this.name = name;
            this.alias = alias;
            this.connectable = packet.hasExtension;
            this.packet = packet;
        }
    }

    public static BleDevice fromScanResult(ScanResult scanResult, int actionType) {
        BleDevice ret = null;
        ScanRecord bleScanRecord = scanResult.getScanRecord();
        PCManufacturePacket packet = null;
        // If the data for this ID is missing or empty, the method logs it as illegal and returns
        // null.
        byte[] manufactureData = bleScanRecord.getManufacturerSpecificData('\u038f');
        if (manufactureData != null && manufactureData.length != 0) {
            try {
                packet = PCManufacturePacket.parse(manufactureData, actionType);
            } catch (Throwable e) {
                MiShareLogger.errorWithThrowable("PCBleDevice", "parse manufacture data error", e);
            }

            if (packet == null || packet.app0Type != actionType) {
                return ret;
            }
            // The hex string fills the constructor's name slot and packet.name fills its alias
            // slot, so getName returns the hex form and getAlias returns the packet name. The
            // alias is null when app0Type is not 0, and the type is always 1.
            String alias = ShareHelper.toHex(packet.shortValue);
            String name = null;
            if (packet.app0Type == 0) {
                name = packet.name;
            }
            ret = new BleDevice(scanResult.getDevice(), scanResult.getRssi(), bleScanRecord.getBytes(),
                    (byte) 1, alias, name, packet);
        } else {
            MiShareLogger.warn("PCBleDevice", "generateMiBleDevice: illegal data");
        }

        return ret;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.device.getAddress();
    }

    public byte getType() {
        return this.type;
    }

    public PCManufacturePacket getPacket() {
        return packet;
    }

    public String getAlias() {
        return this.alias;
    }

    public int getRssi() {
        return this.rssi;
    }

    public boolean isConnectable() {
        return this.connectable;
    }
}
