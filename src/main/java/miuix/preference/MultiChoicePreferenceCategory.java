/*
 * A preference category that builds one MultiChoicePreference child for each entry in its entries,
 * entryValues and summaries arrays, and keeps a set of selected value strings in step with the
 * children's checked states. Each accepted child gets the shared changeListener. A click on a
 * child passes through onChoiceRequested() into handleItemChange(), and each completed child
 * change reaches onChoiceChanged(), which rebuilds the set and applies it through
 * setSelectedValues(). That call persists the set and notifies. The set starts from the persisted
 * string set in onSetInitialValue() and, when the category is not persistent, travels through
 * SavedState across instance-state saves. Only MultiChoicePreference children are accepted, and
 * any other type throws IllegalArgumentException.
 */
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

public class MultiChoicePreferenceCategory extends androidx.preference.PreferenceCategory {

    private Context context;
    /**
     * Indexed in parallel with entryValues and summaries. addChoices() reads entryValues[i] for
     * each entry, so entryValues must be non-null and at least as long as entries whenever entries
     * is set.
     */
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private CharSequence[] summaries;
    /**
     * Defaults to true. In this class it is read only by isMultiSelectable() and does not change
     * how selections are tracked.
     */
    private boolean multiSelectable;
    /**
     * One HashSet of value strings for the category's whole life. It is emptied and refilled in
     * place, never replaced, so callers holding getSelectedValues() see every update.
     */
    private Set selectedValues = new HashSet();
    /**
     * When it is null, handleItemChange() treats every clicked item as a new choice.
     */
    private CheckableItem currentItem = null;


