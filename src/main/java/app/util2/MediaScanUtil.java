/*
 * Asks the system media scanner to scan the given paths and passes each per-file outcome to a
 * callback. scanFiles registers notifyScanResult as the completion listener, which the scanner
 * calls once per path. The callback may be null, in which case results are only logged.
 */
package app.util2;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.miui.mishare.MiShareApplication;

public abstract class MediaScanUtil {
    private static void notifyScanResult(MediaScanCallback mediaScanCallback, String path, Uri uri) {
        MiShareLogger.debug("MediaScanUtil", "scanFile: " + path + " " + uri);
        if (mediaScanCallback != null) {
            // The scanner reports a null uri for a file it could not add, so a null uri or a null
            // path counts as a failure.
            if (uri == null || path == null) {
                mediaScanCallback.onScanFailed(path);
            } else {
                mediaScanCallback.onScanCompleted(path, uri);
            }
        }
    }

    public static void scanFiles(String[] paths, MediaScanCallback mediaScanCallback) {
        // Null MIME types let the scanner infer each type from the file extension.
        MediaScannerConnection.scanFile(
                MiShareApplication.getInstance(),
                paths,
                null,
                (path, uri) -> notifyScanResult(mediaScanCallback, path, uri));
    }

    public interface MediaScanCallback {
        void onScanCompleted(String path, Uri uri);

        void onScanFailed(String path);
    }
}
