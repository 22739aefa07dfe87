// Stand-in for androidx.core.content.res.ResourcesCompat (library not served here): only the members the app calls.
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/** Static helpers over android.content.res.Resources. */
public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    /** The drawable for the id, styled for the theme (or the resources' defaults when theme is null). */
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) throws Resources.NotFoundException {
        return res.getDrawable(id, theme);
    }
}
