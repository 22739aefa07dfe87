package app.preference.dialog;

import androidx.preference.m_2;

/**
 * Callback receiving the clicked preference and an int value.
 */
public interface PreferenceItemListener {
    void onItemClick(m_2 preference, int i);
}
