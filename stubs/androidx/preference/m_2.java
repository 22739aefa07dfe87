// Stand-in for androidx.preference.m_2 (library not served here): the obfuscated name of a list-type DialogPreference; the app uses it as a type only.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

/** A dialog preference that picks from a list of entries. */
public abstract class m_2 extends DialogPreference {
    public m_2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
