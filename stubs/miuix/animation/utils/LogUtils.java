// Stand-in for miuix.animation.utils.LogUtils (vendor UI library, not served here): the animation library's debug log.
package miuix.animation.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "miuix_anim";

    private LogUtils() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
