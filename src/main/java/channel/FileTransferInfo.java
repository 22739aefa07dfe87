package channel;

import com.xiaomi.continuity.channel.Packet;

import transport.Dispatcher;

/**
 * An incoming file: the packet that carries it, its id, name, size, hash and mime type, and the
 * directory it is saved to.
 */
public class FileTransferInfo extends Dispatcher {
    public FileTransferInfo(Packet packet, String id, String name, long size, String hash, String mimeType, String directory) {
        super(packet, id, name, size, hash, mimeType, directory);
    }
}
