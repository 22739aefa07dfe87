// Stand-in for miuix.preference.ChoiceListener (vendor UI library, not served here): how a choice preference asks its group before changing and tells it after.
package miuix.preference;

import androidx.preference.Preference;

public interface ChoiceListener {
    /** Asked before {@code preference} takes {@code newValue}; false refuses the change. */
    boolean onChoiceRequested(Preference preference, Object newValue);

    /** Told after {@code preference} changed. */
    void onChoiceChanged(Preference preference);
}
