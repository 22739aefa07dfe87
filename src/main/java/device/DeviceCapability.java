package device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import app.fold.FoldableUtil;

/**
 * Form-factor and screen-mode checks.
 */
public final class DeviceCapability {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_TABLET = 2;
    public static final int DEVICE_TYPE_FOLDABLE = 3;

    /**
     * Screen modes: 3 and 5 are the wide modes (portrait and landscape), 1 and 2 the phone-sized
     * ones and 4 a split or free-form window.
     */
    public static final int SCREEN_MODE_NORMAL = 1;
    public static final int SCREEN_MODE_NORMAL_LANDSCAPE = 2;
    public static final int SCREEN_MODE_WIDE = 3;
    public static final int SCREEN_MODE_MULTI_WINDOW = 4;
    public static final int SCREEN_MODE_WIDE_LANDSCAPE = 5;

    private static final int WIDE_SCREEN_DP = 600;

    private DeviceCapability() {
    }

    public static int getDeviceType(Context context) {
        if (FoldableUtil.isFoldable(context)) {
            return DEVICE_TYPE_FOLDABLE;
        }
        if (isTablet()) {
            return DEVICE_TYPE_TABLET;
        }
        return DEVICE_TYPE_PHONE;
    }

    /**
     * Whether the large-screen layout can be used right now: the current screen is at least
     * 600 dp wide in its smallest dimension.
     */
    public static boolean isSupported(Context context) {
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        return smallestWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED && smallestWidthDp >= WIDE_SCREEN_DP;
    }

    /**
     * Devices that can show a wide screen at all: foldables and tablets.
     */
    public static boolean supportsWideScreen() {
        return FoldableUtil.isFoldable() || isTablet();
    }

    public static int getScreenMode(Activity activity) {
        if (activity.isInMultiWindowMode()) {
            return SCREEN_MODE_MULTI_WINDOW;
        }
        Configuration configuration = activity.getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (configuration.smallestScreenWidthDp >= WIDE_SCREEN_DP) {
            return landscape ? SCREEN_MODE_WIDE_LANDSCAPE : SCREEN_MODE_WIDE;
        }
        return landscape ? SCREEN_MODE_NORMAL_LANDSCAPE : SCREEN_MODE_NORMAL;
    }

    /**
     * Whether the activity's window is currently at least 600 dp wide.
     */
    public static boolean isWideScreen(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp >= WIDE_SCREEN_DP;
    }

    public static boolean isTablet() {
        return miui.os.Build.IS_TABLET;
    }

    /**
     * The display-cutout layout mode is left alone on devices without a cutout.
     */
    public static boolean isCutoutDisabled() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        if (id == 0) {
            return true;
        }
        try {
            return TextUtils.isEmpty(res.getString(id));
        } catch (Resources.NotFoundException e) {
            return true;
        }
    }

    /**
     * From Android 11 on, windows added from a non-visual context need a display or window
     * context.
     */
    public static boolean shouldUseDisplayContext() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
