// Stand-in for androidx.preference.TwoStatePreference (library not served here): only the members the app calls.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/** A preference with a checked state that a click toggles (if the change listener agrees) and that persists as a boolean. */
public abstract class TwoStatePreference extends Preference {
    boolean mChecked;
    private boolean mCheckedSet;

    public TwoStatePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TwoStatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TwoStatePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoStatePreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onClick() {
        super.onClick();
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    public void setChecked(boolean checked) {
        boolean changed = mChecked != checked;
        if (changed || !mCheckedSet) {
            mChecked = checked;
            mCheckedSet = true;
            persistBoolean(checked);
            if (changed) {
                notifyChanged();
            }
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public boolean isDialogChecked() {
        return isChecked();
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        boolean fallback = defaultValue instanceof Boolean ? (Boolean) defaultValue : false;
        setChecked(getPersistedBoolean(fallback));
    }

    /** Puts the checked state on the row's checkable widget (android:id/checkbox or android:id/switch_widget). */
    void syncCheckableView(PreferenceViewHolder holder) {
        View v = holder.findViewById(android.R.id.checkbox);
        if (v == null) {
            v = holder.findViewById(android.R.id.switch_widget);
        }
        if (v instanceof Checkable) {
            ((Checkable) v).setChecked(mChecked);
        }
    }
}
