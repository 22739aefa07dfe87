package app.preference.dialog;

import androidx.preference.ListPreference;

/**
 * Callback receiving the clicked preference and an int value.
 */
public interface PreferenceItemListener {
    void onItemClick(ListPreference preference, int i);
}
