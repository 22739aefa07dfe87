// Stand-in for the window helper of miuix.view (vendor UI library, not served here): lays an activity's content out behind the system bars or back inside them.
package miuix.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

public class WindowHelper {

    private WindowHelper() {
    }

    /**
     * With {@code extend} the activity's content is laid out behind transparent system bars;
     * without it the window fits inside the bars again.
     */
    public static void setLayoutBehindSystemBars(Activity activity, boolean extend) {
        Window window = activity == null ? null : activity.getWindow();
        if (window == null) {
            return;
        }
        window.setDecorFitsSystemWindows(!extend);
        if (extend) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }
}
