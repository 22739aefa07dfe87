// Stand-in for androidx.preference.PreferenceCategory (library not served here): only the members the app calls.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

/** A titled section of a preference screen; its row is a header that takes no clicks. */
public class PreferenceCategory extends PreferenceGroup {
    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceCategoryStyle);
    }

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // A header is never clickable, but its text is not drawn as disabled.
        setEnabledStateOnViews(holder.itemView, true);
        holder.itemView.setFocusable(false);
        holder.itemView.setClickable(false);
    }
}
