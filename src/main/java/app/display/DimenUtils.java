package app.display;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Dimension helpers: dp to pixels and the system bar heights read from the platform dimens.
 */
public final class DimenUtils {
    private DimenUtils() {
    }

    /**
     * Rounded to the nearest pixel; a non-zero value never rounds to 0, so 0.3 dp at density 1
     * still gives 1 px.
     */
    public static int dpToPx(Context context, float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        int rounded = Math.round(px);
        if (rounded == 0 && px != 0f) {
            return px > 0f ? 1 : -1;
        }
        return rounded;
    }

    public static int dp(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * The pixel size of a dimen resource; 0 when the id is unknown.
     */
    public static int resolveDimen(Context context, int id) {
        try {
            return context.getResources().getDimensionPixelSize(id);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    private static int getSystemDimen(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        if (id == 0) {
            return 0;
        }
        return resources.getDimensionPixelSize(id);
    }
}
