/*
 * Summary helpers for channel packets and transfer progress; both return null for any argument.
 */
package app.tap;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;

public abstract class TransferPacketUtils {
    public static String getPacketSummary(Packet packet) {
        return null;
    }

    public static String getProgressSummary(PacketTransferProgress progress) {
        return null;
    }
}
