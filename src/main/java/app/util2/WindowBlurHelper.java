/*
 * Turns a View's pass-window-blur mode on or off through a reflected View method, only when blur
 * is enabled for the view's context, caching the looked-up Method in a shared static field.
 */
package app.util2;

import android.view.View;

import java.lang.reflect.Method;

import app.blur.BlurHelper;
import app.blur.BlurSupport;

public abstract class WindowBlurHelper extends BlurHelper {
    public static Method passWindowBlurMethod;

    public static boolean setPassWindowBlur(View view, boolean enabled) {
        if (BlurSupport.isBlurEnabled(view.getContext())) {
            try {
                if (passWindowBlurMethod == null) {
                    passWindowBlurMethod = View.class.getMethod("setPassWindowBlurEnabled", Boolean.TYPE);
                }
                // Boolean.TRUE.equals gives false for a null or non-Boolean result.
                return Boolean.TRUE.equals(passWindowBlurMethod.invoke(view, enabled));
            } catch (Exception e) {
                // Any failure clears the cached Method so the next call looks it up again.
                passWindowBlurMethod = null;
                return false;
            }
        }
        return false;
    }
}
