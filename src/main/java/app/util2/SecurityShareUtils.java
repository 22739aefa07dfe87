/*
 * Calls the static cleanImageInfo(Context, List, boolean) of a helper class found by name at run
 * time, passing the application instance and false. The Method is looked up once and cached, and
 * the method is synchronized so that lookup and caching run on one thread at a time. If the class
 * or method is missing, or the call throws, the error is logged and the input list is returned
 * unchanged.
 */
package app.util2;

import android.content.Context;

import com.miui.mishare.MiShareApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public abstract class SecurityShareUtils {
    private static Method cleanImageInfoMethod;

    public static synchronized List cleanImageInfo(List list) {
        try {
            if (cleanImageInfoMethod == null) {
                Class<?> clazz = Class.forName("com.miui.securityshare.SecurityShareHelper");
                Method declaredMethod =
                        clazz.getMethod(
                                "cleanImageInfo", Context.class, List.class, boolean.class);
                cleanImageInfoMethod = declaredMethod;
                declaredMethod.setAccessible(true);
            }
            return (List)
                    cleanImageInfoMethod.invoke(
                            null,
                            MiShareApplication.getInstance(),
                            list,
                            Boolean.FALSE);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            MiShareLogger.errorWithThrowable("SecurityShareHelper", "cleanImageInfo", e);
            return list;
        }
    }
}
