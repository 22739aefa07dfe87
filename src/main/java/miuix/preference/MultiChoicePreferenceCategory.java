package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.preference.Preference;

import com.miui.mishare.connectivity.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds one MultiChoicePreference per entry and keeps the set of checked entry values.
 */
public class MultiChoicePreferenceCategory extends androidx.preference.PreferenceCategory {

    private Context context;
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private CharSequence[] summaries;
    private boolean multiSelectable;
    /**
     * This set instance is never replaced: setSelectedValues() refills it in place and
     * getSelectedValues() hands out this same object.
     */
    private Set selectedValues = new HashSet();
    private CheckableItem currentItem = null;


    public MultiChoicePreferenceCategory(Context context, AttributeSet set) {
        this(context, set, R.attr.multiChoicePreferenceCategoryStyle);
    }

    public MultiChoicePreferenceCategory(Context context, AttributeSet set, int i2) {
        this(context, set, i2, 0);
    }

    public MultiChoicePreferenceCategory(Context context, AttributeSet set, int i2, int i3) {
        super(context, set, i2, i3);
        this.context = context;
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, R.styleable.MultiChoicePreferenceCategory, i2, i3);
        // Any of the three arrays may be null. multiSelectable defaults to true.
        this.entries = obtainStyledAttributes.getTextArray(R.styleable.MultiChoicePreferenceCategory_entries);
        this.entryValues = obtainStyledAttributes.getTextArray(R.styleable.MultiChoicePreferenceCategory_entryValues);
        this.summaries = obtainStyledAttributes.getTextArray(R.styleable.MultiChoicePreferenceCategory_summaries);
        this.multiSelectable = obtainStyledAttributes.getBoolean(R.styleable.MultiChoicePreferenceCategory_multiSelectable, true);
        obtainStyledAttributes.recycle();
    }

    /**
     * onChoiceRequested always returns true, so the category never refuses an item's change itself.
     * Items are handled only while getOnPreferenceClickListener() is non-null, and
     * onPreferenceClick() then receives the category rather than the item.
     */
    private ChoiceListener changeListener = new ChoiceListener() {
        @Override
        public boolean onChoiceRequested(Preference preference, Object obj) {
            Preference.OnPreferenceClickListener listener = getOnPreferenceClickListener();
            if (listener != null) {
                handleItemChange(preference, obj);
                listener.onPreferenceClick(MultiChoicePreferenceCategory.this);
            }
            return true;
        }

        @Override
        public void onChoiceChanged(Preference preference) {
            CheckableItem wrapItem = wrapItem(preference);
            // The work is done on a copy because setSelectedValues() clears selectedValues before
            // adding the argument. Passing selectedValues itself would leave it empty. dirty skips
            // the update when the value is already in the wanted state.
            Set set = new HashSet(selectedValues);
            boolean dirty = false;
            if (wrapItem.isChecked()) {
                if (!set.contains(wrapItem.getValue())) {
                    set.add(wrapItem.getValue());
                    dirty = true;
                }
            } else if (set.contains(wrapItem.getValue())) {
                set.remove(wrapItem.getValue());
                dirty = true;
            }
            if (dirty) {
                setSelectedValues(set);
            }
        }
    };

    /**
     * The i-th entry, entry value and (when present) summary go to one child. entryValues, and
     * summaries when non-null, must be at least as long as entries.
     */
    private void addChoices() {
        if (this.entries == null) {
            return;
        }
        int entries = this.entries.length;
        for (int i2 = 0; i2 < entries; i2++) {
            String obj = (String) this.entries[i2];
            String obj2 = (String) this.entryValues[i2];
            MultiChoicePreference multiChoicePreference = new MultiChoicePreference(this.context);
            multiChoicePreference.setTitle(obj);
            multiChoicePreference.setValue(obj2);
            if (this.summaries != null) {
                multiChoicePreference.setSummary((String) this.summaries[i2]);
            }
            addPreference(multiChoicePreference);
        }
    }

    private void initChoices() {
        addChoices();
    }

    /**
     * Any preference other than a MultiChoicePreference throws here.
     */
    private CheckableItem wrapItem(Preference preference) {
        if (preference instanceof MultiChoicePreference)
            return new PreferenceItem((MultiChoicePreference) preference);
        throw new IllegalArgumentException("Only MultiChoicePreference can be added to MultiChoicePreferenceCategory");
    }


    private boolean notifyChange(Object obj, Preference preference) {
        // With no getOnPreferenceChangeListener() handler the change always counts as accepted.
        return preference.getOnPreferenceChangeListener() == null || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, obj);
    }

    private void handleItemChange(Preference preference, Object obj) {
        // Items inside a radio set are compared and notified through their parent group
        Preference target = preference;
        if (preference.getParent() instanceof RadioSetPreferenceCategory) {
            target = preference.getParent();
        }

        CheckableItem checkableItem = this.currentItem;
        // Only the original item is toggled, even when the comparison and notification used its
        // radio-set parent.
        if (checkableItem == null || target != checkableItem.getPreference()) {
            if (this.notifyChange(obj, target)) {
                this.toggleItem(preference);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // The class must match exactly; any other state, including a subclass, is passed to super
        // unchanged.
        if (parcelable != null && parcelable.getClass().equals(SavedState.class)) {
            SavedState savedState = (SavedState) parcelable;
            super.onRestoreInstanceState(savedState.getSuperState());
            setSelectedValues(savedState.selectedValues);
            return;
        }
        super.onRestoreInstanceState(parcelable);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superParcelable = super.onSaveInstanceState();
        // When isPersistent() is true only the parent state is saved. Otherwise the saved set is
        // the live selectedValues object.
        if (isPersistent()) {
            return superParcelable;
        }
        SavedState savedState = new SavedState(superParcelable);
        savedState.selectedValues = getSelectedValues();
        return savedState;
    }

    @Override
    protected void onSetInitialValue(Object obj) {
        Set oldSet = (Set) obj;
        Set newSet = getPersistedStringSet(oldSet);
        setSelectedValues(newSet);
    }

    public boolean isMultiSelectable() {
        return this.multiSelectable;
    }

    public Set getSelectedValues() {
        return this.selectedValues;
    }

    /**
     * The argument must not be the set returned by getSelectedValues(), because clear() would empty
     * it before addAll(). persistStringSet() and notifyChanged() then receive the argument rather
     * than the internal set.
     */
    public void setSelectedValues(Set set) {
        this.selectedValues.clear();
        this.selectedValues.addAll(set);
        persistStringSet(set);
        notifyChanged();
    }

    public void toggleItem(Preference preference) {
        wrapItem(preference).toggle();
    }

    @Override
    public boolean addPreference(Preference preference) {
        // The item is wrapped before super.addPreference() so that a wrong type throws before
        // anything is added. The listener is attached only when super.addPreference() accepts the
        // item, but an already selected value checks it either way.
        CheckableItem ci = this.wrapItem(preference);
        boolean ret = super.addPreference(preference);
        if (ret) {
            ci.setChoiceListener(changeListener);
        }

        if (this.selectedValues.contains(((MultiChoicePreference) preference).getValue())) {
            ci.setChecked(true);
        }
        return ret;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Children are built from the arrays each time onAttached() runs.
        this.initChoices();
    }

    private static class SavedState extends BaseSavedState {
        Set selectedValues;
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i2) {
                return new SavedState[i2];
            }
        };

        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        SavedState(Parcel parcel) {
            super(parcel);
            // The read order mirrors writeToParcel: first the count, then a string array of
            // exactly that length.
            int count = parcel.readInt();
            this.selectedValues = new HashSet();
            String[] strArray = new String[count];
            parcel.readStringArray(strArray);
            Collections.addAll(this.selectedValues, strArray);
        }

        @Override
        public void writeToParcel(Parcel parcel, int i2) {
            super.writeToParcel(parcel, i2);
            parcel.writeInt(this.selectedValues.size());
            Set set = this.selectedValues;
            // Every selected value must be a String, or toArray() throws.
            parcel.writeStringArray((String[]) set.toArray(new String[set.size()]));
        }
    }

    /**
     * Adapts a MultiChoicePreference to CheckableItem, taking its value and listener from the
     * preference.
     */
    private static class PreferenceItem extends CheckableItem {

        MultiChoicePreference preference;

        PreferenceItem(MultiChoicePreference checkable) {
            super(checkable);
            preference = checkable;
        }

        @Override
        Preference getPreference() {
            return preference;
        }

        @Override
        void setChoiceListener(ChoiceListener listener) {
            preference.setChoiceListener(listener);
        }

        @Override
        String getValue() {
            return this.preference.getValue();
        }
    }

    /**
     * Check state is always delegated to the wrapped Checkable.
     */
    private static abstract class CheckableItem implements Checkable {

        Checkable checkable;

        CheckableItem(Checkable checkable) {
            this.checkable = checkable;
        }

        abstract Preference getPreference();

        abstract void setChoiceListener(ChoiceListener listener);

        abstract String getValue();

        @Override
        public boolean isChecked() {
            return checkable.isChecked();
        }

        @Override
        public void setChecked(boolean b) {
            checkable.setChecked(b);
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }
    }
}
