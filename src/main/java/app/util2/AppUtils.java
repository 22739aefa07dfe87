package app.util2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.miui.mishare.MiShareApplication;

import java.util.List;

public abstract class AppUtils {
    public static ComponentName getTopActivity(Context context) {
        List runningTasks = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
        if (runningTasks != null && !runningTasks.isEmpty()) {
            ActivityManager.RunningTaskInfo rt = (ActivityManager.RunningTaskInfo) runningTasks.get(0);
            if (rt.topActivity != null && !"com.android.intentresolver".equals(rt.topActivity.getPackageName())) {
                return rt.topActivity;
            }
            if (rt.baseActivity != null) {
                return rt.baseActivity;
            }
        }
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
            for (ActivityManager.RunningAppProcessInfo next : runningAppProcesses) {
                if (next.importance == 100 && next.processName != null && next.processName.contains(packageName)) {
                    MiShareLogger.info("AppUtils", "pkg:" + packageName + " is foreground");
                    return true;
                    }
                }
            return false;
        } catch (Throwable th) {
            MiShareLogger.errorWithThrowable("AppUtils", "isAppOnForeground meet error", th);
            return false;
        }
    }

    public static boolean isTopActivityIn(Context context, List list) {
        try {
            ActivityManager.RunningTaskInfo topTaskInfo = getTopTaskInfo(context);
            if (topTaskInfo == null) {
                return false;
            }
            if (list.contains(topTaskInfo.topActivity.getPackageName())) {
                return true;
            }
        } catch (Throwable th) {
        }
        return false;
    }

    public static boolean containsPackage(String str, List list) {
        if (str != null) {
            try {
                if (list.contains(str)) {
                    return true;
                }
            } catch (Throwable th) {
            }
        }
        return false;
    }

    public static boolean isTopActivity(Context context, Class cls) {
        try {
            ActivityManager.RunningTaskInfo topTaskInfo = getTopTaskInfo(context);
            if (topTaskInfo != null) {
                ComponentName componentName = topTaskInfo.topActivity;
                if (componentName != null) {
                    String className = componentName.getClassName();
                    String packageName = componentName.getPackageName();
                    MiShareLogger.debug("AppUtils", "top resume info: " + packageName + " / " + className);
                    return className.equals(cls.getName()) && packageName.equals(context.getPackageName());
                }
            }
        } catch (Throwable th) {
        }
        return false;
    }
}
