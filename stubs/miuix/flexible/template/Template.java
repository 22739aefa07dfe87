// Stand-in for miuix.flexible.template.Template (vendor UI library, not served here): what a layout template does for its host ViewGroup.
package miuix.flexible.template;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import miuix.flexible.view.HyperCellLayout;

public interface Template {
    void init(ViewGroup root, Context context, AttributeSet attrs);

    int getLevel();

    void onAttachedToWindow(ViewGroup root);

    void onDetachedFromWindow(ViewGroup root);

    void onConfigurationChanged(ViewGroup root, Configuration newConfiguration);

    void onFinishInflate(ViewGroup root);

    void onLayout(ViewGroup root, boolean changed, int left, int top, int right, int bottom);

    /** Returns the measured {width, height} of the host. */
    int[] onMeasure(ViewGroup root, int widthMeasureSpec, int heightMeasureSpec);

    void onViewAdded(ViewGroup root, View child);

    void onViewRemoved(ViewGroup root, View child);

    void setLevelCallback(HyperCellLayout.LevelCallback callback);
}
