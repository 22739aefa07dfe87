package channel;

import com.xiaomi.continuity.channel.Packet;

import transport.PacketListener;

/**
 * A logical connection to one remote device over one or more continuity channels. Packets go out
 * through sendPacket/send; incoming packets reach the registered PacketListeners.
 */
public interface Connection2 {
    /**
     * Sends the packet; the callback gets the progress and then the result code (0 on success).
     */
    void sendPacket(Packet packet, ResponseCallback callback);

    /**
     * Same as sendPacket.
     */
    default void send(Packet packet, ResponseCallback callback) {
        sendPacket(packet, callback);
    }

    /**
     * Stops a packet that is still going out (a file stream); its send then ends as cancelled.
     */
    void sendCancel(Packet packet);

    /**
     * Drops an incoming packet that will not be read (a file the user refused).
     */
    void discard(Packet packet);

    void addPacketListener(PacketListener listener);

    void removePacketListener(PacketListener listener);

    /**
     * Makes the listener the only one registered.
     */
    void setPacketListener(PacketListener listener);

    boolean isConnected();

    /**
     * True while a channel is up that packets can be sent on.
     */
    boolean isReady();

    /**
     * True for the high-speed (advance) service or connection, false for the basic one.
     */
    boolean isAdvance();

    default boolean isAdvanced() {
        return isAdvance();
    }

    default boolean isAdvanceChannel() {
        return isAdvance();
    }

    /**
     * True when the link runs over Wi-Fi (P2P or WLAN) rather than Bluetooth.
     */
    boolean isWifi();
}
