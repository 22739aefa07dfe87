package app.util2;

import com.miui.mishare.Mission;

public abstract class MissionUtil {
    public static String stampAutoTestName(Mission mission, String str) {
        if (mission.taskId.startsWith("auto_test_")) {
            int iLastIndexOf = str.lastIndexOf(".");
            if (iLastIndexOf >= 0) {
                String strSubstring = str.substring(iLastIndexOf);
                str = System.currentTimeMillis() + strSubstring;
            }
        }
        return str;
    }
}
