/*
 * For missions whose taskId starts with "auto_test_", replaces the file name with the current time
 * in milliseconds and keeps the extension, so "photo.jpg" becomes "<millis>.jpg"; names without a
 * dot and all other missions are returned unchanged.
 */
package app.util2;

import com.miui.mishare.Mission;

public abstract class MissionUtil {
    public static String stampAutoTestName(Mission mission, String fileName) {
        if (mission.taskId.startsWith("auto_test_")) {
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex >= 0) {
                String extension = fileName.substring(dotIndex);
                fileName = System.currentTimeMillis() + extension;
            }
        }
        return fileName;
    }
}
