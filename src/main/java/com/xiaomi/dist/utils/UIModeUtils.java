package com.xiaomi.dist.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Utilities for determining the UI mode type of the device.
 */
public final class UIModeUtils {
    /**
     * UI mode phone type.
     */
    public static final String UI_MODE_TYPE_PHONE = "phone";
    /**
     * UI mode tablet type.
     */
    public static final String UI_MODE_TYPE_TABLET = "tablet";
    /**
     * UI mode desk type.
     */
    public static final String UI_MODE_TYPE_DESK = "desk";
    /**
     * UI mode watch type.
     */
    public static final String UI_MODE_TYPE_WATCH = "watch";
    /**
     * UI mode car type.
     */
    public static final String UI_MODE_TYPE_CAR = "car";
    /**
     * UI mode tv type.
     */
    public static final String UI_MODE_TYPE_TELEVISION = "tv";
    /**
     * UI mode glasses type.
     */
    public static final String UI_MODE_TYPE_GLASSES = "glasses";
    /**
     * UI mode sound(音箱) type.
     */
    public static final String UI_MODE_TYPE_SOUND = "sound";

    /**
     * the ui mode is unknown.
     */
    public static final String UI_MODE_TYPE_UNKNOWN = "unknown";

    /**
     * the ui normal mode.
     */
    public static final String UI_MODE_TYPE_NORMAL = "normal";

    /**
     * Log tag for failures of the reflective property lookups.
     */
    private static final String TAG = "UIModeUtils";
    /**
     * Loaded by name through reflection because SystemProperties is not part of the public SDK.
     */
    private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";

    /**
     * Cached result of uiMode(). It is filled on the first successful detection and then kept for
     * the life of the process.
     */
    private static String sUiModeType;

    private UIModeUtils() {
    }

    /**
     * Calls a static method of SystemProperties by reflection. Any exception, including a missing
     * class or method or refused access, is logged and defValue is returned instead. A successful
     * call returns its result as is, even if that result is null.
     */
    private static Object callMethod(String methodName, Class<?>[] cls, Object defValue, Object... value) {
        Class<?> clazz;
        Object result;
        try {
            clazz = Class.forName(SYSTEM_PROPERTIES);
            result = callStaticObjectMethod(clazz, methodName, cls, value);
        } catch (Exception e) {
            Log.e(TAG, "callMethod exception: " + e.getMessage());
            result = defValue;
        }
        return result;
    }

