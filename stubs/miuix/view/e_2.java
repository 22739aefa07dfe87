// Stand-in for miuix.view.e_2 (vendor UI library, not served here): the library's window helper under its obfuscated name.
package miuix.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;

public class e_2 {

    private e_2() {
    }

    /**
     * With {@code extend} the activity's content is laid out behind transparent system bars;
     * without it the window fits inside the bars again.
     */
    public static void a(Activity activity, boolean extend) {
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
