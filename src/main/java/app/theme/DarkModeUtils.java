/*
 * Reports whether night mode is on and whether layout runs right to left, reading the context's
 * configuration or a view.
 */
package app.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

/**
 * Night mode and layout direction checks.
 */
public final class DarkModeUtils {
    private DarkModeUtils() {
    }

    public static boolean isDarkMode(Context context) {
        // The mask drops the other uiMode bits, such as device type, and an undefined night mode
        // counts as not dark.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isLayoutRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLayoutRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
