/*
 * Receives one file from a connection and writes it to disk, reporting start, progress and
 * completion to an optional callback. The constructor attaches an anonymous listener to the
 * connection only when a callback exists. startTransfer runs saveToFile once on a new
 * single-thread executor; it picks the target directory, reduces the incoming name to one that
 * resolves under it, chooses the output path and hands the dispatcher's packet a File to write.
 * Progress for type 2 packets that match the dispatcher's packet goes to the callback, and the
 * first event with inProgress false completes the transfer and detaches the listener.
 */
package app.share.transfer;

import android.text.TextUtils;

import com.xiaomi.continuity.channel.Packet;

import app.mishare.util.ShareFileUtils;
import app.util2.FileUtils;
import app.util2.MiShareLogger;

import com.miui.mishare.file.FileDirs;

import mishare.transfer2.TransferSessionBase;

import channel.Connection2;
import transport.PacketListener;
import transport.Transfer;
import transport.Dispatcher;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileReceiveTransfer extends TransferSessionBase {
    /**
     * Set by the first startTransfer call; later calls see it and return without writing again.
     */
    final AtomicBoolean started = new AtomicBoolean(false);
    private String filePath;
    private final PacketListener progressListener = new PacketListener() {
        @Override // transport.PacketListener
        public void onReceived(Object packet) {
            handlePacket((Packet) packet);
        }

        @Override // transport.PacketListener
        public void onProgress(Object packet, long transferredBytes, long totalBytes, boolean inProgress, int resultCode) {
            handleProgress((Packet) packet, transferredBytes, totalBytes, inProgress, resultCode);
        }

        // Incoming packets need no handling here; only progress is tracked
        public void handlePacket(Packet packet) {
        }

        public void handleProgress(Packet packet, long transferredBytes, long totalBytes, boolean inProgress, int resultCode) {
            MiShareLogger.debug("ExpressFileReceiveTransfer", "onMessageTransferProgress");
            // Only packets of type 2 are forwarded to the session; all others are ignored here.
            if (packet.getPacketType() == 2) {
                FileReceiveTransfer.this.onProgress(packet, transferredBytes, totalBytes, inProgress, resultCode);
            }
        }
    };

    public FileReceiveTransfer(Connection2 transfer, Dispatcher file, Transfer.TransferCallback callback) {
        super(transfer, file, callback);
        MiShareLogger.debug("ExpressFileReceiveTransfer", "ExpressFileReceiveTransfer: transfer: " + transfer + " isAdvance: " + transfer.isAdvance());
        // With no callback nothing would consume progress, so the listener is not attached, and
        // onProgress would return early anyway.
        if (callback != null) {
            transfer.addPacketListener(this.progressListener);
        }
    }

    /**
     * Returns fileName unchanged when its canonical path stays inside baseDir, otherwise only its
     * last path component. For base /r, "a/b.txt" resolves to /r/a/b.txt and is kept, while "../x"
     * resolves to /x and becomes "x"; a last component of ".." becomes "__". Null stays null.
     */
    private static String entryName(String baseDir, String fileName) {
        if (fileName == null) {
            return null;
        }
        try {
            File base = new File(baseDir).getCanonicalFile();
            String target = new File(base, fileName).getCanonicalPath();
            // Appending the separator keeps a sibling such as /rx from matching base /r.
            if (target.startsWith(base.getPath() + File.separator)) {
                return fileName;
            }
        } catch (IOException e) {
            // When a path cannot be canonicalized, control falls through to the last-component
            // rule.
            MiShareLogger.debug("ExpressFileReceiveTransfer", "resolve path failed: " + e);
        }
        String name = new File(fileName).getName();
        return "..".equals(name) ? "__" : name;
    }

    private void saveToFile() {
        // The dispatcher's target directory wins; the shared receive directory is used only when
        // it is null or empty.
        if (!TextUtils.isEmpty(this.dispatcher.getTargetDir())) {
            String fileName = entryName(String.valueOf(this.dispatcher.getTargetDir()), this.dispatcher.getFileName());
            this.filePath = ShareFileUtils.uniqueFilePath(this.dispatcher.getTargetDir(), fileName);
        } else {
            String fileName = entryName(String.valueOf(FileDirs.getReceiveDir()), this.dispatcher.getFileName());
            this.filePath = ShareFileUtils.uniqueFilePath(FileDirs.getReceiveDir(), fileName);
        }
        // onStart gets the final path before any bytes are written.
        if (this.callback != null) {
            this.callback.onStart(this.filePath);
        }
        // Needed because a kept name such as a/b.txt may point into subdirectories that do not
        // exist yet.
        FileUtils.ensureParentDir(this.filePath);
        this.dispatcher.getPacket().asFile(new File(this.filePath));
    }

    private void onProgress(Packet message, long transferredBytes, long totalBytes, boolean inProgress, int resultCode) {
        if (this.callback == null) {
            return;
        }
        // Identity comparison, so only progress for the exact packet this session writes counts.
        // The total reported is the dispatcher's file size, not totalBytes from the event.
        if (this.dispatcher.getPacket() == message) {
            long fileSize = this.dispatcher.getFileSize();
            this.callback.onProgress(transferredBytes, fileSize);
            // The first event that is no longer in progress ends the transfer: onComplete gets the
            // result code, and the listener is removed so no later event reaches this session.
            if (!inProgress) {
                this.callback.onComplete(resultCode);
                this.connection.removePacketListener(this.progressListener);
            }
        }
    }

    @Override // mishare.transfer2.TransferSessionBase
    public void startTransfer() {
        MiShareLogger.debug("ExpressFileReceiveTransfer", "startFileTrans");
        if (this.started.get()) {
            MiShareLogger.debug("ExpressFileReceiveTransfer", "startFileTrans has started");
            return;
        }
        this.started.set(true);
        // A fresh executor per call keeps the write off the caller's thread; shutdown lets the
        // queued task finish, after which the thread exits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> saveToFile());
        executor.shutdown();
    }
}
