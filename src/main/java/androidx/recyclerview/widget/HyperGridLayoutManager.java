/*
 * Lays out a vertical grid whose column count, item width and spacing come from a SpanConfig built
 * by one of several span strategies. onMeasure rebuilds that config whenever the available width
 * changes, clamps its values and passes the span count to the base grid.
 * calculateItemDecorationsForChild then sets each child's width and bottom inset, and
 * layoutDecoratedWithMargins places the child horizontally by column, gravity and layout
 * direction. Both of those methods return early until onMeasure has built a config.
 */
package androidx.recyclerview.widget;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import gridspan.SpanConfig;
import spanstrategy.FixedSpanStrategy;
import spanstrategy.MaxWidthSpanStrategy;
import spanstrategy.MinWidthSpanStrategy;
import spanstrategy.ScaledSpanStrategy;

public class HyperGridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager {
    /**
     * Built in onMeasure, which disposes the previous config before replacing it; while this is
     * null, layout and decoration do nothing.
     */
    private SpanConfig spanConfig;
    private float minWidth;
    private float maxWidth;
    private float baseWidth;
    private float ratio;
    private int stepCount;
    private float startScale;
    private float endScale;
    private int fixedCount;
    private int layoutMode;
    private boolean lastRowPadded;
    private boolean keepRatio;
    private float bottomMargin;
    private int gravity;
    /**
     * Available width the current spanConfig was built for; onMeasure compares against it so an
     * unchanged width skips the rebuild.
     */
    private int cachedWidth;

    private void disposeSpan(SpanConfig span) {
        if (span != null) {
            span.dispose();
        }
    }

    @Override
    public void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
        if (spanConfig == null) {
            return;
        }
        final int spanCount = spanConfig.spanCount;
        if (spanCount <= 0) {
            return;
        }

        // col is the first span index the item occupies and size is how many spans it covers, both
        // taken from the span lookup for the adapter position.
        int pos = mRecyclerView.getChildAdapterPosition(child);
        int col = mSpanSizeLookup.getSpanIndex(pos, getSpanCount());
        int size = mSpanSizeLookup.getSpanSize(pos);

        final int action = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        final float cellSpaceWidth = spanConfig.itemWidth + spanConfig.spacing;
        // A full row is spanCount cells with no spacing after the last one: 3 cells of width 100
        // with spacing 10 give 3*110-10 = 320.
        final float rowWidthSize = spanCount * cellSpaceWidth - spanConfig.spacing;
        float hStart = getPaddingStart();
        // Centered or right gravity shift the row by the width left over; any other gravity starts
        // at getPaddingStart().
        if (action == Gravity.CENTER_HORIZONTAL) {
            // With an available width of 400 and a row of 320, the row starts 40 past the start
            // padding.
            hStart = getPaddingStart() + (getAvailableWidth() - rowWidthSize) / 2.0f;
        } else if (action == Gravity.RIGHT) {
            hStart = getPaddingStart() + (getAvailableWidth() - rowWidthSize);
        }

        // Advances by the col span cells before this one, so multi-span items push later
        // ones along.
        for (int i = 0; i < col; i++) {
            hStart += cellSpaceWidth;
        }
        boolean isRtl = isLayoutRTL();
        int width = getWidth();
        int left_ = Math.round(hStart);
        // The right edge spans size cells minus one trailing spacing: size 2, itemWidth 100 and
        // spacing 10 give 2*110-10 = 210 pixels wide.
        int right_ = Math.round(hStart + (size * cellSpaceWidth - spanConfig.spacing));
        // For RTL the interval is mirrored against getWidth().
        super.layoutDecoratedWithMargins(child, isRtl ? (width - right_) : left_,
                top, isRtl ? (width - left_) : right_, bottom);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        // Rebuilds on the first measure, when no config exists yet, and on every later change in
        // available width.
        if (cachedWidth != getAvailableWidth() || spanConfig == null) {
            cachedWidth = getAvailableWidth();
            // layout modes: 1 min width, 2 scaled, 4 fixed count, otherwise max width
            if (keepRatio && spanConfig != null) {
                disposeSpan(spanConfig);
                spanConfig = FixedSpanStrategy.create(cachedWidth, spanConfig.spanCount, spanConfig.spacing);
            } else if (layoutMode == 1) {
                disposeSpan(spanConfig);
                spanConfig = MinWidthSpanStrategy.create(cachedWidth, baseWidth, minWidth, maxWidth, getItemCount());
            } else if (layoutMode == 2) {
                disposeSpan(spanConfig);
                spanConfig = ScaledSpanStrategy.create(cachedWidth, startScale,endScale, ratio, stepCount);
            } else if (layoutMode == 4) {
                disposeSpan(spanConfig);
                spanConfig = FixedSpanStrategy.create(cachedWidth, fixedCount, baseWidth);
            } else {
                disposeSpan(spanConfig);
                spanConfig = MaxWidthSpanStrategy.create(cachedWidth, baseWidth, minWidth, maxWidth, stepCount);
            }
            // Clamping guarantees setSpanCount gets at least 1 and that widths and spacing are
            // never negative, so a strategy returning 0 spans still yields one column.
            spanConfig.spanCount = Math. max(1, spanConfig.spanCount);
            spanConfig.itemWidth = Math.max(0, spanConfig.itemWidth);
            spanConfig.spacing = Math.max(0, spanConfig.spacing);

            // The base grid's span count changes only inside this rebuild branch, keeping it equal
            // to spanConfig.spanCount.
            setSpanCount(spanConfig.spanCount);
        }
    }

    /**
     * Uses the RecyclerView's measured width when attached and getWidth() otherwise, minus start
     * and end padding.
     */
    protected int getAvailableWidth() {
        return (mRecyclerView == null ? getWidth(): mRecyclerView.getMeasuredWidth())
                - getPaddingStart() - getPaddingEnd();
    }

    @Override
    public void calculateItemDecorationsForChild(View child, Rect outRect) {
        if (mRecyclerView == null || spanConfig == null) {
            return;
        }
        int pos = mRecyclerView.getChildAdapterPosition(child);
        int row = mSpanSizeLookup.getSpanGroupIndex(pos, getSpanCount());
        // Equivalent to lastRowPadded or not on the last row: with lastRowPadded false, only items
        // in the final span group get a zero bottom inset.
        if (!(!lastRowPadded
                && row == mSpanSizeLookup.getSpanGroupIndex(getItemCount() - 1, getSpanCount()))) {
            // The bottom inset is written straight into the RecyclerView's stored decor insets for
            // this child before the base class runs.
            mRecyclerView.getItemDecorInsetsForChild(child).bottom = Math.round(bottomMargin);
        } else {
            mRecyclerView.getItemDecorInsetsForChild(child).bottom = 0;
        }
        int size = mSpanSizeLookup.getSpanSize(pos);
        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Width covers size cells minus the spacing after the last, matching the placement in
        // layoutDecoratedWithMargins.
        lp.width = Math.round((spanConfig.itemWidth + spanConfig.spacing)
                * size - spanConfig.spacing);
        super.calculateItemDecorationsForChild(child, outRect);
    }

    @Override
    public boolean canScrollVertically() {
        // Vertical scrolling is always reported as possible, whatever the orientation.
        return true;
    }

    /**
     * Passes a null context and attributes with zero style values to the base grid; only
     * subclasses or this package can construct it.
     */
    protected HyperGridLayoutManager() {
        super(null, null, 0, 0);
    }
}
