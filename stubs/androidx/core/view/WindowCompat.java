// Stand-in for androidx.core.view.WindowCompat (library not served here): only the members the app calls.
package androidx.core.view;

import android.view.View;
import android.view.Window;

/** Static helpers over android.view.Window. */
public class WindowCompat {
    private WindowCompat() {
    }

    /** The controller of the window's system bars. */
    public static WindowInsetsControllerCompat getInsetsController(Window window, View view) {
        return new WindowInsetsControllerCompat(window, view);
    }
}
