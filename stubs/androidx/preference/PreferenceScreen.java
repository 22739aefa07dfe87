// Stand-in for androidx.preference.PreferenceScreen (library not served here): the root of an inflated preference hierarchy.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

/** Root of a preference hierarchy; it has no row of its own. */
public final class PreferenceScreen extends PreferenceGroup {
    PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.preferenceScreenStyle);
    }

    @Override
    boolean isOnSameScreenAsChildren() {
        return false;
    }
}
