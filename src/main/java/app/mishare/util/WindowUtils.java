/*
 * Reports whether the current windowing mode is split-screen, multi-window or freeform. It reads
 * the mode by reflection from Configuration's windowConfiguration field and
 * WindowConfiguration.getWindowingMode. The two private checks repeat the same lookup and differ
 * only in which modes count. Any listed reflection failure is printed and read as false.
 */
package app.mishare.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class WindowUtils {
    public static final int WINDOWING_MODE_SPLIT_SCREEN_PRIMARY = 3;
    public static final int WINDOWING_MODE_SPLIT_SCREEN_SECONDARY = 4;
    public static final int WINDOWING_MODE_FREEFORM = 5;
    private static final int WINDOWING_MODE_MULTI_WINDOW = 6;

    /**
     * True for modes 3, 4 or 6 from the first check, or 5 from the second; the reflection runs
     * once for each check.
     */
    public static boolean isInMultiWindowOrSmall(Context context) {
        return isMultiWindow(context) || isSmallWindow(context);
    }

    private static boolean isMultiWindow(Context context) {
        boolean isMulti = false;
        try {
            Class<?> configClass = Class.forName("android.content.res.Configuration");
            Configuration configuration = context.getResources().getConfiguration();
            Field field = configClass.getField("windowConfiguration");
            field.setAccessible(true);
            Object windowConfiguration = field.get(configuration);
            Class<?> windowConfigClass = Class.forName("android.app.WindowConfiguration");
            Method method = windowConfigClass.getDeclaredMethod("getWindowingMode");
            // invoke returns a boxed value that this cast unboxes, and exceptions outside the
            // catch list, such as one from the cast, propagate to the caller.
            int windowMode = (int) method.invoke(windowConfiguration);
            isMulti = (windowMode == WINDOWING_MODE_MULTI_WINDOW || windowMode == WINDOWING_MODE_SPLIT_SCREEN_PRIMARY || windowMode == WINDOWING_MODE_SPLIT_SCREEN_SECONDARY);
            Log.i("WindowUtil", "is multi window: " + isMulti);
        } catch (NoSuchMethodException | InvocationTargetException | NoSuchFieldException |
                 IllegalAccessException | ClassNotFoundException e) {
            // A failure leaves isMulti false, so the caller gets the same answer as for a
            // full-screen window.
            e.printStackTrace();
        }
        return isMulti;
    }

    private static boolean isSmallWindow(Context context) {
        boolean isSmall = false;
        try {
            Class<?> configClass = Class.forName("android.content.res.Configuration");
            Configuration configuration = context.getResources().getConfiguration();
            Field declaredField = configClass.getField("windowConfiguration");
            declaredField.setAccessible(true);
            Object windowConfiguration = declaredField.get(configuration);
            Class<?> windowConfigClass = Class.forName("android.app.WindowConfiguration");
            Method getWindowingModeMethod = windowConfigClass.getDeclaredMethod("getWindowingMode");
            // Only freeform mode counts as a small window.
            isSmall = ((int) getWindowingModeMethod.invoke(windowConfiguration)) == WINDOWING_MODE_FREEFORM;
            Log.i("WindowUtil", "is small window: " + isSmall);
        } catch (NoSuchMethodException | InvocationTargetException | NoSuchFieldException |
                 IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return isSmall;
    }
}
