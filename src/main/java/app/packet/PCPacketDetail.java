package app.packet;

/**
 * Transfer task of app0 type 1. On air: byte 0 bit 3 the name flag and bit 4 support2_0, byte 1
 * the file count, byte 2 the Wi-Fi channel, then little-endian shorts for the device type, the
 * task id and the password key (nonce), then the sender's name in UTF-8.
 */
public class PCPacketDetail implements PCData {
    /**
     * 1 when deviceName is the sender's whole name.
     */
    public int nameFlag;
    public boolean support2_0;
    public int fileCount;
    public int channel;
    public int deviceType;
    public int taskId;
    public int passwordKey;
    public String deviceName;

    public boolean getNameFlag() {
        return nameFlag == 1;
    }

    @Override
    public String toString() {
        return "PCPacketDetail{taskId=" + taskId + ", deviceType=" + deviceType + ", fileCount=" + fileCount
                + ", channel=" + channel + ", support2_0=" + support2_0 + ", nameFlag=" + nameFlag
                + ", deviceName=" + deviceName + '}';
    }
}
