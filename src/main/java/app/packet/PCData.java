package app.packet;

/**
 * The app0 payload of a PC manufacturer packet. Each app0 type parses into its own
 * implementation: 0 PCPacketFlags (ability), 1 PCPacketDetail (transfer task), 2 PCSenderInfo
 * (sender/cancel), 3 PCReceiverResponseData (receiver answer).
 */
public interface PCData {
}
