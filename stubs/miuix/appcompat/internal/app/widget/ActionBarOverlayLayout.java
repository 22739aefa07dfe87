// Stand-in for miuix.appcompat.internal.app.widget.ActionBarOverlayLayout (vendor UI library, not served here): a FrameLayout that records the system-bar insets its content must keep clear of.
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class ActionBarOverlayLayout extends FrameLayout {
    private final Rect mContentInset = new Rect();
    private boolean mInsetApplied;

    public ActionBarOverlayLayout(Context context) {
        super(context);
    }

    public ActionBarOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarOverlayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        mContentInset.set(bars.left, bars.top, bars.right, bars.bottom);
        mInsetApplied = true;
        return super.onApplyWindowInsets(insets);
    }

    /** The last system-bar insets given to this layout (empty before the first). */
    public Rect getContentInset() {
        return mContentInset;
    }

    /** Whether window insets have reached this layout, i.e. getContentInset() holds real values. */
    public boolean isInsetApplied() {
        return mInsetApplied;
    }
}
