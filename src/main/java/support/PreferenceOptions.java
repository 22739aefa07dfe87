package support;

import androidx.preference.PreferenceViewHolder;

/**
 * Row options a preference of the vendor list style exposes to the list that draws it: whether a
 * divider follows the row and whether the row shows the pressed (selectable) background.
 */
public interface PreferenceOptions {
    boolean isDividerVisible();

    boolean isSelectableEnabled();

    void onBindViewHolder(PreferenceViewHolder holder);
}
