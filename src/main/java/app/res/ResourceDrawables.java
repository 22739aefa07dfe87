package app.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables by resource id, themed by the given context.
 */
public final class ResourceDrawables {

    private ResourceDrawables() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
