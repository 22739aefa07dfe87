/*
 * Holds the decoded fields of an app0 type 3 body produced by PCManufacturePacket.
 */
package app.packet;

public class PCReceiverResponseData implements PCData {
    public int channel;
    public int extra;
    public boolean isSupport2_0;
    public int reason;
    public int senderHash;
    public int taskId;
    /**
     * Set to 16, 80, 144 or 255 by the status code; it stays 0 when isAgree is set.
     */
    public int isRefuse;
    public int isAgree;

    @Override
    public String toString() {
        return "PCReceiverResponseData{reason=" + this.reason + ", isRefuse=" + this.isRefuse + ", isAgree=" + this.isAgree + ", senderHash=" + this.senderHash + ", taskId=" + this.taskId + ", isSupport2_0=" + this.isSupport2_0 + ", channel=" + this.channel + '}';
    }
}
