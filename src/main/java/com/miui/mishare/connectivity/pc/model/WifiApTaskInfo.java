/*
 * Parcelable holder for one Wi-Fi access-point transfer task. It carries the task id and file
 * count, the radio channel, the remote device id and type, a nonce, the device name, the access
 * point's SSID and password, and two flags. Values arrive through the constructors and setters.
 * writeToParcel flattens them into a Parcel, and CREATOR rebuilds them through the Parcel
 * constructor, so those two must keep the same field order. getTaskIdStr and getRemoteDeviceIdStr
 * pass the int ids through ShareHelper to produce their string forms.
 */
package com.miui.mishare.connectivity.pc.model;

import android.os.Parcel;
import android.os.Parcelable;

import mishare.transfer.ShareHelper;

public class WifiApTaskInfo implements Parcelable {

    /**
     * CREATOR is the static field the Android Parcelable contract looks up to rebuild instances;
     * both of its methods only delegate, one to the Parcel constructor and the other to plain
     * array allocation.
     */
    public static final Creator<WifiApTaskInfo> CREATOR = new Creator<WifiApTaskInfo>() {
        @Override
        public WifiApTaskInfo createFromParcel(Parcel in) {
            return new WifiApTaskInfo(in);
        }

        @Override
        public WifiApTaskInfo[] newArray(int size) {
            return new WifiApTaskInfo[size];
        }
    };

    private int taskId;
    private int fileCount;
    private int channel;
    private int remoteDeviceId;
    private int nonce;
    private int remoteDeviceType;
    private String deviceName;
    private String apSSID;
    private String apPWD;
    private boolean isSupport2_0;
    private boolean nameUnbroken;

    /**
     * Sets five fields only; remoteDeviceId, remoteDeviceType and both flags start at 0 or false,
     * and the access-point strings start at null until their setters run.
     */
    public WifiApTaskInfo(int taskId, int fileCount, int channel, String name, int nonce) {
        this.taskId = taskId;
        this.fileCount = fileCount;
        this.channel = channel;
        this.deviceName = name;
        this.nonce = nonce;
    }

    /**
     * Reads in exactly the order writeToParcel writes. That order is six ints (taskId, fileCount,
     * channel, remoteDeviceId, nonce, remoteDeviceType), then three strings, then nameUnbroken
     * before isSupport2_0 as single bytes, where any nonzero byte means true. Adding or reordering
     * a field on one side only would shift every later read.
     */
    protected WifiApTaskInfo(Parcel in) {
        this.taskId = in.readInt();
        this.fileCount = in.readInt();
        this.channel = in.readInt();
        this.remoteDeviceId = in.readInt();
        this.nonce = in.readInt();
        this.remoteDeviceType = in.readInt();
        this.deviceName = in.readString();
        this.apSSID = in.readString();
        this.apPWD = in.readString();
        this.nameUnbroken = in.readByte() != 0;
        this.isSupport2_0 = in.readByte() != 0;
    }

    public WifiApTaskInfo() {
    }

    @Override
    public int describeContents() {
        // Only ints, strings and bytes are written, with no file descriptors, so no
        // special-content flags are reported.
        return 0;
    }

    public String getApPWD() {
        return this.apPWD;
    }

    public String getApSSID() {
        return this.apSSID;
    }

    public int getChannel() {
        return this.channel;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public int getFileCount() {
        return this.fileCount;
    }

    public int getNonce() {
        return this.nonce;
    }

    public int getRemoteDeviceId() {
        return this.remoteDeviceId;
    }

    public String getRemoteDeviceIdStr() {
        return ShareHelper.toHex(this.remoteDeviceId);
    }

    public int getRemoteDeviceType() {
        return this.remoteDeviceType;
    }

    public int getTaskId() {
        return this.taskId;
    }

    public String getTaskIdStr() {
        return ShareHelper.toDecimalString(this.taskId);
    }

    public boolean isNameUnbroken() {
        return this.nameUnbroken;
    }

    public boolean isSupport2_0() {
        return this.isSupport2_0;
    }

    public void setApPWD(String password) {
        this.apPWD = password;
    }

    public void setApSSID(String ssid) {
        this.apSSID = ssid;
    }

    public void setChannel(int wifiChannel) {
        this.channel = wifiChannel;
    }

    /**
     * Name and nameUnbroken are set together, so the flag is updated whenever the name is replaced
     * through this setter.
     */
    public void setDeviceName(String deviceName, boolean nameUnbroken) {
        this.deviceName = deviceName;
        this.nameUnbroken = nameUnbroken;
    }

    public void setFileCount(int count) {
        this.fileCount = count;
    }

    public void setNonce(int value) {
        this.nonce = value;
    }

    public void setRemoteDeviceId(int id) {
        this.remoteDeviceId = id;
    }

    public void setRemoteDeviceType(int type) {
        this.remoteDeviceType = type;
    }

    public void setSupport2_0(boolean supported) {
        this.isSupport2_0 = supported;
    }

    public void setTaskId(int id) {
        this.taskId = id;
    }

    @Override
    public String toString() {
        return "WifiApTaskInfo{taskId=" + this.taskId + ", fileCount=" + this.fileCount + ", channel=" + this.channel + ", remoteDeviceId='" + this.remoteDeviceId + "', deviceName='" + this.deviceName + "', apSSID='" + this.apSSID + "', apPWD='" + this.apPWD + "', isSupport2_0='" + this.isSupport2_0 + "'}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.taskId);
        dest.writeInt(this.fileCount);
        dest.writeInt(this.channel);
        dest.writeInt(this.remoteDeviceId);
        dest.writeInt(this.nonce);
        dest.writeInt(this.remoteDeviceType);
        dest.writeString(this.deviceName);
        dest.writeString(this.apSSID);
        dest.writeString(this.apPWD);
        // Booleans travel as one byte each, 1 or 0, in the same order the Parcel constructor reads
        // them back.
        dest.writeByte((byte) (this.nameUnbroken ? 1 : 0));
        dest.writeByte((byte) (this.isSupport2_0 ? 1 : 0));
    }
}
