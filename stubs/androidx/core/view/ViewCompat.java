// Stand-in for androidx.core.view.ViewCompat (library not served here): only the members the app calls.
package androidx.core.view;

import android.view.View;

/** Static helpers over android.view.View. */
public class ViewCompat {
    /** The bits of a measured size that carry state (View.MEASURED_STATE_MASK); the app also uses it as opaque black. */
    public static final int MEASURED_STATE_MASK = View.MEASURED_STATE_MASK;

    private ViewCompat() {
    }

    /** Installs the delegate on the view (null removes it). */
    public static void setAccessibilityDelegate(View v, AccessibilityDelegateCompat delegate) {
        v.setAccessibilityDelegate(delegate == null ? null : delegate.getBridge());
    }
}
