package material;

import android.view.View;

import app.blur.BlurSupport;

import miuix.theme.token.MaterialToken;

/**
 * Border handling of views that carry a material.
 */
public final class ViewShadowHelper {
    private ViewShadowHelper() {
    }

    /**
     * Applies the view's material again without its border (border strength metric3 set to 0).
     * Does nothing for a view without a material.
     */
    public static void clearBorder(View view) {
        MaterialToken current = BlurSupport.getMaterial(view);
        if (current == null) {
            return;
        }
        MaterialToken copy = MaterialTokenResolver.resolve(current);
        copy.metric3 = 0;
        BlurSupport.setMaterial(view, copy);
    }
}
