/*
 * A row with no interaction that shows only in the alternate content mode. The constructor changes
 * the defaults of three base flags to false, and each bind hides the row unless the theme's
 * content mode and the OS version select alternate.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

import com.miui.mishare.connectivity.R;

import app.mishare.util.MiuiOsVersion;

public class DividerPreference extends BasePreference {
    public DividerPreference(@NonNull Context context) {
        this(context, null);
    }

    public DividerPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.dividerPreferenceStyle);
    }

    public DividerPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.DividerPreference);
    }

    public DividerPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    /**
     * Passes no default style, so the divider style given to the constructor does not feed these
     * three values; explicit XML attributes still override the false defaults.
     */
    private void initAttributes(@Nullable AttributeSet attrs) {
        TypedArray gv = getContext().obtainStyledAttributes(attrs, R.styleable.BasePreference);
        setClickable(gv.getBoolean(R.styleable.BasePreference_clickable, false));
        setIconSpaceEnabled(gv.getBoolean(R.styleable.BasePreference_iconSpaceEnabled, false));
        setSelectableEnabled(gv.getBoolean(R.styleable.BasePreference_selectable, false));
        gv.recycle();
    }

    @Override
    @CallSuper
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View rootView = holder.itemView;
        TypedArray pt = getContext().obtainStyledAttributes(new int[]{R.attr.contentMode});
        int contentMode = pt.getInt(0, 1);
        // Same rule as BasePreference. For example, theme mode 1 with OS version code 1 is not
        // alternate, so the row is set to GONE.
        boolean alternate = contentMode == 2 || (MiuiOsVersion.getOsVersionCode() > 1 && contentMode == 1);
        pt.recycle();
        // This only hides the row; no code in this class sets it back to VISIBLE.
        if (!alternate) {
            rootView.setVisibility(View.GONE);
        }
    }
}
