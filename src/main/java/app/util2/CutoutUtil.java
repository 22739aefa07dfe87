/*
 * Sets a cutout mode on layout params; it applies once the caller passes the params to a window.
 */
package app.util2;

import android.view.WindowManager;

public abstract class CutoutUtil {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
