/*
 * Adds five style flags to the library's check box preference: whether the row is clickable, shows
 * a divider, is selectable, reserves icon space, and an integer content mode. Every constructor
 * reads these once through initAttributes, from XML attributes or fixed defaults, and the
 * interface getters hand them to whatever layout code asks. Only the clickable flag is applied in
 * this class, to the row view on each bind.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

import com.miui.mishare.connectivity.R;
import app.preference.dialog.DialogCheckable;
import app.preference.dialog.IconProvider;
import support.PreferenceOptions;

import theme.ThemeUtils;

import app.mishare.util.MiuiOsVersion;

public class BaseCheckBoxPreference extends androidx.preference.CheckBoxPreference implements DialogCheckable, PreferenceOptions, IconProvider {
    /**
     * Content mode taken from this preference's own XML attribute, default 0. It is separate from
     * the theme value read in initAttributes, and it is what getIconResId returns.
     */
    private int contentMode;
    private boolean clickable;
    private boolean dividerVisible;
    private boolean selectable;
    private boolean iconSpaceEnabled;

    public BaseCheckBoxPreference(@NonNull Context context) {
        super(context);
        initAttributes(null);
    }

    public BaseCheckBoxPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public BaseCheckBoxPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public BaseCheckBoxPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    private void initAttributes(@Nullable AttributeSet attrs) {
        // Theme-level content mode, 1 when the theme sets none. It is used only to choose the
        // icon-space default below and is not stored.
        int contentMode = ThemeUtils.getThemeInt(getContext(), R.attr.contentMode, 1);
        // Icon space defaults on for theme mode 2, or for mode 1 when the OS version code is above
        // 1. For example, mode 1 with code 2 gives true, while mode 1 with code 1, or mode 0,
        // gives false.
        boolean requiredByDefault = contentMode == 2 || (MiuiOsVersion.getOsVersionCode() > 1 && contentMode == 1);
        // A null attribute set takes the else branch, so a preference built in code gets the same
        // defaults as one whose XML leaves every attribute out.
        if (attrs != null) {
            TypedArray gv = getContext().obtainStyledAttributes(attrs, R.styleable.BasePreference);
            clickable = gv.getBoolean(R.styleable.BasePreference_clickable, true);
            selectable = gv.getBoolean(R.styleable.BasePreference_selectable, true);
            iconSpaceEnabled = gv.getBoolean(R.styleable.BasePreference_iconSpaceEnabled, requiredByDefault);
            dividerVisible = gv.getBoolean(R.styleable.BasePreference_dividerVisible, true);
            this.contentMode = gv.getInteger(R.styleable.BasePreference_contentMode, 0);
            // The TypedArray goes back to the pool here, so gv must not be read after this line.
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

    @Override
    @CallSuper
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Set on every bind because the preference list reuses row views across preferences;
        // without it a row could keep another preference's clickable state.
        holder.itemView.setClickable(clickable);
    }
}
