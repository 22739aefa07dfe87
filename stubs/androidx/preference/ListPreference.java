// Stand-in for androidx.preference.ListPreference (library not served here): the app uses it as a type only.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

/** A dialog preference that picks from a list of entries. */
public abstract class ListPreference extends DialogPreference {
    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
