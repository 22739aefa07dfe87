/*
 * Lays out a popup panel made of an arrow image and a content group, placing the arrow on one side
 * of the content according to an ArrowPopup.ArrowMode and mirroring left and right under
 * right-to-left layout. Measurement runs FrameLayout's pass, then measurePanel caps the content
 * height and sizes the panel to content plus arrow along one axis. Layout runs FrameLayout's pass
 * first, then overrides it: the arrow is placed relative to the content's measured size, and the
 * content is placed relative to the arrow's point. setArrowMode must be called before the first
 * measure, because the arrow image is chosen from the mode then.
 */
package miuix.internal.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import app.theme.DarkModeUtils;

import com.miui.mishare.connectivity.R;

/**
 * ArrowActionSheetPanel defines a layout user can include in their applications.
 * It comprises of two parts, an arrow view and a content view. By the way user can set arrow
 * mode, then layout children views to suitable place.
 */
public class ArrowActionSheetPanel extends FrameLayout {

    /**
     * Child with id MiuixArrowContent, looked up in onFinishInflate; every measure and layout step
     * reads its measured size, so the inflated layout must contain it.
     */
    private ViewGroup contentView;
    /**
     * Child with id MiuixArrow, looked up in onFinishInflate; it gets its image lazily in
     * onMeasure and is positioned manually in onLayout.
     */
    private AppCompatImageView arrowView;
    /**
     * Side and alignment of the arrow; read by measurement, layout and drawable selection, and
     * stored only by setArrowMode.
     */
    private ArrowPopup.ArrowMode arrowMode;
    private int arrowOffset;
    private int arrowGap;
    /**
     * Distance in pixels from the content's corner to the arrow in the corner-aligned modes,
     * applied along the content's edge.
     */
    private int arrowEdgeOffset;
    private int arrowSize;
    /**
     * Kept to resolve dark mode and to load the arrow drawables.
     */
    private Context context;
    /**
     * Upper bound in pixels on the panel height; measurePanel shrinks the content so the panel
     * stays within it.
     */
    private int maxHeight;

