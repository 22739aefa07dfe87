/*
 * Reports the current user id, first by asking a class loaded by name and otherwise from
 * UserHandle.myUserId, which is read once when this class loads.
 */
package app.reflect;

import android.os.UserHandle;

public abstract class UserIdUtils {
    private static String cachedLabel;
    private static String cachedTag;
    private static int userId;

    static {
        try {
            // If this reflective call fails, the error is printed and userId stays at its default
            // of 0.
            Integer id = (Integer) Reflect.invokeStaticMethod(UserHandle.class, "myUserId", null, new Object[0]);
            if (id != null) {
                userId = id.intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cachedTag = null;
        cachedLabel = null;
    }

    public static int getCurrentUserId() {
        try {
            int id = Reflect.ClassInvoker.forClassName("miui.securityspace.CrossUserUtils").invoke("getCurrentUserId", null, new Object[0]).getIntResult();
            return id;
        } catch (Throwable e) {
            e.printStackTrace();
            return getUserId();
        }
    }

    public static int getUserId() {
        return userId;
    }
}
