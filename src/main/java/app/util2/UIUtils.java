package app.util2;

import android.os.Build;
import android.os.SystemClock;
import android.view.SurfaceControl;
import android.view.View;

import com.miui.mishare.view.widget.CardMaterialLayout;

import java.lang.reflect.Method;

import miuix.animation.property.ViewProperty;

public abstract class UIUtils {
    public static void enableMiHdr(boolean z) {
        if (Build.VERSION.SDK_INT >= 29) {
            int i = z ? 67108864 : 0;
            MiShareLogger.debug("UIUtils", "setMiHdr: " + i);
            try {
                Method declaredMethod = SurfaceControl.class.getDeclaredMethod(
                        "setMiHdrInfoFlags", new Class[] {Integer.TYPE, Integer.TYPE});
                declaredMethod.setAccessible(true);
                MiShareLogger.info(
                        "UIUtils",
                        "enableMiHdr| setMiHdrInfoFlags return=" + declaredMethod.invoke(null, new Object[] {Integer.valueOf(i), 67108864}));
            } catch (Throwable th) {
                MiShareLogger.errorWithThrowable("UIUtils", "enableMiHdr error", th);
            }
        }
    }

    public static ViewProperty blurBackground(final int i, final int i2) {
        return new ViewProperty("background_blur") {
            private int radius = i;
            private long lastTime = 0;
            private final int target = i2;

            @Override
            public float getValue(View view) {
                return this.radius;
            }

            @Override
            public void setValue(View view, float f) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Throttle updates to about one per frame, but always apply the target value.
                if (elapsedRealtime - this.lastTime < 16 && f != this.target) {
                    return;
                }
                this.lastTime = elapsedRealtime;
                app.blur.BlurHelper.setBackgroundBlur(view, this.radius = (int) f);
            }
        };
    }

    public static ViewProperty radiusProperty(final float f) {
        return new ViewProperty("radius") {
            private final float radius = f;

            @Override
            public float getValue(View view) {
                return this.radius;
            }

            @Override
            public void setValue(View view, float f2) {
                if (view instanceof CardMaterialLayout) {
                    ((CardMaterialLayout) view)
                            .setRadius(f2);
                }
            }
        };
    }

    private static class LayoutChangeListener implements View.OnLayoutChangeListener {
        private final View view;
        private Runnable pending;

        public LayoutChangeListener(View view, Runnable runnable) {
            this.view = view;
            this.pending = runnable;
            view.addOnLayoutChangeListener(this);
        }

        @Override
        public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
            Runnable runnable = this.pending;
            if (runnable != null) {
                this.pending = null;
                runnable.run();
                this.view.removeOnLayoutChangeListener(this);
            }
        }
    }

    public static void runWhenLaidOut(View view, Runnable runnable) {
        if (view.getWidth() > 0) {
            runnable.run();
            return;
        }
        new LayoutChangeListener(view, runnable);
    }
}
