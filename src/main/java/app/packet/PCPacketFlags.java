package app.packet;

/**
 * Ability flags of app0 type 0. On air, byte 0 holds available, sending, receiving, support2_0
 * and truncated in bits 3 to 7; byte 1 holds resultCode in bits 0 to 2 and support5gBand,
 * supportWifiProtocol, supportLyraScan and supportLyraNetworking in bits 3 to 6. Single-bit
 * fields are 0 or 1.
 */
public class PCPacketFlags implements PCData {
    public int available;
    public int sending;
    public int receiving;
    public int support2_0;
    /**
     * Bit 7: 1 when the advertised name is the whole device name, 0 when it was cut (the packet
     * then carries an extension).
     */
    public int truncated;
    /**
     * 0 means success.
     */
    public int resultCode;
    public int support5gBand;
    public int supportWifiProtocol;
    public int supportLyraScan;
    public int supportLyraNetworking;

    public PCPacketFlags() {
    }

    /**
     * The ten fields in on-air order.
     */
    public PCPacketFlags(int available, int sending, int receiving, int support2_0, int truncated, int resultCode,
            int support5gBand, int supportWifiProtocol, int supportLyraScan, int supportLyraNetworking) {
        this.available = available;
        this.sending = sending;
        this.receiving = receiving;
        this.support2_0 = support2_0;
        this.truncated = truncated;
        this.resultCode = resultCode;
        this.support5gBand = support5gBand;
        this.supportWifiProtocol = supportWifiProtocol;
        this.supportLyraScan = supportLyraScan;
        this.supportLyraNetworking = supportLyraNetworking;
    }

    /**
     * Whether the peer accepts transfers at all.
     */
    public boolean isAvailable() {
        return available == 1;
    }

    @Override
    public String toString() {
        return "PCPacketFlags{available=" + available + ", sending=" + sending + ", receiving=" + receiving
                + ", support2_0=" + support2_0 + ", truncated=" + truncated + ", resultCode=" + resultCode
                + ", support5gBand=" + support5gBand + ", supportWifiProtocol=" + supportWifiProtocol
                + ", supportLyraScan=" + supportLyraScan + ", supportLyraNetworking=" + supportLyraNetworking + '}';
    }
}
