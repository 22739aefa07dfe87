package base;

import androidx.preference.PreferenceViewHolder;

/**
 * A preference row that places its own content inset (the list passes the horizontal inset in
 * pixels when it binds the row).
 */
public interface ItemInsetHandler {
    void applyItemInset(PreferenceViewHolder holder, int inset);
}
