// Stand-in for androidx.core.view.WindowInsetsControllerCompat (library not served here): only the members the app calls.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/** Controls a window's system bars: a setAppearanceLightNavigationBars, b setAppearanceLightStatusBars. */
public class WindowInsetsControllerCompat {
    private final Window mWindow;
    private final View mView;

    WindowInsetsControllerCompat(Window window, View view) {
        mWindow = window;
        mView = view;
    }

    private WindowInsetsController controller() {
        WindowInsetsController controller = mWindow.getInsetsController();
        if (controller == null && mView != null) {
            controller = mView.getWindowInsetsController();
        }
        return controller;
    }

    private void setAppearance(boolean light, int mask) {
        WindowInsetsController controller = controller();
        if (controller != null) {
            controller.setSystemBarsAppearance(light ? mask : 0, mask);
        }
    }

    /** Dark navigation bar icons when true. */
    public void setAppearanceLightNavigationBars(boolean isLight) {
        setAppearance(isLight, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /** Dark status bar icons when true. */
    public void setAppearanceLightStatusBars(boolean isLight) {
        setAppearance(isLight, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
