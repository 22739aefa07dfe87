/*
 * Asks LivePhotoDetector whether a uri is a live photo without letting the check fail: a null
 * context or uri logs a warning, any Throwable is logged, and both cases give false.
 */
package app.util2;

import android.content.Context;
import android.net.Uri;

import livephoto.LivePhotoDetector;

public abstract class LivePhotoUtil {
    public static boolean isLivePhoto(Context context, Uri uri) {
        if (context == null || uri == null) {
            MiShareLogger.warn("LivePhotoUtils", "isLivePhoto fail for invalid params");
            return false;
        }
        try {
            return LivePhotoDetector.isLivePhoto(context, uri);
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable("LivePhotoUtils", "check live photo fail with exception ", t);
            return false;
        }
    }
}
