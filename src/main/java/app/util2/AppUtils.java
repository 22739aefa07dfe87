/*
 * Queries ActivityManager for the front running task and the running app processes, to tell which
 * activity or package is in front. getTopActivity and getTopTaskInfo each read one task,
 * isTopActivityIn and isTopActivity build on getTopTaskInfo, and isAppOnForeground scans the
 * process list instead. Most helpers catch Throwable and answer false rather than throw, so
 * callers cannot tell "not in front" from "could not check".
 */
package app.util2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.miui.mishare.MiShareApplication;

import java.util.List;

public abstract class AppUtils {
    public static ComponentName getTopActivity(Context context) {
        // Asks for at most one task, the one currently in front.
        List runningTasks = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
        if (runningTasks != null && !runningTasks.isEmpty()) {
            ActivityManager.RunningTaskInfo taskInfo = (ActivityManager.RunningTaskInfo) runningTasks.get(0);
            // When the top activity belongs to "com.android.intentresolver", the task's base
            // activity is returned instead, so the caller sees the activity the task started from.
            if (taskInfo.topActivity != null && !"com.android.intentresolver".equals(taskInfo.topActivity.getPackageName())) {
                return taskInfo.topActivity;
            }
            if (taskInfo.baseActivity != null) {
                return taskInfo.baseActivity;
            }
        }
        // Null when there are no tasks, or when the top activity is excluded and the task has no
        // base activity.
        return null;
    }

    public static ActivityManager.RunningTaskInfo getTopTaskInfo(Context context) {
        List runningTasks = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
        if (runningTasks == null || runningTasks.isEmpty()) {
            return null;
        }
        return (ActivityManager.RunningTaskInfo) runningTasks.get(0);
    }

    public static boolean isAppInForeground() {
        // Uses the application instance as the context, so it answers for this app's own package.
        return isAppOnForeground(MiShareApplication.getInstance());
    }

    public static boolean isAppOnForeground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            if (runningAppProcesses == null) {
                MiShareLogger.info("AppUtils", "no progress");
                return false;
                }
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                // Only IMPORTANCE_FOREGROUND counts, and the match uses contains, so a process
                // named "<package>:remote" also counts as this app.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName != null && processInfo.processName.contains(packageName)) {
                    MiShareLogger.info("AppUtils", "pkg:" + packageName + " is foreground");
                    return true;
                    }
                }
            return false;
        } catch (Throwable t) {
            MiShareLogger.errorWithThrowable("AppUtils", "isAppOnForeground meet error", t);
            return false;
        }
    }

    public static boolean isTopActivityIn(Context context, List packageNames) {
        try {
            ActivityManager.RunningTaskInfo topTaskInfo = getTopTaskInfo(context);
            if (topTaskInfo == null) {
                return false;
            }
            // A task with a null topActivity throws NullPointerException here, which the catch
            // below turns into false.
            if (packageNames.contains(topTaskInfo.topActivity.getPackageName())) {
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Returns false for a null name, and also when the lookup throws, for example when the list
     * itself is null.
     */
    public static boolean containsPackage(String packageName, List packageNames) {
        if (packageName != null) {
            try {
                if (packageNames.contains(packageName)) {
                    return true;
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }

    public static boolean isTopActivity(Context context, Class activityClass) {
        try {
            ActivityManager.RunningTaskInfo topTaskInfo = getTopTaskInfo(context);
            if (topTaskInfo != null) {
                ComponentName componentName = topTaskInfo.topActivity;
                if (componentName != null) {
                    String className = componentName.getClassName();
                    String packageName = componentName.getPackageName();
                    MiShareLogger.debug("AppUtils", "top resume info: " + packageName + " / " + className);
                    // Both parts must match: an activity with the same class name in another
                    // package does not count.
                    return className.equals(activityClass.getName()) && packageName.equals(context.getPackageName());
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }
}
