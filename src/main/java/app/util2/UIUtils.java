/*
 * Display and view helpers. enableMiHdr calls a hidden SurfaceControl method by reflection to set
 * or clear one flag bit. blurBackground and radiusProperty create miuix animation ViewProperty
 * objects that apply animated values to a view's background blur or to a CardMaterialLayout's
 * corner radius. runWhenLaidOut runs a task at once if the view already has a width, or else after
 * its next layout change.
 */
package app.util2;

import android.os.Build;
import android.os.SystemClock;
import android.view.SurfaceControl;
import android.view.View;

import com.miui.mishare.view.widget.CardMaterialLayout;

import java.lang.reflect.Method;

import miuix.animation.property.ViewProperty;

public abstract class UIUtils {
    public static void enableMiHdr(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // flags is either the mask or 0, and the same mask goes as the second argument, so the
            // call switches only that bit on or off.
            int flags = enable ? 67108864 : 0;
            MiShareLogger.debug("UIUtils", "setMiHdr: " + flags);
            try {
                // Looked up by name and two int parameters; on a device without the method,
                // NoSuchMethodException is caught and logged below.
                Method declaredMethod = SurfaceControl.class.getDeclaredMethod(
                        "setMiHdrInfoFlags", new Class[] {Integer.TYPE, Integer.TYPE});
                declaredMethod.setAccessible(true);
                MiShareLogger.info(
                        "UIUtils",
                        "enableMiHdr| setMiHdrInfoFlags return=" + declaredMethod.invoke(null, new Object[] {Integer.valueOf(flags), 67108864}));
            } catch (Throwable t) {
                MiShareLogger.errorWithThrowable("UIUtils", "enableMiHdr error", t);
            }
        }
    }

    public static ViewProperty blurBackground(final int initialRadius, final int targetRadius) {
        return new ViewProperty("background_blur") {
            // Holds the last blur radius actually applied, which getValue reports back to the
            // animation.
            private int radius = initialRadius;
            private long lastTime = 0;
            private final int target = targetRadius;

            @Override
            public float getValue(View view) {
                return this.radius;
            }

            @Override
            public void setValue(View view, float value) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Throttle updates to about one per frame, but always apply the target value.
                if (elapsedRealtime - this.lastTime < 16 && value != this.target) {
                    return;
                }
                this.lastTime = elapsedRealtime;
                // Radius is updated only when a value is applied; for example, with a target of
                // 30, values arriving 5 and 10 ms after the last one are skipped, while 30 is
                // applied even 1 ms later.
                app.blur.BlurHelper.setBackgroundBlur(view, this.radius = (int) value);
            }
        };
    }

    public static ViewProperty radiusProperty(final float initialRadius) {
        return new ViewProperty("radius") {
            // getValue always reports this starting radius, because setValue passes values on
            // without storing them.
            private final float radius = initialRadius;

            @Override
            public float getValue(View view) {
                return this.radius;
            }

            @Override
            public void setValue(View view, float value) {
                // Views of any other type ignore the animated value.
                if (view instanceof CardMaterialLayout) {
                    ((CardMaterialLayout) view)
                            .setRadius(value);
                }
            }
        };
    }

    /**
     * A one-shot listener that registers itself in the constructor and removes itself after its
     * runnable runs.
     */
    private static class LayoutChangeListener implements View.OnLayoutChangeListener {
        private final View view;
        private Runnable pending;

        public LayoutChangeListener(View view, Runnable runnable) {
            this.view = view;
            this.pending = runnable;
            view.addOnLayoutChangeListener(this);
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Runnable runnable = this.pending;
            if (runnable != null) {
                // Clearing before running means a layout triggered by the runnable itself does not
                // run it again.
                this.pending = null;
                runnable.run();
                this.view.removeOnLayoutChangeListener(this);
            }
        }
    }

    public static void runWhenLaidOut(View view, Runnable runnable) {
        // A width above zero is taken as laid out; a view still at zero width waits for its next
        // layout change, and height is not checked.
        if (view.getWidth() > 0) {
            runnable.run();
            return;
        }
        new LayoutChangeListener(view, runnable);
    }
}
