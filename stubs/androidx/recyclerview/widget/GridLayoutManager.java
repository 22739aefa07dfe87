// Stand-in for androidx.recyclerview.widget.GridLayoutManager (library not served here): only the members the app's layout managers call.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * A LinearLayoutManager whose chunks are rows (or columns) of up to spanCount cells.
 */
public class GridLayoutManager extends LinearLayoutManager {
    int mSpanCount = 1;
    int[] mCachedBorders;
    private View[] mSet;
    /**
     * In this stub, each cell's span index and span size live in these per-row arrays, and
     * children get the inherited plain RecyclerView.LayoutParams. The public class gives children
     * GridLayoutManager.LayoutParams, which carry mSpanIndex and mSpanSize.
     */
    private int[] mSetSpanIndex;
    private int[] mSetSpanSize;
    private final Rect mDecorInsets = new Rect();
    /** How many spans each item takes. */
    SpanSizeLookup mSpanSizeLookup = new DefaultSpanSizeLookup();

    /** Reads spanCount (and the LinearLayoutManager attributes) from the xml that declared it. */
    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The spanCount here is read only as a literal value from the app namespace in the xml,
        // and defStyleAttr and defStyleRes go unused. The public GridLayoutManager gets spanCount
        // through getProperties with the style arguments, so styles and resource references also
        // take effect there.
        super(context, attrs, defStyleAttr, defStyleRes);
        int spanCount = 1;
        if (attrs != null) {
            spanCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "spanCount", 1);
        }
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanCount(int spanCount) {
        if (spanCount == mSpanCount) {
            return;
        }
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
        requestLayout();
    }

    @Override
    void updateMeasurements() {
        int totalSpace;
        if (mOrientation == VERTICAL) {
            totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
        } else {
            totalSpace = getHeight() - getPaddingBottom() - getPaddingTop();
        }
        mCachedBorders = calculateItemBorders(mCachedBorders, mSpanCount, totalSpace);
    }

    /** Splits totalSpace into spanCount cells as evenly as whole pixels allow; borders[i] is where cell i starts. */
    static int[] calculateItemBorders(int[] cachedBorders, int spanCount, int totalSpace) {
        if (cachedBorders == null || cachedBorders.length != spanCount + 1
                || cachedBorders[cachedBorders.length - 1] != totalSpace) {
            cachedBorders = new int[spanCount + 1];
        }
        cachedBorders[0] = 0;
        int sizePerSpan = totalSpace / spanCount;
        int sizePerSpanRemainder = totalSpace % spanCount;
        int consumedPixels = 0;
        int additionalSize = 0;
        for (int i = 1; i <= spanCount; i++) {
            int itemSize = sizePerSpan;
            additionalSize += sizePerSpanRemainder;
            if (additionalSize > 0 && (spanCount - additionalSize) < sizePerSpanRemainder) {
                itemSize += 1;
                additionalSize -= spanCount;
            }
            consumedPixels += itemSize;
            cachedBorders[i] = consumedPixels;
        }
        return cachedBorders;
    }

    private int getSpaceForSpanRange(int startSpan, int spanSize) {
        if (mOrientation == VERTICAL && isLayoutRTL()) {
            return mCachedBorders[mSpanCount - startSpan] - mCachedBorders[mSpanCount - startSpan - spanSize];
        }
        return mCachedBorders[startSpan + spanSize] - mCachedBorders[startSpan];
    }

    @Override
    void layoutChunk(RecyclerView.Recycler recycler, RecyclerView.State state, LayoutState layoutState, LayoutChunkResult result) {
        // Here the borders are computed only when none exist yet. The public class recomputes them
        // on every chunk when the cross-axis measure mode is not EXACTLY, and in that case it also
        // re-guesses the cell size from the widest measured child.
        if (mCachedBorders == null) {
            updateMeasurements();
        }
        if (mSet == null || mSet.length != mSpanCount) {
            mSet = new View[mSpanCount];
            mSetSpanIndex = new int[mSpanCount];
            mSetSpanSize = new int[mSpanCount];
        }
        int otherDirSpecMode = mOrientationHelper.getModeInOther();
        boolean layingOutInPrimaryDirection = layoutState.mItemDirection == LayoutState.ITEM_DIRECTION_TAIL;
        int count = 0;
        int remainingSpan = mSpanCount;
        if (!layingOutInPrimaryDirection) {
            int itemSpanIndex = mSpanSizeLookup.getSpanIndex(layoutState.mCurrentPosition, mSpanCount);
            int itemSpanSize = mSpanSizeLookup.getSpanSize(layoutState.mCurrentPosition);
            remainingSpan = itemSpanIndex + itemSpanSize;
        }
        while (count < mSpanCount && layoutState.hasMore(state) && remainingSpan > 0) {
            int pos = layoutState.mCurrentPosition;
            int spanSize = mSpanSizeLookup.getSpanSize(pos);
            if (spanSize > mSpanCount) {
                throw new IllegalArgumentException("Item at position " + pos + " requires " + spanSize
                        + " spans but GridLayoutManager has only " + mSpanCount + " spans.");
            }
            remainingSpan -= spanSize;
            if (remainingSpan < 0) {
                break;
            }
            View view = layoutState.next(recycler);
            if (view == null) {
                break;
            }
            mSet[count] = view;
            mSetSpanIndex[count] = mSpanSizeLookup.getSpanIndex(pos, mSpanCount);
            mSetSpanSize[count] = spanSize;
            count++;
        }
        if (count == 0) {
            result.mFinished = true;
            return;
        }

        int maxSize = 0;
        for (int i = 0; i < count; i++) {
            View view = mSet[i];
            // When mScrapList is set, this stub adds no view at all. The public class adds such
            // views with addDisappearingView, at the end or at index 0.
            if (layoutState.mScrapList == null) {
                if (layingOutInPrimaryDirection) {
                    addView(view);
                } else {
                    addView(view, 0);
                }
            }
            calculateItemDecorationsForChild(view, mDecorInsets);
            measureChild(view, i, otherDirSpecMode, false);
            int size = mOrientationHelper.getDecoratedMeasurement(view);
            if (size > maxSize) {
                maxSize = size;
            }
        }
        // Every cell of the row is measured again at the row's size.
        for (int i = 0; i < count; i++) {
            View view = mSet[i];
            if (mOrientationHelper.getDecoratedMeasurement(view) != maxSize) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                Rect decorInsets = lp.mDecorInsets;
                int verticalInsets = decorInsets.top + decorInsets.bottom + lp.topMargin + lp.bottomMargin;
                int horizontalInsets = decorInsets.left + decorInsets.right + lp.leftMargin + lp.rightMargin;
                int totalSpaceInOther = getSpaceForSpanRange(mSetSpanIndex[i], mSetSpanSize[i]);
                int wSpec;
                int hSpec;
                if (mOrientation == VERTICAL) {
                    wSpec = getChildMeasureSpec(totalSpaceInOther, View.MeasureSpec.EXACTLY, horizontalInsets, lp.width, false);
                    hSpec = View.MeasureSpec.makeMeasureSpec(maxSize - verticalInsets, View.MeasureSpec.EXACTLY);
                } else {
                    wSpec = View.MeasureSpec.makeMeasureSpec(maxSize - horizontalInsets, View.MeasureSpec.EXACTLY);
                    hSpec = getChildMeasureSpec(totalSpaceInOther, View.MeasureSpec.EXACTLY, verticalInsets, lp.height, false);
                }
                view.measure(wSpec, hSpec);
            }
        }

        result.mConsumed = maxSize;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (mOrientation == VERTICAL) {
            if (layoutState.mLayoutDirection == LayoutState.LAYOUT_START) {
                bottom = layoutState.mOffset;
                top = bottom - maxSize;
            } else {
                top = layoutState.mOffset;
                bottom = top + maxSize;
            }
        } else {
            if (layoutState.mLayoutDirection == LayoutState.LAYOUT_START) {
                right = layoutState.mOffset;
                left = right - maxSize;
            } else {
                left = layoutState.mOffset;
                right = left + maxSize;
            }
        }
        for (int i = 0; i < count; i++) {
            View view = mSet[i];
            int spanIndex = mSetSpanIndex[i];
            if (mOrientation == VERTICAL) {
                if (isLayoutRTL()) {
                    right = getPaddingLeft() + mCachedBorders[mSpanCount - spanIndex];
                    left = right - mOrientationHelper.getDecoratedMeasurementInOther(view);
                } else {
                    left = getPaddingLeft() + mCachedBorders[spanIndex];
                    right = left + mOrientationHelper.getDecoratedMeasurementInOther(view);
                }
            } else {
                top = getPaddingTop() + mCachedBorders[spanIndex];
                bottom = top + mOrientationHelper.getDecoratedMeasurementInOther(view);
            }
            layoutDecoratedWithMargins(view, left, top, right, bottom);
            // This stub never sets mIgnoreConsumed. The public class sets it for removed or
            // changed items so that fill does not count their size during pre-layout.
            result.mFocusable |= view.hasFocusable();
        }
        Arrays.fill(mSet, null);
    }

    /**
     * The alreadyMeasured argument is ignored, so the view is always measured. The public class
     * uses that flag to choose between shouldReMeasureChild and shouldMeasureChild, and it can
     * skip a measure whose specs have not changed.
     */
    private void measureChild(View view, int setIndex, int otherDirParentSpecMode, boolean alreadyMeasured) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        Rect decorInsets = lp.mDecorInsets;
        int verticalInsets = decorInsets.top + decorInsets.bottom + lp.topMargin + lp.bottomMargin;
        int horizontalInsets = decorInsets.left + decorInsets.right + lp.leftMargin + lp.rightMargin;
        int availableSpaceInOther = getSpaceForSpanRange(mSetSpanIndex[setIndex], mSetSpanSize[setIndex]);
        int wSpec;
        int hSpec;
        if (mOrientation == VERTICAL) {
            wSpec = getChildMeasureSpec(availableSpaceInOther, otherDirParentSpecMode, horizontalInsets, lp.width, false);
            hSpec = getChildMeasureSpec(mOrientationHelper.getTotalSpace(), getHeightMode(), verticalInsets, lp.height, true);
        } else {
            hSpec = getChildMeasureSpec(availableSpaceInOther, otherDirParentSpecMode, verticalInsets, lp.height, false);
            wSpec = getChildMeasureSpec(mOrientationHelper.getTotalSpace(), getWidthMode(), horizontalInsets, lp.width, true);
        }
        view.measure(wSpec, hSpec);
    }

    /** Tells how many spans each item takes, and from that each item's span and row. */
    public abstract static class SpanSizeLookup {
        /** The number of spans the item at this position takes. */
        public abstract int getSpanSize(int position);

        /** The span the item at this position starts in. */
        public int getSpanIndex(int position, int spanCount) {
            int positionSpanSize = getSpanSize(position);
            if (positionSpanSize == spanCount) {
                return 0;
            }
            int span = 0;
            for (int i = 0; i < position; i++) {
                int size = getSpanSize(i);
                span += size;
                if (span == spanCount) {
                    span = 0;
                } else if (span > spanCount) {
                    span = size;
                }
            }
            if (span + positionSpanSize <= spanCount) {
                return span;
            }
            return 0;
        }

        /** The row (or column) the item at this position is in. */
        public int getSpanGroupIndex(int adapterPosition, int spanCount) {
            int span = 0;
            int group = 0;
            int positionSpanSize = getSpanSize(adapterPosition);
            for (int i = 0; i < adapterPosition; i++) {
                int size = getSpanSize(i);
                span += size;
                if (span == spanCount) {
                    span = 0;
                    group++;
                } else if (span > spanCount) {
                    span = size;
                    group++;
                }
            }
            if (span + positionSpanSize > spanCount) {
                group++;
            }
            return group;
        }
    }

    /** Every item takes one span. */
    public static final class DefaultSpanSizeLookup extends SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }

        @Override
        public int getSpanIndex(int position, int spanCount) {
            return position % spanCount;
        }
    }
}
