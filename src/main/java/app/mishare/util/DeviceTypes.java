/*
 * Classifies remote devices from values in their extras bundle. One check flags PC devices.
 * getDeviceCategory maps the integer under "mc" to a category code through fixed ranges, then
 * falls back to the DiscoveredDevice's own predicates and finally to 1.
 */
package app.mishare.util;

import android.os.BaseBundle;

import com.miui.mishare.RemoteDevice;

import app.device.DiscoveredDevice;

public abstract class DeviceTypes {
    /**
     * A null device or null extras give false; otherwise the result is true when "sgnt" is 2 or
     * "is_pc" is set, and missing keys read as 0 and false.
     */
    public static boolean isPcDevice(RemoteDevice rd) {
        if (rd == null) return false;
        BaseBundle extras = rd.getExtras();
        return extras != null && (extras.getInt("sgnt") == 2 || extras.getBoolean("is_pc"));
    }

    public static int getDeviceCategory(DiscoveredDevice device) {
        // Assumes remoteDevice and its extras are non-null; a missing "mc" reads as 0, which
        // matches no range and falls through to the predicates.
        int deviceFinderType = device.remoteDevice.getExtras().getInt("mc");
        int cate;

        // Ranges are tested in order and the first match wins, so 11 gives 4, 15 gives 3, -96
        // gives 12 and -90 gives 11.
        if (deviceFinderType >= 20 && deviceFinderType <= 29) {
            cate = 2;
        } else if (deviceFinderType >= 10 && deviceFinderType <= 19) {
            cate = 11 == deviceFinderType ? 4 : 3;
        } else if (deviceFinderType >= 50 && deviceFinderType <= 59) {
            cate = 6;
        } else if (deviceFinderType >= 41 && deviceFinderType <= 45) {
            cate = 7;
        } else if (deviceFinderType >= 80 && deviceFinderType <= 89) {
            cate = 8;
        } else if (deviceFinderType >= 60 && deviceFinderType <= 69) {
            cate = 9;
        } else if (deviceFinderType >= -86 && deviceFinderType <= -77) {
            cate = 10;
        } else if (deviceFinderType >= -96 && deviceFinderType <= -87) {
            cate = -96 == deviceFinderType ? 12 : 11;
        } else if (deviceFinderType >= 90 && deviceFinderType <= 95) {
            cate = 13;
        } else if (deviceFinderType >= 70 && deviceFinderType <= 75) {
            cate = 14;
        } else if (deviceFinderType >= 100 && deviceFinderType <= 109) {
            cate = 15;
        } else if (deviceFinderType >= 110 && deviceFinderType <= 119) {
            cate = 16;
        } else if (deviceFinderType >= 120 && deviceFinderType <= 129) {
            cate = 17;
        } else if (deviceFinderType >= 140 && deviceFinderType <= 149) {
            cate = 25;
        } else if (deviceFinderType == 32) {
            // The predicates below are reached only when the value lies in no range and is not 32,
            // and they are tried from 18 to 24 in order.
            cate = 5;
        } else if (device.isCategory18()) {
            cate = 18;
        } else if (device.isCategory19()) {
            cate = 19;
        } else if (device.isCategory20()) {
            cate = 20;
        } else if (device.isCategory21()) {
            cate = 21;
        } else if (device.isCategory22()) {
            cate = 22;
        } else if (device.isCategory23()) {
            cate = 23;
        } else if (device.isCategory24()) {
            cate = 24;
        } else {
            cate = 1;
        }

        return cate;
    }
}
