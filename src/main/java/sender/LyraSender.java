/*
 * Sends one file's packet over the connection at most once per instance, forwards send progress to
 * the TransferCallback and reports one completion code. Two atomic flags guard the flow: started
 * stops a second send, and completed lets the first result win and silences later progress.
 */
package sender;

import com.xiaomi.continuity.channel.Packet;

import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import channel.Connection2;
import channel.ResponseCallback;
import mishare.transfer2.TransferSessionBase;
import transfer.FileEntry;
import transport.Transfer;

/**
 * Streams one outgoing file over the connection: the file's packet is sent once, its send progress
 * becomes the callback's progress, and the send result ends the transfer.
 */
public class LyraSender extends TransferSessionBase {
    private static final String TAG = "LyraSender";

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean completed = new AtomicBoolean(false);

    public LyraSender(Connection2 connection, FileEntry entry, Transfer.TransferCallback callback) {
        super(connection, entry, callback);
    }

    @Override
    public void startTransfer() {
        // compareAndSet lets only the first caller through, even across threads; later calls only
        // log.
        if (!started.compareAndSet(false, true)) {
            MiShareLogger.debug(TAG, "startTransfer: already started");
            return;
        }
        Packet packet = dispatcher.getPacket();
        if (connection == null || packet == null) {
            MiShareLogger.error(TAG, "startTransfer: connection=" + connection + ", packet=" + packet);
            // A missing connection or packet ends the transfer at once with -1001, before onStart.
            complete(-1001);
            return;
        }
        // The size is read once, so every progress report uses the same total.
        final long size = dispatcher.getFileSize();
        MiShareLogger.info(TAG, "startTransfer: " + dispatcher);
        if (callback != null) {
            callback.onStart(dispatcher.getFileName());
        }
        connection.sendPacket(packet, new ResponseCallback() {
            @Override
            public void onError(int code) {
                complete(code);
            }

            @Override
            public void onProgress(long transferred) {
                // Progress that arrives after completion is dropped.
                if (callback != null && !completed.get()) {
                    callback.onProgress(transferred, size);
                }
            }
        });
    }

    private void complete(int code) {
        // Only the first code reaches onComplete; later codes are ignored.
        if (completed.compareAndSet(false, true)) {
            MiShareLogger.info(TAG, "send result " + code + " for " + dispatcher.getFileName());
            if (callback != null) {
                callback.onComplete(code);
            }
        }
    }
}
