/*
 * Adapts packet transfer progress to a ResponseCallback. State 1 forwards the transferred length
 * as progress, and states 3, 2 and 0 call onError with -1001, -2009 and 0. Any other state is only
 * logged.
 */
package app.connection;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;

import channel.ResponseCallback;
import app.tap.TransferPacketUtils;
import app.util2.MiShareLogger;

public class SendResultCallbackProxy implements PacketTransferProgressCallback {
    private ResponseCallback listener;

    public SendResultCallbackProxy(ResponseCallback listener) {
        this.listener = listener;
    }

    @Override // com.xiaomi.continuity.channel.PacketTransferProgressCallback
    public void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress packetTransferProgress) {
        // State 1 updates are left out of the log. Every other state is logged, even when no
        // listener is set.
        if (packetTransferProgress.getTransferState() != 1) {
            MiShareLogger.debug("SendResultCallbackProxy", "onPacketTransferProgressUpdate() called with: " + TransferPacketUtils.getPacketSummary(packet) + TransferPacketUtils.getProgressSummary(packetTransferProgress));
        }
        // A null listener only produces a warning, so the update is dropped instead of throwing.
        if (this.listener == null) {
            MiShareLogger.warn("SendResultCallbackProxy", "onPacketTransferProgressUpdate but listener is null");
            return;
        }
        if (packetTransferProgress.getTransferState() == 1) {
            this.listener.onProgress(packetTransferProgress.getTransferredLength());
        } else if (packetTransferProgress.getTransferState() == 3) {
            this.listener.onError(-1001);
        } else if (packetTransferProgress.getTransferState() == 2) {
            this.listener.onError(-2009);
        } else if (packetTransferProgress.getTransferState() == 0) {
            this.listener.onError(0);
        }
    }
}
