/*
 * Base preference for plain rows, carrying the same five style flags as the check box variant plus
 * setters so subclasses can change the defaults after construction. Constructors run
 * initAttributes, which fills the flags from XML or from defaults. CommentPreference and
 * DividerPreference then call setClickable, setIconSpaceEnabled and setSelectableEnabled from
 * their own constructors, and onBindViewHolder pushes the clickable flag to the row view.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.miui.mishare.connectivity.R;
import app.preference.dialog.DialogCheckable;
import app.preference.dialog.IconProvider;
import support.PreferenceOptions;

import theme.ThemeUtils;

import app.mishare.util.MiuiOsVersion;

public class BasePreference extends Preference implements DialogCheckable, PreferenceOptions, IconProvider {
    private boolean iconSpaceEnabled;
    private int contentMode;
    private boolean clickable;
    private boolean dividerVisible;
    private boolean selectable;

    public BasePreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public BasePreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public BasePreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    /**
     * Private, so the same-named method in DividerPreference does not override it; both run, this
     * one first from the super constructor.
     */
    private void initAttributes(@Nullable AttributeSet attrs) {
        // Read from the theme with default 1, then reduced to a single boolean; the theme value
        // itself is dropped.
        int contentMode = ThemeUtils.getThemeInt(getContext(), R.attr.contentMode, 1);
        boolean requiredByDefault = contentMode == 2 || (MiuiOsVersion.getOsVersionCode() > 1 && contentMode == 1);
        if (attrs != null) {
            TypedArray gv = getContext().obtainStyledAttributes(attrs, R.styleable.BasePreference);
            clickable = gv.getBoolean(R.styleable.BasePreference_clickable, true);
            selectable = gv.getBoolean(R.styleable.BasePreference_selectable, true);
            // Only this flag's default follows the theme. For example, theme mode 2 with no XML
            // value gives true, and mode 0 gives false.
            iconSpaceEnabled = gv.getBoolean(R.styleable.BasePreference_iconSpaceEnabled, requiredByDefault);
            dividerVisible = gv.getBoolean(R.styleable.BasePreference_dividerVisible, true);
            // Stored from the XML attribute alone, default 0, not from the theme value above.
            this.contentMode = gv.getInteger(R.styleable.BasePreference_contentMode, 0);
            gv.recycle();
        } else {
            clickable = true;
            selectable = true;
            iconSpaceEnabled = requiredByDefault;
            dividerVisible = true;
            this.contentMode = 0;
        }
    }

    @Override
    public boolean isDividerVisible() {
        return dividerVisible;
    }

    @Override
    public boolean isSelectableEnabled() {
        return selectable;
    }

    @Override
    public int getIconResId() {
        return contentMode;
    }

    @Override
    public boolean isRequired() {
        return iconSpaceEnabled;
    }

    /**
     * Only updates the stored flag and requests no rebind, so a row that is already bound changes
     * only when it is bound again.
     */
    public void setIconSpaceEnabled(boolean iconSpaceEnabled) {
        this.iconSpaceEnabled = iconSpaceEnabled;
    }

    /**
     * Reaches the view at the next onBindViewHolder, which copies it to the row.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setSelectableEnabled(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    @CallSuper
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after the superclass bind, so this value replaces whatever clickable state that
        // bind left on the row view.
        holder.itemView.setClickable(clickable);
    }
}
