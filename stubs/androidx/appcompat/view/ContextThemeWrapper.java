// Stand-in for androidx.appcompat.view.ContextThemeWrapper (library not served here): the platform ContextThemeWrapper.
package androidx.appcompat.view;

import android.content.Context;

/** A context with its own theme on top of a base context. */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
