package app.util;

import android.content.Intent;

/**
 * Launch options carried by an activity's intent.
 */
public final class IntentUtils {
    /**
     * The activity is shown in a floating window, so it draws no panel of its own.
     */
    public static final String EXTRA_FLOATING_WINDOW = "extra_floating_window";
    /**
     * The caller has styled the window itself; the panel leaves window flags alone.
     */
    public static final String EXTRA_SKIP_WINDOW_UPDATE = "extra_skip_window_update";

    private IntentUtils() {
    }

    public static boolean isFloatingIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FLOATING_WINDOW, false);
    }

    public static boolean skipsWindowUpdate(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_SKIP_WINDOW_UPDATE, false);
    }
}
