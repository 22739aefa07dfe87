// Stand-in for e.a_2 (library not served here): the obfuscated name of androidx AppCompatResources; only the member the app calls.
package e;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** AppCompatResources under its minified name: b getDrawable. */
public final class a_2 {
    private a_2() {
    }

    /** getDrawable: the drawable for resId in the context's theme. */
    public static Drawable b(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
