package transport;

import app.util2.MiShareLogger;

/**
 * Receives the packets that arrive on a Connection2, and optionally the progress of packets that
 * stream in (file packets). The packet is passed as Object; it is a
 * com.xiaomi.continuity.channel.Packet.
 */
@FunctionalInterface
public interface PacketListener {
    void onReceived(Object packet);

    /**
     * Progress of an incoming packet. inProgress is false for the last call, which carries the
     * result code (0 done, -2009 cancelled, -1001 failed). Listeners that only want whole packets
     * keep this default, which only logs the final state.
     */
    default void onProgress(Object packet, long transferred, long total, boolean inProgress, int resultCode) {
        if (!inProgress) {
            MiShareLogger.debug("PacketListener", "packet transfer ended, code=" + resultCode + ", " + transferred + "/" + total);
        }
    }
}
