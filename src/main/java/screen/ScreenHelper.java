/*
 * Derives an activity's screen type code and window size in dp from its current Configuration.
 */
package screen;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Reads the screen type and window size of an activity from its configuration.
 */
public final class ScreenHelper {
    private static final int LARGE_SCREEN_MIN_DP = 600;

    private ScreenHelper() {
    }

    public static ScreenInfo getScreenInfo(Activity activity) {
        ScreenInfo info = new ScreenInfo();
        Configuration config = activity.getResources().getConfiguration();
        // If either dimension is undefined, type stays 0 (unknown) and size stays at the default
        // point.
        if (config.screenWidthDp == Configuration.SCREEN_WIDTH_DP_UNDEFINED
                || config.screenHeightDp == Configuration.SCREEN_HEIGHT_DP_UNDEFINED) {
            info.type = 0;
            return info;
        }
        info.size.set(config.screenWidthDp, config.screenHeightDp);
        // The kind follows the smallest width, not the current width; for example, a smallest
        // width of 720 dp in multi-window gives 0x2000 | 3 = 0x2003.
        int kind = config.smallestScreenWidthDp >= LARGE_SCREEN_MIN_DP
                ? ScreenType.KIND_LARGE : ScreenType.KIND_PHONE;
        int mode = activity.isInMultiWindowMode() ? ScreenType.MODE_MULTI_WINDOW : ScreenType.MODE_FULL;
        info.type = ScreenType.of(kind, mode);
        return info;
    }

    public static int getScreenWidthDp(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp;
    }
}