    public ArrowActionSheetPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads every dimension once from resources, so later resource or configuration changes are
     * not picked up by an existing instance.
     */
    public ArrowActionSheetPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        arrowOffset = context.getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_arrow_popup_content_span_from_anchor);
        arrowEdgeOffset = context.getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_arrow_popup_content_margin_from_edge);
        arrowGap = context.getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_arrow_popup_arrow_size_and_gap);
        arrowSize = context.getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_arrow_popup_arrow_size);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_arrow_popup_arrow_max_height);
    }

    /**
     * The two children can only be found after inflation has added them, so this is the earliest
     * point the lookups succeed.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        arrowView = findViewById(R.id.MiuixArrow);
        contentView = findViewById(R.id.MiuixArrowContent);
    }

    /**
     * super.onLayout runs first so FrameLayout gives each child its measured width and height;
     * calculateArrowPosition then reads the arrow's getWidth and getHeight, which hold those
     * values only after this pass. The arrow is placed before the content because the content
     * position is derived from the arrow's point.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Point p = layoutArrow();
        layoutContent(p);
    }

    /**
     * The drawable is set before measuring so the arrow image view has an intrinsic size when
     * FrameLayout measures it. It is chosen only while the view has no drawable, so a later
     * setArrowMode call keeps the first image. A switch on a null arrowMode throws
     * NullPointerException, which is why the mode must be set first.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(arrowView.getDrawable() == null){
            updateArrowDrawable(arrowMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces FrameLayout's measured size with the arrow-plus-content size, using the
        // children's sizes from the pass above.
        measurePanel();
    }

    /**
     * Set arrow mode of the panel.
     * @param mode the arrow mode of the panel.
     */
    public void setArrowMode(ArrowPopup.ArrowMode mode) {
        arrowMode = mode;
    }

    /**
     * Returns the arrow's top-left corner in panel coordinates, computed from the content's
     * measured size as if the content sits at the panel origin. Top modes put the arrow at y 0,
     * bottom modes at y equal to the content height, left modes at x 0, right modes at x equal to
     * the content width, with left and right swapped under right-to-left layout. Example: content
     * width 300, arrow width 40 and edge offset 20 give a top-left arrow at x 20, or x 240 under
     * right-to-left.
     */
    private Point calculateArrowPosition(ArrowPopup.ArrowMode mode) {
        Point p = new Point();
        boolean isRtl = DarkModeUtils.isLayoutRtl(this);
        switch (mode) {
            case ARROW_TOP_LEFT_MODE:
                if (isRtl) {
                    p.x = contentView.getMeasuredWidth() - arrowEdgeOffset - arrowView.getWidth();
                    p.y = 0;
                } else {
                    p.x = arrowEdgeOffset;
                    p.y = 0;
                }
                break;
            case ARROW_TOP_MODE:
                // Centers the arrow horizontally: content width 300 and arrow width 40 give x 150
                // minus 20, which is 130.
                p.x = contentView.getMeasuredWidth() / 2 - arrowView.getWidth() / 2;
                p.y = 0;
                break;
            case ARROW_TOP_RIGHT_MODE:
                if (isRtl) {
                    p.x = arrowEdgeOffset;
                    p.y = 0;
                } else {
                    p.x = contentView.getMeasuredWidth() - arrowEdgeOffset - arrowView.getWidth();
                    p.y = 0;
                }
                break;
            case ARROW_BOTTOM_LEFT_MODE:
                if (isRtl) {
                    p.x = contentView.getMeasuredWidth() - arrowEdgeOffset - arrowView.getWidth();
                    p.y = contentView.getMeasuredHeight();
                } else {
                    p.x = arrowEdgeOffset;
                    p.y = contentView.getMeasuredHeight();
                }
                break;
            case ARROW_BOTTOM_RIGHT_MODE:
                if (isRtl) {
                    p.x = arrowEdgeOffset;
                    p.y = contentView.getMeasuredHeight();
                } else {
                    p.x = contentView.getMeasuredWidth() - arrowEdgeOffset - arrowView.getWidth();
                    p.y = contentView.getMeasuredHeight();
                }
                break;
            case ARROW_BOTTOM_MODE:
                p.x = contentView.getMeasuredWidth() / 2 - arrowView.getWidth() / 2;
                p.y = contentView.getMeasuredHeight();
                break;
            case ARROW_LEFT_TOP_MODE:
                if (isRtl) {
                    // Under right-to-left a left-side arrow moves to the content's right edge,
                    // matching the right-pointing image chosen in updateArrowDrawable.
                    p.x = contentView.getMeasuredWidth();
                    p.y = arrowEdgeOffset;
                } else {
                    p.x = 0;
                    p.y = arrowEdgeOffset;
                }
                break;
            case ARROW_LEFT_MODE:
                if (isRtl) {
                    p.x = contentView.getMeasuredWidth();
                    p.y = contentView.getMeasuredHeight() / 2 - arrowView.getHeight() / 2;
                } else {
                    p.x = 0;
                    p.y = contentView.getMeasuredHeight() / 2 - arrowView.getHeight() / 2;
                }
                break;
            case ARROW_LEFT_BOTTOM_MODE:
                if (isRtl) {
                    p.x = contentView.getMeasuredWidth();
                    p.y = contentView.getMeasuredHeight() - arrowEdgeOffset - arrowView.getMeasuredHeight();
                } else {
                    p.x = 0;
                    p.y = contentView.getMeasuredHeight() - arrowEdgeOffset - arrowView.getHeight();
                }
                break;
            case ARROW_RIGHT_TOP_MODE:
                if (isRtl) {
                    p.x = 0;
                    p.y = arrowEdgeOffset;
                } else {
                    p.x = contentView.getMeasuredWidth();
                    p.y = arrowEdgeOffset;
                }
                break;
            case ARROW_RIGHT_MODE:
                if (isRtl) {
                    p.x = 0;
                    p.y = contentView.getMeasuredHeight() / 2 - arrowView.getHeight() / 2;
                } else {
                    p.x = contentView.getMeasuredWidth();
                    p.y = contentView.getMeasuredHeight() / 2 - arrowView.getHeight() / 2;
                }
                break;
            case ARROW_RIGHT_BOTTOM_MODE:
                if (isRtl) {
                    p.x = 0;
                    p.y = contentView.getMeasuredHeight() - arrowEdgeOffset - arrowView.getHeight();
                } else {
                    p.x = contentView.getMeasuredWidth();
                    p.y = contentView.getMeasuredHeight() - arrowEdgeOffset - arrowView.getMeasuredHeight();
                }
                break;
        }
        return p;
    }

    /**
     * Returns the content's top-left corner by subtracting back the offset used to place the arrow
     * at a, so in every branch the content lands at the panel edge opposite the arrow. Example for
     * top-left under right-to-left: arrow x 240, content width 300, arrow width 40 and edge offset
     * 20 give 240 minus 300 plus 40 plus 20, which is 0; y is the arrow height, so the content
     * sits just below the arrow.
     */
    private Point calculateContentPosition(ArrowPopup.ArrowMode mode, Point a) {
        Point p = new Point();
        boolean isRtl = DarkModeUtils.isLayoutRtl(this);
        switch (mode) {
            case ARROW_TOP_LEFT_MODE:
                if (isRtl) {
                    p.x = a.x - contentView.getMeasuredWidth() + arrowView.getMeasuredWidth() + arrowEdgeOffset;
                    p.y = a.y + arrowView.getMeasuredHeight();
                } else {
                    p.x = a.x - arrowEdgeOffset;
                    p.y = a.y + arrowView.getMeasuredHeight();
                }
                break;
            case ARROW_TOP_MODE:
                p.x = a.x - (contentView.getMeasuredWidth() / 2 - arrowView.getMeasuredWidth() / 2);
                p.y = a.y + arrowView.getMeasuredHeight();
                break;
            case ARROW_TOP_RIGHT_MODE:
                if (isRtl) {
                    p.x = a.x - arrowEdgeOffset;
                    p.y = a.y + arrowView.getMeasuredHeight();
                } else {
                    p.x = a.x - contentView.getMeasuredWidth() + arrowView.getMeasuredWidth() + arrowEdgeOffset;
                    p.y = a.y + arrowView.getMeasuredHeight();
                }
                break;
            case ARROW_BOTTOM_LEFT_MODE:
                if (isRtl) {
                    p.x = a.x - contentView.getMeasuredWidth() + arrowView.getMeasuredWidth() + arrowEdgeOffset;
                    // For bottom modes the arrow point's y equals the content height, so
                    // subtracting it puts the content at y 0 with the arrow underneath.
                    p.y = a.y - contentView.getMeasuredHeight();
                } else {
                    p.x = a.x - arrowEdgeOffset;
                    p.y = a.y - contentView.getMeasuredHeight();
                }
                break;
            case ARROW_BOTTOM_RIGHT_MODE:
                if (isRtl) {
                    p.x = a.x - arrowEdgeOffset;
                    p.y = a.y - contentView.getMeasuredHeight();
                } else {
                    p.x = a.x - contentView.getMeasuredWidth() + arrowView.getMeasuredWidth() + arrowEdgeOffset;
                    p.y = a.y - contentView.getMeasuredHeight();
                }
                break;
            case ARROW_BOTTOM_MODE:
                p.x = a.x - (contentView.getMeasuredWidth() - arrowView.getMeasuredWidth()) / 2;
                p.y = a.y - contentView.getMeasuredHeight();
                break;
            case ARROW_LEFT_TOP_MODE:
                if (isRtl) {
                    p.x = a.x - contentView.getMeasuredWidth();
                    p.y = a.y - arrowEdgeOffset;
                } else {
                    // Shifts the content right by the arrow's width so the arrow at x 0 sits
                    // beside it without overlap.
                    p.x = a.x + arrowView.getMeasuredWidth();
                    p.y = a.y - arrowEdgeOffset;
                }
                break;
            case ARROW_LEFT_MODE:
                if (isRtl) {
                    p.x = a.x - contentView.getMeasuredWidth();
                    // Undoes the vertical centering from calculateArrowPosition: content height
                    // 300 and arrow height 40 give an arrow y of 130, and 130 minus 260 divided by
                    // 2 puts the content at y 0.
                    p.y = a.y - (contentView.getMeasuredHeight() - arrowView.getMeasuredHeight()) / 2;
                } else {
                    p.x = a.x + arrowView.getMeasuredWidth();
                    p.y = a.y - (contentView.getMeasuredHeight() - arrowView.getMeasuredHeight()) / 2;
                }
                break;
            case ARROW_LEFT_BOTTOM_MODE:
                if (isRtl) {
                    p.x = a.x - contentView.getMeasuredWidth();
                    p.y = a.y - contentView.getMeasuredHeight() + arrowView.getMeasuredHeight() + arrowEdgeOffset;
                } else {
                    p.x = a.x + arrowView.getMeasuredWidth();
                    p.y = a.y - contentView.getMeasuredHeight() + arrowView.getMeasuredHeight() + arrowEdgeOffset;
                }
                break;
            case ARROW_RIGHT_TOP_MODE:
                if (isRtl) {
                    p.x = a.x + arrowView.getMeasuredWidth();
                    p.y = a.y - arrowEdgeOffset;
                } else {
                    // For right-side arrows the arrow x equals the content width, so subtracting
                    // the width puts the content at x 0.
                    p.x = a.x - contentView.getMeasuredWidth();
                    p.y = a.y - arrowEdgeOffset;
                }
                break;
            case ARROW_RIGHT_MODE:
                if (isRtl) {
                    p.x = a.x + arrowView.getMeasuredWidth();
                    p.y = a.y - (contentView.getMeasuredHeight() - arrowView.getMeasuredHeight()) / 2;
                } else {
                    p.x = a.x - contentView.getMeasuredWidth();
                    p.y = a.y - (contentView.getMeasuredHeight() - arrowView.getMeasuredHeight()) / 2;
                }
                break;
            case ARROW_RIGHT_BOTTOM_MODE:
                if (isRtl) {
                    p.x = a.x + arrowView.getMeasuredWidth();
                    p.y = a.y - contentView.getMeasuredHeight() + arrowView.getMeasuredHeight() + arrowEdgeOffset;
                } else {
                    p.x = a.x - contentView.getMeasuredWidth();
                    p.y = a.y - contentView.getMeasuredHeight() + arrowView.getMeasuredHeight() + arrowEdgeOffset;
                }
                break;
        }
        return p;
    }

    /**
     * Places the arrow at its measured size rather than the size FrameLayout gave it, and returns
     * the point so layoutContent can derive the content position from it.
     */
    private Point layoutArrow() {
        Point p = calculateArrowPosition(arrowMode);
        arrowView.layout(p.x, p.y, p.x + arrowView.getMeasuredWidth(), p.y + arrowView.getMeasuredHeight());
        return p;
    }

    /**
     * Overrides FrameLayout's placement of the content with the position derived from the arrow
     * point.
     */
    private void layoutContent(Point a) {
        Point p = calculateContentPosition(arrowMode, a);
        contentView.layout(p.x, p.y, p.x + contentView.getMeasuredWidth(), p.y + contentView.getMeasuredHeight());
    }

    /**
     * Picks an image pointing toward the arrow's side, in a dark or light variant according to
     * DarkModeUtils. Top and bottom images stay the same under right-to-left, while left and right
     * images are swapped, just as calculateArrowPosition swaps the sides. If no branch matches,
     * the image is cleared.
     */
    private void updateArrowDrawable(ArrowPopup.ArrowMode mode) {
        boolean isDarkMode = DarkModeUtils.isDarkMode(context);
        boolean isRtl = DarkModeUtils.isLayoutRtl(this);
        Drawable d = null;
        switch (mode) {
            case ARROW_TOP_LEFT_MODE:
            case ARROW_TOP_MODE:
            case ARROW_TOP_RIGHT_MODE:
                d = AppCompatResources.getDrawable(context, isDarkMode ? R.drawable.arrow_top_dark : R.drawable.arrow_top_light);
                break;
            case ARROW_BOTTOM_LEFT_MODE:
            case ARROW_BOTTOM_MODE:
            case ARROW_BOTTOM_RIGHT_MODE:
                d = AppCompatResources.getDrawable(context, isDarkMode ? R.drawable.arrow_bottom_dark : R.drawable.arrow_bottom_light);
                break;
            case ARROW_LEFT_MODE:
            case ARROW_LEFT_TOP_MODE:
            case ARROW_LEFT_BOTTOM_MODE:
                if (isRtl) {
                    d = AppCompatResources.getDrawable(context, isDarkMode ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
                } else {
                    d = AppCompatResources.getDrawable(context, isDarkMode ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
                }
                break;
            case ARROW_RIGHT_MODE:
            case ARROW_RIGHT_TOP_MODE:
            case ARROW_RIGHT_BOTTOM_MODE:
                if (isRtl) {
                    d = AppCompatResources.getDrawable(context, isDarkMode ? R.drawable.arrow_left_dark : R.drawable.arrow_left_light);
                } else {
                    d = AppCompatResources.getDrawable(context, isDarkMode ? R.drawable.arrow_right_dark : R.drawable.arrow_right_light);
                }
                break;
        }
        arrowView.setImageDrawable(d);
    }

    /**
     * Derives the panel size from the children's measured sizes. Top and bottom modes stack arrow
     * and content vertically, so the content may use at most maxHeight minus the arrow height.
     * Side modes put them side by side, so the content may use the full maxHeight. Example:
     * maxHeight 600, arrow height 40 and content height 700 in a top mode re-measure the content
     * to at most 560, giving a panel height of 600. If arrowMode matches none of the modes,
     * FrameLayout's measured size is kept.
     */
    private void measurePanel() {
        int arrowWidth = arrowView.getMeasuredWidth();
        int arrowHeight = arrowView.getMeasuredHeight();
        int contentWidth = contentView.getMeasuredWidth();
        int contentHeight = contentView.getMeasuredHeight();
        // Re-measure the content when it is taller than the maximum height allows.
        if(arrowMode == ArrowPopup.ArrowMode.ARROW_TOP_LEFT_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_TOP_RIGHT_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_BOTTOM_LEFT_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_BOTTOM_RIGHT_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_TOP_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_BOTTOM_MODE){
            if(contentHeight > maxHeight - arrowHeight){
                // The width is fixed at the size already measured, so only the height changes when
                // the content is measured again.
                int wms = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
                int hms = MeasureSpec.makeMeasureSpec(maxHeight - arrowHeight, MeasureSpec.AT_MOST);
                measureChild(contentView, wms, hms);
                contentHeight = contentView.getMeasuredHeight();
            }
        }else if(arrowMode == ArrowPopup.ArrowMode.ARROW_LEFT_MODE
            || arrowMode == ArrowPopup.ArrowMode.ARROW_RIGHT_MODE
            || arrowMode == ArrowPopup.ArrowMode.ARROW_LEFT_TOP_MODE
            || arrowMode == ArrowPopup.ArrowMode.ARROW_LEFT_BOTTOM_MODE
            || arrowMode == ArrowPopup.ArrowMode.ARROW_RIGHT_TOP_MODE
            || arrowMode == ArrowPopup.ArrowMode.ARROW_RIGHT_BOTTOM_MODE){
            if(contentHeight > maxHeight){
                int wms = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
                int hms = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                measureChild(contentView, wms, hms);
                contentHeight = contentView.getMeasuredHeight();
            }
        }
        if(arrowMode == ArrowPopup.ArrowMode.ARROW_TOP_LEFT_MODE ||
                arrowMode == ArrowPopup.ArrowMode.ARROW_TOP_RIGHT_MODE ||
                arrowMode == ArrowPopup.ArrowMode.ARROW_BOTTOM_LEFT_MODE ||
                arrowMode == ArrowPopup.ArrowMode.ARROW_BOTTOM_RIGHT_MODE||
                arrowMode == ArrowPopup.ArrowMode.ARROW_TOP_MODE ||
                arrowMode == ArrowPopup.ArrowMode.ARROW_BOTTOM_MODE) {
            // Vertical stacking: the panel is as wide as the content, and a wider arrow is not
            // taken into account.
            setMeasuredDimension(contentWidth, arrowHeight + contentHeight);
        }else if(arrowMode == ArrowPopup.ArrowMode.ARROW_LEFT_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_RIGHT_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_LEFT_TOP_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_LEFT_BOTTOM_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_RIGHT_TOP_MODE
                || arrowMode == ArrowPopup.ArrowMode.ARROW_RIGHT_BOTTOM_MODE) {
            // Side by side: the panel is as tall as the content, so the arrow must fit within the
            // content's height.
            setMeasuredDimension(arrowWidth + contentWidth, contentHeight);
        }
    }

}
