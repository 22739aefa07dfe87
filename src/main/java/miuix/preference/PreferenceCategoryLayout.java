/*
 * A FrameLayout that, once inflated, sets the theme's preferenceCategoryBackground unless the
 * layout is simple. The layout is simple when preferenceLayoutMode (default 1) is 2, or when it is
 * 1 and getOsVersionCode() is greater than 1. Example: mode 0 always gets the background. Mode 1
 * gets it only when the version code is 1 or lower.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.miui.mishare.connectivity.R;

import app.mishare.util.MiuiOsVersion;

public class PreferenceCategoryLayout extends FrameLayout {
    public PreferenceCategoryLayout(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        TypedArray ta = getContext().obtainStyledAttributes(new int[]{R.attr.preferenceLayoutMode, R.attr.preferenceCategoryBackground});
        int layoutMode = ta.getInt(0, 1);
        boolean simpleLayout = layoutMode == 2 || MiuiOsVersion.getOsVersionCode() > 1 && layoutMode == 1;
        if (!simpleLayout) {
            setBackground(ta.getDrawable(1));
        }
        ta.recycle();
    }
}
