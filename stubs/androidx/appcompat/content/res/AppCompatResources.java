// Stand-in for androidx.appcompat.content.res.AppCompatResources (library not served here): only the member the app calls.
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** AppCompatResources: getDrawable. */
public final class AppCompatResources {
    private AppCompatResources() {
    }

    /** getDrawable: the drawable for resId in the context's theme. */
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
