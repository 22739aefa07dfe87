// Stand-in for miuix.preference.DropDownPreference (vendor UI library, not served here): a row that picks one of its entries from a drop-down list.
package miuix.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import java.lang.ref.WeakReference;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * Shows the entry of its value at the row's end. A tap opens a list of the entries under the
 * row; a pick asks the change listener, then takes the entry's value and keeps it under the
 * preference key (in the app's default shared preferences).
 */
public class DropDownPreference extends Preference {
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.entryValues};

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private String mValue;
    private WeakReference<View> mAnchor = new WeakReference<>(null);

    public DropDownPreference(Context context) {
        this(context, null);
    }

    public DropDownPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropDownPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DropDownPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
        try {
            mEntries = a.getTextArray(0);
            mEntryValues = a.getTextArray(1);
        } finally {
            a.recycle();
        }
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
        notifyChanged();
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
        notifyChanged();
    }

    public void setValue(String value) {
        boolean changed = !TextUtils.equals(mValue, value);
        mValue = value;
        persist(value);
        if (changed) {
            notifyChanged();
        }
    }

    /** The entry shown for the current value, or null when the value is not among the entry values. */
    public CharSequence getEntry() {
        int index = indexOf(mValue);
        return index >= 0 && mEntries != null && index < mEntries.length ? mEntries[index] : null;
    }

    private int indexOf(String value) {
        if (value == null || mEntryValues == null) {
            return -1;
        }
        for (int i = 0; i < mEntryValues.length; i++) {
            if (value.contentEquals(mEntryValues[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * This stub opens the <package>_preferences file itself, so it ignores a file name set with
     * PreferenceManager.setSharedPreferencesName and any PreferenceDataStore. androidx Preference
     * instead stores through getPreferenceDataStore(), or through the PreferenceManager's
     * getSharedPreferences().
     */
    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private void persist(String value) {
        if (getKey() != null && isPersistent()) {
            preferences().edit().putString(getKey(), value).apply();
        }
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The start value is read from that same fixed file, so a value kept in a
        // PreferenceDataStore or in a renamed preferences file is never seen here.
        String fallback = defaultValue == null ? mValue : defaultValue.toString();
        String key = getKey();
        setValue(key != null && isPersistent() ? preferences().getString(key, fallback) : fallback);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mAnchor = new WeakReference<>(holder.itemView);
        TextPreference.bindEndText(holder, getEntry());
    }

    @Override
    protected void onClick() {
        super.onClick();
        View anchor = mAnchor.get();
        if (anchor == null || mEntries == null || mEntries.length == 0 || anchor.getWindowToken() == null) {
            return;
        }
        final ListPopupWindow popup = new ListPopupWindow(anchor.getContext());
        popup.setAnchorView(anchor);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(anchor.getContext(), android.R.layout.simple_list_item_single_choice, mEntries));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                pick(position);
            }
        });
        popup.show();
        int current = indexOf(mValue);
        if (current >= 0 && popup.getListView() != null) {
            popup.getListView().setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
            popup.getListView().setItemChecked(current, true);
        }
    }

    private void pick(int position) {
        if (mEntryValues == null || position < 0 || position >= mEntryValues.length) {
            return;
        }
        String value = mEntryValues[position].toString();
        if (callChangeListener(value)) {
            setValue(value);
        }
    }
}
