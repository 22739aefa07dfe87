package app.blur;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.TextView;

import com.android.internal.graphics.drawable.BackgroundBlurDrawable;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Background blur behind single views and the readable-text treatment for text drawn over a
 * blurred background. A view's blur replaces its background with the window's background-blur
 * drawable; a radius of 0 gives the original background back.
 */
public abstract class BlurHelper {
    private static final Map<View, Drawable> originalBackgrounds = new WeakHashMap<>();
    private static final Map<View, BackgroundBlurDrawable> blurDrawables = new WeakHashMap<>();

    /**
     * The view must be attached: the blur drawable comes from its window. Returns false when it is
     * not attached.
     */
    public static synchronized boolean setBackgroundBlur(View view, int radius) {
        BackgroundBlurDrawable drawable = blurDrawables.get(view);
        if (radius <= 0) {
            if (drawable != null) {
                blurDrawables.remove(view);
                view.setBackground(originalBackgrounds.remove(view));
            }
            return true;
        }
        if (drawable == null) {
            ViewRootImpl root = view.getViewRootImpl();
            if (root == null) {
                return false;
            }
            drawable = root.createBackgroundBlurDrawable();
            originalBackgrounds.put(view, view.getBackground());
            blurDrawables.put(view, drawable);
            view.setBackground(drawable);
        }
        drawable.setBlurRadius(radius);
        view.invalidate();
        return true;
    }

    /**
     * Keeps text readable over a blurred background. The colors are the layers laid under the
     * glyphs and the modes say how each layer blends; plain Android has no per-layer blending for
     * text, so the first color is drawn as a soft 2 dp shadow and the modes are not used. Turning
     * it off removes the shadow.
     */
    public static void apply(TextView textView, boolean enabled, int[] colors, int[] blendModes) {
        if (!enabled || colors == null || colors.length == 0) {
            textView.setShadowLayer(0f, 0f, 0f, 0);
            return;
        }
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f,
                textView.getResources().getDisplayMetrics());
        textView.setShadowLayer(radius, 0f, 0f, colors[0]);
    }
}
