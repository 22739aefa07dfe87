// Stand-in for androidx.vectordrawable.graphics.drawable.VectorDrawableCompat (library not served here): wraps the platform's vector drawable.
package androidx.vectordrawable.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/** A vector drawable loaded from resources; the platform inflates it, this class wraps the result. */
public class VectorDrawableCompat extends DrawableWrapper {
    private VectorDrawableCompat(Drawable drawable) {
        super(drawable);
    }

    /** The drawable for the resource id, for the theme; null if the resource yields none. */
    public static VectorDrawableCompat create(Resources res, int resId, Resources.Theme theme) {
        Drawable drawable = res.getDrawable(resId, theme);
        return drawable == null ? null : new VectorDrawableCompat(drawable);
    }
}