    public MultiChoicePreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.multiChoicePreferenceCategoryStyle);
    }

    public MultiChoicePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MultiChoicePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MultiChoicePreferenceCategory, defStyleAttr, defStyleRes);
        this.entries = typedArray.getTextArray(R.styleable.MultiChoicePreferenceCategory_entries);
        this.entryValues = typedArray.getTextArray(R.styleable.MultiChoicePreferenceCategory_entryValues);
        this.summaries = typedArray.getTextArray(R.styleable.MultiChoicePreferenceCategory_summaries);
        this.multiSelectable = typedArray.getBoolean(R.styleable.MultiChoicePreferenceCategory_multiSelectable, true);
        typedArray.recycle();
    }

    /**
     * onChoiceRequested always returns true, so the category never refuses an item's change itself.
     * Items are handled only while getOnPreferenceClickListener() is non-null, and
     * onPreferenceClick() then receives the category rather than the item.
     */
    private ChoiceListener changeListener = new ChoiceListener() {
        @Override
        public boolean onChoiceRequested(Preference preference, Object newValue) {
            Preference.OnPreferenceClickListener listener = getOnPreferenceClickListener();
            if (listener != null) {
                handleItemChange(preference, newValue);
                listener.onPreferenceClick(MultiChoicePreferenceCategory.this);
            }
            return true;
        }

        @Override
        public void onChoiceChanged(Preference preference) {
            // wrapItem() throws for any preference that is not a MultiChoicePreference.
            CheckableItem item = wrapItem(preference);
            // Working on a copy keeps the argument to setSelectedValues() distinct from
            // selectedValues. Example: with {"a"} selected, checking item "b" gives {"a","b"} and
            // marks it dirty. Re-checking "a" changes nothing, so nothing is persisted or
            // notified.
            Set newValues = new HashSet(selectedValues);
            boolean dirty = false;
            if (item.isChecked()) {
                if (!newValues.contains(item.getValue())) {
                    newValues.add(item.getValue());
                    dirty = true;
                }
            } else if (newValues.contains(item.getValue())) {
                newValues.remove(item.getValue());
                dirty = true;
            }
            if (dirty) {
                setSelectedValues(newValues);
            }
        }
    };

    /**
     * Creates one child for each entry with title and value taken from the same index, plus the
     * summary when that array exists. Each child then goes through the overridden addPreference(),
     * which attaches the listener and checks the child if its value is already selected. Without
     * entries, no children are created.
     */
    private void addChoices() {
        if (this.entries == null) {
            return;
        }
        int count = this.entries.length;
        for (int i = 0; i < count; i++) {
            String entry = (String) this.entries[i];
            String entryValue = (String) this.entryValues[i];
            MultiChoicePreference multiChoicePreference = new MultiChoicePreference(this.context);
            multiChoicePreference.setTitle(entry);
            multiChoicePreference.setValue(entryValue);
            // Only a null check guards summaries, so a shorter summaries array fails on the first
            // index beyond its length.
            if (this.summaries != null) {
                multiChoicePreference.setSummary((String) this.summaries[i]);
            }
            addPreference(multiChoicePreference);
        }
    }

    private void initChoices() {
        addChoices();
    }

    private CheckableItem wrapItem(Preference preference) {
        if (preference instanceof MultiChoicePreference)
            return new PreferenceItem((MultiChoicePreference) preference);
        throw new IllegalArgumentException("Only MultiChoicePreference can be added to MultiChoicePreferenceCategory");
    }


    /**
     * The preference's own change listener decides. The category's listener is not consulted here.
     */
    private boolean notifyChange(Object newValue, Preference preference) {
        // With no getOnPreferenceChangeListener() handler the change always counts as accepted.
        return preference.getOnPreferenceChangeListener() == null || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, newValue);
    }

    private void handleItemChange(Preference preference, Object newValue) {
        // Items inside a radio set are compared and notified through their parent group
        Preference target = preference;
        if (preference.getParent() instanceof RadioSetPreferenceCategory) {
            // Only the comparison and the notification use the group. toggleItem() below still
            // receives the clicked item itself.
            target = preference.getParent();
        }

        CheckableItem checkableItem = this.currentItem;
        // Example: with no current item, clicking item X asks X's change listener (or its radio
        // group's), and X toggles only if that listener accepts.
        if (checkableItem == null || target != checkableItem.getPreference()) {
            if (this.notifyChange(newValue, target)) {
                this.toggleItem(preference);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match is needed, so any other state, including null, goes to super
        // unchanged.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // Going through setSelectedValues() also persists the restored set and triggers a
            // notification.
            setSelectedValues(savedState.selectedValues);
            return;
        }
        super.onRestoreInstanceState(state);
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
    protected void onSetInitialValue(Object defaultValue) {
        // getPersistedStringSet() returns the default only when nothing is persisted, so a stored
        // set wins over the XML default.
        Set defaultValues = (Set) defaultValue;
        Set persistedValues = getPersistedStringSet(defaultValues);
        setSelectedValues(persistedValues);
    }

    public boolean isMultiSelectable() {
        return this.multiSelectable;
    }

    /**
     * The live internal set comes back, not a copy, so editing it directly skips persistence and
     * notification.
     */
    public Set getSelectedValues() {
        return this.selectedValues;
    }

    /**
     * The argument must not be the set returned by getSelectedValues(), because clear() would empty
     * it before addAll(). persistStringSet() and notifyChanged() then receive the argument rather
     * than the internal set.
     */
    public void setSelectedValues(Set values) {
        this.selectedValues.clear();
        this.selectedValues.addAll(values);
        persistStringSet(values);
        notifyChanged();
    }

    /**
     * Throws IllegalArgumentException for anything other than a MultiChoicePreference.
     */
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

        // The cast cannot fail here, because wrapItem() above has already checked the type.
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

    /**
     * The parcel layout is the element count followed by a string array of that length. The
     * reading constructor depends on this order. Example: {"a","b"} is written as 2, then a
     * two-string array in the set's iteration order.
     */
    private static class SavedState extends BaseSavedState {
        Set selectedValues;
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel parcel) {
            super(parcel);
            int count = parcel.readInt();
            this.selectedValues = new HashSet();
            // The array is presized from the count because readStringArray() fills a given array,
            // so its length must match what was written.
            String[] strArray = new String[count];
            parcel.readStringArray(strArray);
            Collections.addAll(this.selectedValues, strArray);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.selectedValues.size());
            Set values = this.selectedValues;
            // The cast to String[] needs every element to be a String, or toArray() raises
            // ArrayStoreException.
            parcel.writeStringArray((String[]) values.toArray(new String[values.size()]));
        }
    }

    /**
     * Adapts a MultiChoicePreference to CheckableItem by passing the value, listener and
     * preference lookups to the wrapped item.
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
     * Passes the checked state to the wrapped Checkable. toggle() goes through setChecked(), so a
     * subclass overriding setChecked() also changes toggle behaviour.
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
        public void setChecked(boolean checked) {
            checkable.setChecked(checked);
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }
    }
}
