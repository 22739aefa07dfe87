package material;

import android.os.Build;
import android.view.View;

/**
 * Coloured view shadows through the platform's outline shadows, which take a colour from
 * Android 9 on. The platform casts shadows from a fixed light, so the offset cannot be chosen
 * freely: the view is lifted by the blur radius plus the vertical offset, which gives a shadow of
 * about that spread below the view.
 */
public final class ShadowSupport {
    public static final boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    private ShadowSupport() {
    }

    public static void apply(View view, int color, float dx, float dy, float radius) {
        if (!supported) {
            return;
        }
        view.setOutlineAmbientShadowColor(color);
        view.setOutlineSpotShadowColor(color);
        view.setElevation(Math.max(0f, radius + dy));
    }
}
