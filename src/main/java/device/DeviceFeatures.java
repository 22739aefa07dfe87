package device;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Performance class of this device, worked out once in init from the memory size: lite (the
 * platform's low-RAM flag), low end (up to 4 GB), middle end (up to 8 GB) and high end. The
 * primary models are the high-end ones and the secondary models the middle-end ones. Before init
 * runs, every check answers false.
 */
public final class DeviceFeatures {
    private static final long GB = 1024L * 1024 * 1024;
    private static final long LOW_END_MAX_MEMORY = 4 * GB;
    private static final long MIDDLE_END_MAX_MEMORY = 8 * GB;

    private static final int LEVEL_UNKNOWN = 0;
    private static final int LEVEL_LITE = 1;
    private static final int LEVEL_LOW = 2;
    private static final int LEVEL_MIDDLE = 3;
    private static final int LEVEL_HIGH = 4;

    private static volatile int level = LEVEL_UNKNOWN;

    private DeviceFeatures() {
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }
        if (activityManager.isLowRamDevice()) {
            level = LEVEL_LITE;
            return;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // The reported total is a little below the nominal size, so 4 GB devices still count as
        // low end: compare against the size rounded up to whole gigabytes.
        long roundedTotal = ((memoryInfo.totalMem + GB - 1) / GB) * GB;
        if (roundedTotal <= LOW_END_MAX_MEMORY) {
            level = LEVEL_LOW;
        } else if (roundedTotal <= MIDDLE_END_MAX_MEMORY) {
            level = LEVEL_MIDDLE;
        } else {
            level = LEVEL_HIGH;
        }
    }

    public static boolean isLiteDevice() {
        return level == LEVEL_LITE;
    }

    public static boolean isLowEndDevice() {
        return level == LEVEL_LOW;
    }

    public static boolean isMiddleEndDevice() {
        return level == LEVEL_MIDDLE;
    }

    public static boolean isPrimaryModel() {
        return level == LEVEL_HIGH;
    }

    public static boolean isSecondaryModel() {
        return level == LEVEL_MIDDLE;
    }
}
