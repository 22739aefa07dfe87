// Stand-in for androidx.preference.PreferenceGroup (library not served here): only the members the app calls.
package androidx.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/** A preference that holds other preferences, in the order they were added. */
public abstract class PreferenceGroup extends Preference {
    private final List<Preference> mPreferences = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    int getPreferenceCount() {
        return mPreferences.size();
    }

    Preference getPreference(int index) {
        return mPreferences.get(index);
    }

    /** Adds it at the end (moving it from another group); true once it is a child. */
    public boolean addPreference(Preference preference) {
        if (mPreferences.contains(preference)) {
            return true;
        }
        if (preference.getParent() != null) {
            preference.getParent().removePreference(preference);
        }
        mPreferences.add(preference);
        preference.assignParent(this);
        preference.dispatchSetInitialValue();
        if (isAttached()) {
            preference.onAttached();
        }
        notifyHierarchyChanged();
        return true;
    }

    /** True if it was a child. */
    public boolean removePreference(Preference preference) {
        boolean removed = mPreferences.remove(preference);
        if (removed) {
            if (preference.getParent() == this) {
                preference.assignParent(null);
            }
            if (preference.isAttached()) {
                preference.onDetached();
            }
            notifyHierarchyChanged();
        }
        return removed;
    }

    /** The preference with this key in this group or below it, or null. */
    Preference findPreference(CharSequence key) {
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        if (TextUtils.equals(getKey(), key)) {
            return this;
        }
        for (Preference p : mPreferences) {
            if (TextUtils.equals(p.getKey(), key)) {
                return p;
            }
            if (p instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) p).findPreference(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the group itself gets a row (a category does; the root screen does not). */
    boolean isOnSameScreenAsChildren() {
        return true;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        for (Preference p : new ArrayList<>(mPreferences)) {
            p.onAttached();
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        for (Preference p : new ArrayList<>(mPreferences)) {
            p.onDetached();
        }
    }
}