    /**
     * A null cls looks up the no-argument overload and ignores value. Otherwise cls must match the
     * parameter types of the target method, and value must match cls in count and order.
     */
    private static Object callStaticObjectMethod(Class<?> clazz, String methodName, Class<?>[] cls, Object... value)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        if (cls == null) {
            Method method = clazz.getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(null);
        } else {
            Method method = clazz.getDeclaredMethod(methodName, cls);
            method.setAccessible(true);
            return method.invoke(null, value);
        }
    }

    /**
     * Reads the system property key through SystemProperties.get(String). defaultValue is returned
     * only when the reflective call fails. The method is synchronized on the class, so property
     * reads never run concurrently.
     */
    private static synchronized String getSystemProperty(String key, String defaultValue) {
        return (String) callMethod("get", new Class<?>[]{String.class}, defaultValue, key);
    }

    /**
     * Returns true if the current device is of the specified UI mode type.
     *
     * @param ctx  context.
     * @param type UI mode type.
     * @return true if the device is of the specified UI mode type, false otherwise.
     */
    public static boolean is(@NonNull Context ctx, @NonNull String type) {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(type);
        // This is a case-sensitive match against the cached mode. If uiMode() returns null, every
        // type compares false.
        return type.equals(uiMode(ctx));
    }

    /**
     * Returns true if the current device is in car mode.
     *
     * @param ctx context.
     * @return true if the device is of UI car type.
     */
    public static boolean isCar(@NonNull Context ctx) {
        return is(ctx, UI_MODE_TYPE_CAR);
    }

    /**
     * Returns true if the current device is in desk mode.
     *
     * @param ctx context.
     * @return true if the device is of UI desk type.
     */
    public static boolean isDesk(@NonNull Context ctx) {
        return is(ctx, UI_MODE_TYPE_DESK);
    }

    /**
     * Returns true if the current device is in glasses mode.
     *
     * @param ctx context.
     * @return true if the device is of UI glasses type.
     */
    public static boolean isGlasses(@NonNull Context ctx) {
        return is(ctx, UI_MODE_TYPE_GLASSES);
    }

    /**
     * Checks the platform automotive feature flag. This is independent of UiModeManager's car
     * mode.
     */
    private static boolean isMiAutomotive(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
    }

    private static boolean isMiGlasses(@NonNull Context context) {
        // This is a substring match, so any characteristics list that contains "glasses"
        // qualifies.
        String characteristics = getSystemProperty("ro.build.characteristics", "");
        return characteristics != null && characteristics.contains(UI_MODE_TYPE_GLASSES);
    }

    private static boolean isMiPhone() {
        String value = getSystemProperty("ro.miui.ui.version.code", "");
        // A device counts as a phone when the version code property is non-empty and the
        // characteristics do not mark it as a tablet. A tablet that has the code therefore falls
        // through to the tablet check.
        return !TextUtils.isEmpty(value) && !isTablet();
    }

    /**
     * This private overload reads the property directly. The public isTablet(Context) instead
     * compares the cached uiMode().
     */
    private static boolean isTablet() {
        String characteristics = getSystemProperty("ro.build.characteristics", "");
        return characteristics != null && characteristics.contains(UI_MODE_TYPE_TABLET);
    }

    /**
     * Returns true if the current device is in phone mode.
     *
     * @param ctx context.
     * @return true if the device is of UI phone type.
     */
    public static boolean isPhone(@NonNull Context ctx) {
        return is(ctx, UI_MODE_TYPE_PHONE);
    }

    /**
     * Returns true if the current device is of UI tablet type.
     *
     * @param ctx context.
     * @return true if the device is of UI tablet type.
     */
    public static boolean isTablet(@NonNull Context ctx) {
        return is(ctx, UI_MODE_TYPE_TABLET);
    }

    /**
     * Returns true if the current device is of UI sound type.
     *
     * @param ctx context.
     * @return true if the device is of UI sound type.
     */
    public static boolean isSound(@NonNull Context ctx) {
        return is(ctx, UI_MODE_TYPE_SOUND);
    }

    /**
     * Returns true if the current device is of UI tv type.
     *
     * @param ctx context.
     * @return true if the device is of UI tv type.
     */
    public static boolean isTV(@NonNull Context ctx) {
        return is(ctx, UI_MODE_TYPE_TELEVISION);
    }

    /**
     * Returns true if the current device is of UI watch type.
     *
     * @param ctx context.
     * @return true if the device is of UI watch type.
     */
    public static boolean isWatch(@NonNull Context ctx) {
        return is(ctx, UI_MODE_TYPE_WATCH);
    }

    /**
     * Returns the device UI mode.
     *
     * @param ctx context.
     * @return UI mode type.
     */
    public static String uiMode(@NonNull Context ctx) {
        // The Context is used only until a result is cached. Later calls ignore it, and mode
        // changes after that point, such as docking, are not seen.
        Objects.requireNonNull(ctx);
        // 加速重复读取，缓存UI mode结果
        if (!TextUtils.isEmpty(sUiModeType)) {
            return sUiModeType;
        }
        UiModeManager modeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        if (modeManager == null) {
            // UNKNOWN is cached too, so a missing service is never queried again.
            return sUiModeType = UI_MODE_TYPE_UNKNOWN;
        }
        switch (modeManager.getCurrentModeType()) {
            case Configuration.UI_MODE_TYPE_DESK:
                return sUiModeType = UI_MODE_TYPE_DESK;
            case Configuration.UI_MODE_TYPE_TELEVISION:
                return sUiModeType = UI_MODE_TYPE_TELEVISION;
            case Configuration.UI_MODE_TYPE_WATCH:
                return sUiModeType = UI_MODE_TYPE_WATCH;
            // NORMAL, CAR and every other mode reported by UiModeManager land here. Car is
            // therefore reported only through the automotive feature flag. The probe order decides
            // ties: a device that is both a phone and automotive reports phone.
            default:
                if (isMiPhone()) {
                    return sUiModeType = UI_MODE_TYPE_PHONE;
                }
                if (isTablet()) {
                    return sUiModeType = UI_MODE_TYPE_TABLET;
                }
                if (isMiAutomotive(ctx)) {
                    return sUiModeType = UI_MODE_TYPE_CAR;
                }
                if (isMiGlasses(ctx)) {
                    return sUiModeType = UI_MODE_TYPE_GLASSES;
                }
        }
        // This is reached only when no probe matched. Nothing is cached, so the result is normally
        // null and the next call probes again.
        return sUiModeType;
    }

}
