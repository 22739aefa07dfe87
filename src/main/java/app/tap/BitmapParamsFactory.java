/*
 * Each call returns a new, default MediaMetadataRetriever.BitmapParams instance.
 */
package app.tap;

import android.media.MediaMetadataRetriever;

public abstract class BitmapParamsFactory {

    public static MediaMetadataRetriever.BitmapParams newBitmapParams() {
        return new MediaMetadataRetriever.BitmapParams();
    }
}
