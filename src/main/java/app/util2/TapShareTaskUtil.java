/*
 * Treats a task as tap share only when count is 255 and DeviceUtil.isPcManagerDevice accepts its
 * device.
 */
package app.util2;

import com.miui.mishare.MiShareTask;

public abstract class TapShareTaskUtil {
    public static boolean isTapShareTask(MiShareTask task) {
        return task.count == 255 && DeviceUtil.isPcManagerDevice(task.device);
    }
}
