package app.blur;

import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

import miuix.theme.token.MaterialToken;

/**
 * Blur materials on views. A material blurs what lies behind the view (window background blur)
 * and clips the view to its shape: a rounded rectangle whose corner radius is the token's shape
 * radius. It needs the window blur of Android 12 and later, with cross-window blur switched on.
 */
public final class BlurSupport {
    /**
     * Blur radius, in dp, behind a view with a material.
     */
    private static final float MATERIAL_BLUR_RADIUS_DP = 30f;

    private static final Map<View, MaterialToken> materials = new WeakHashMap<>();
    private static final Map<View, ViewOutlineProvider> originalOutlines = new WeakHashMap<>();

    private BlurSupport() {
    }

    public static boolean isBlurEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        return windowManager != null && windowManager.isCrossWindowBlurEnabled();
    }

    /**
     * Whether views can carry a material (and so need no self-drawn shadow background).
     */
    public static boolean isOvalSupported(Context context) {
        return isBlurEnabled(context);
    }

    public static MaterialToken getMaterial(View view) {
        synchronized (materials) {
            return materials.get(view);
        }
    }

    /**
     * Applies the material, or with null takes the view's material away.
     */
    public static void setMaterial(View view, MaterialToken token) {
        synchronized (materials) {
            if (token == null) {
                if (materials.remove(view) != null) {
                    BlurHelper.setBackgroundBlur(view, 0);
                    view.setOutlineProvider(originalOutlines.remove(view));
                    view.setClipToOutline(false);
                }
                return;
            }
            if (!materials.containsKey(view)) {
                originalOutlines.put(view, view.getOutlineProvider());
            }
            materials.put(view, token);
        }
        final float density = view.getResources().getDisplayMetrics().density;
        final float cornerRadius = token.hasShape > 0 ? token.shapeStart * density : 0f;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerRadius);
            }
        });
        view.setClipToOutline(true);
        BlurHelper.setBackgroundBlur(view, Math.round(MATERIAL_BLUR_RADIUS_DP * density));
    }
}
