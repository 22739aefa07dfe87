package transfer;

import android.net.Uri;

import transport.Dispatcher;

/**
 * An outgoing file: id, name, size, hash, the Uri its bytes are read from and its mime type. The
 * packet is set when the file is opened for sending.
 */
public class FileEntry extends Dispatcher {
    private final Uri uri;

    public FileEntry(String id, String name, long size, String hash, Uri uri, String mimeType) {
        super(null, id, name, size, hash, mimeType, null);
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
