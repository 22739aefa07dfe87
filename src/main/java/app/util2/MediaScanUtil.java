package app.util2;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.miui.mishare.MiShareApplication;

public abstract class MediaScanUtil {
    private static void notifyScanResult(MediaScanCallback mediaScanCallback, String str, Uri uri) {
        MiShareLogger.debug("MediaScanUtil", "scanFile: " + str + " " + uri);
        if (mediaScanCallback != null) {
            if (uri == null || str == null) {
                mediaScanCallback.onScanFailed(str);
            } else {
                mediaScanCallback.onScanCompleted(str, uri);
            }
        }
    }

    public static void scanFiles(String[] strArr, MediaScanCallback mediaScanCallback) {
        MediaScannerConnection.scanFile(
                MiShareApplication.getInstance(),
                strArr,
                null,
                (str, uri) -> notifyScanResult(mediaScanCallback, str, uri));
    }

    public interface MediaScanCallback {
        void onScanCompleted(String str, Uri uri);

        void onScanFailed(String str);
    }
}
