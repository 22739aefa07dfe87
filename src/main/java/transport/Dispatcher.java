package transport;

import com.xiaomi.continuity.channel.Packet;

/**
 * Describes the one file a Transfer moves: its id, name, size, hash and mime type, the packet that
 * carries its bytes, and for a received file the directory it goes to.
 */
public class Dispatcher {
    private final String id;
    private final String fileName;
    private final long fileSize;
    private final String hash;
    private final String mimeType;
    private final String targetDir;
    private volatile Packet packet;

    public Dispatcher(Packet packet, String id, String fileName, long fileSize, String hash, String mimeType, String targetDir) {
        this.packet = packet;
        this.id = id;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.hash = hash;
        this.mimeType = mimeType;
        this.targetDir = targetDir;
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getSize() {
        return fileSize;
    }

    public String getHash() {
        return hash;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Directory the received file is written to; empty or null means the default receive
     * directory.
     */
    public String getTargetDir() {
        return targetDir;
    }

    public Packet getPacket() {
        return packet;
    }

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + fileName + ", size=" + fileSize
                + ", mimeType=" + mimeType + "}";
    }
}
