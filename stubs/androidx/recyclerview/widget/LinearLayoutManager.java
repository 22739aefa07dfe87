// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (library not served here): only the members the app's layout managers call, under their obfuscated names.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Lays the items out one after another along one axis, filling from an anchor item towards both
 * ends and recycling the views that scroll out. Obfuscated names: u the OrientationHelper,
 * x shouldReverseLayout, W1 fill, q2 layoutChunk, o2 isLayoutRTL.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = OrientationHelper.HORIZONTAL;
    public static final int VERTICAL = OrientationHelper.VERTICAL;
    static final int INVALID_OFFSET = Integer.MIN_VALUE;

    int mOrientation = VERTICAL;
    /** The OrientationHelper of the primary axis (mOrientationHelper). */
    OrientationHelper u;
    /** Whether items run from the end towards the start (mShouldReverseLayout). */
    boolean x;
    private boolean mReverseLayout;
    private c_2 mLayoutState;
    private final b_2 mLayoutChunkResult = new b_2();
    int mPendingScrollPosition = RecyclerView.NO_POSITION;

    /** What one layoutChunk consumed (LayoutChunkResult): a mConsumed, b mFinished, c mIgnoreConsumed, d mFocusable. */
    public static class b_2 {
        public int a;
        public boolean b;
        public boolean c;
        public boolean d;

        /** resetInternal. */
        void a() {
            a = 0;
            b = false;
            c = false;
            d = false;
        }
    }

    /**
     * The state of a fill pass (LayoutState): a mRecycle, b mOffset, c mAvailable, d mCurrentPosition,
     * e mItemDirection, f mLayoutDirection, g mScrollingOffset, h mExtraFillSpace, i mNoRecycleSpace,
     * j mIsPreLayout, k mLastScrollDelta, l mScrapList, m mInfinite.
     */
    public static class c_2 {
        static final int LAYOUT_START = -1;
        static final int LAYOUT_END = 1;
        static final int ITEM_DIRECTION_HEAD = -1;
        static final int ITEM_DIRECTION_TAIL = 1;
        static final int SCROLLING_OFFSET_NaN = Integer.MIN_VALUE;

        boolean a = true;
        int b;
        int c;
        int d;
        int e;
        int f;
        int g;
        int h = 0;
        int i = 0;
        boolean j = false;
        int k;
        List<RecyclerView.ViewHolder> l = null;
        boolean m;

        /** hasMore: whether the current position is an item. */
        boolean c(RecyclerView.State state) {
            return d >= 0 && d < state.getItemCount();
        }

        /** The view of the current position; moves the position on by the item direction. */
        View next(RecyclerView.Recycler recycler) {
            View view = recycler.getViewForPosition(d);
            d += e;
            return view;
        }
    }

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        setOrientation(orientation);
        mReverseLayout = reverseLayout;
    }

    /** Reads android:orientation and reverseLayout from the xml that declared the layout manager. */
    public LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int orientation = VERTICAL;
        boolean reverse = false;
        if (attrs != null) {
            orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", VERTICAL);
            reverse = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "reverseLayout", false);
        }
        setOrientation(orientation);
        mReverseLayout = reverse;
    }

    void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        if (orientation != mOrientation || u == null) {
            mOrientation = orientation;
            u = OrientationHelper.createOrientationHelper(this, orientation);
            requestLayout();
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    /** isLayoutRTL. */
    protected boolean o2() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private void resolveShouldLayoutReverse() {
        if (mOrientation == VERTICAL || !o2()) {
            x = mReverseLayout;
        } else {
            x = !mReverseLayout;
        }
    }

    private void ensureLayoutState() {
        if (mLayoutState == null) {
            mLayoutState = new c_2();
        }
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        ensureLayoutState();
        mLayoutState.a = false;
        resolveShouldLayoutReverse();
        updateMeasurements();

        // The anchor: a pending scroll target, else the first child in layout order, else the first item.
        boolean layoutFromEnd = x;
        int anchorPosition;
        int anchorCoordinate;
        if (mPendingScrollPosition >= 0 && mPendingScrollPosition < state.getItemCount()) {
            anchorPosition = mPendingScrollPosition;
            anchorCoordinate = layoutFromEnd ? u.i() : u.m();
        } else if (getChildCount() > 0) {
            View child = layoutFromEnd ? getChildClosestToEnd() : getChildClosestToStart();
            anchorPosition = getPosition(child);
            anchorCoordinate = layoutFromEnd ? u.d(child) : u.g(child);
            if (anchorPosition < 0 || anchorPosition >= state.getItemCount()) {
                anchorPosition = layoutFromEnd ? state.getItemCount() - 1 : 0;
                anchorCoordinate = layoutFromEnd ? u.i() : u.m();
            }
        } else {
            anchorPosition = layoutFromEnd ? state.getItemCount() - 1 : 0;
            anchorCoordinate = layoutFromEnd ? u.i() : u.m();
        }

        detachAndScrapAttachedViews(recycler);
        mLayoutState.m = resolveIsInfinite();
        mLayoutState.j = state.isPreLayout();
        int startOffset;
        int endOffset;
        int extraForStart = 0;
        int extraForEnd = 0;
        if (layoutFromEnd) {
            updateLayoutStateToFillStart(anchorPosition, anchorCoordinate);
            mLayoutState.h = extraForStart;
            W1(recycler, mLayoutState, state, false);
            startOffset = mLayoutState.b;
            int firstElement = mLayoutState.d;
            if (mLayoutState.c > 0) {
                extraForEnd += mLayoutState.c;
            }
            updateLayoutStateToFillEnd(anchorPosition, anchorCoordinate);
            mLayoutState.h = extraForEnd;
            mLayoutState.d += mLayoutState.e;
            W1(recycler, mLayoutState, state, false);
            endOffset = mLayoutState.b;
            if (mLayoutState.c > 0) {
                extraForStart = mLayoutState.c;
                updateLayoutStateToFillStart(firstElement, startOffset);
                mLayoutState.h = extraForStart;
                W1(recycler, mLayoutState, state, false);
                startOffset = mLayoutState.b;
            }
        } else {
            updateLayoutStateToFillEnd(anchorPosition, anchorCoordinate);
            mLayoutState.h = extraForEnd;
            W1(recycler, mLayoutState, state, false);
            endOffset = mLayoutState.b;
            int lastElement = mLayoutState.d;
            if (mLayoutState.c > 0) {
                extraForStart += mLayoutState.c;
            }
            updateLayoutStateToFillStart(anchorPosition, anchorCoordinate);
            mLayoutState.h = extraForStart;
            mLayoutState.d += mLayoutState.e;
            W1(recycler, mLayoutState, state, false);
            startOffset = mLayoutState.b;
            if (mLayoutState.c > 0) {
                extraForEnd = mLayoutState.c;
                updateLayoutStateToFillEnd(lastElement, endOffset);
                mLayoutState.h = extraForEnd;
                W1(recycler, mLayoutState, state, false);
                endOffset = mLayoutState.b;
            }
        }

        // Close a gap left at either end, e.g. after the last items were laid out from the top.
        if (getChildCount() > 0) {
            int fixOffset;
            if (x) {
                fixOffset = fixLayoutEndGap(endOffset, recycler, state, true);
                startOffset += fixOffset;
                fixLayoutStartGap(startOffset, recycler, state, false);
            } else {
                fixOffset = fixLayoutStartGap(startOffset, recycler, state, true);
                endOffset += fixOffset;
                fixLayoutEndGap(endOffset, recycler, state, false);
            }
        }
        mPendingScrollPosition = RecyclerView.NO_POSITION;
    }

    /** Hook for subclasses that size their cells from the available space before filling. */
    void updateMeasurements() {
    }

    private boolean resolveIsInfinite() {
        return u.k() == View.MeasureSpec.UNSPECIFIED && u.h() == 0;
    }

    private int fixLayoutEndGap(int endOffset, RecyclerView.Recycler recycler, RecyclerView.State state, boolean canOffsetChildren) {
        int gap = u.i() - endOffset;
        if (gap <= 0) {
            return 0;
        }
        int fixOffset = -scrollBy(-gap, recycler, state);
        endOffset += fixOffset;
        if (canOffsetChildren) {
            gap = u.i() - endOffset;
            if (gap > 0) {
                u.offsetChildren(gap);
                return gap + fixOffset;
            }
        }
        return fixOffset;
    }

    private int fixLayoutStartGap(int startOffset, RecyclerView.Recycler recycler, RecyclerView.State state, boolean canOffsetChildren) {
        int gap = startOffset - u.m();
        if (gap <= 0) {
            return 0;
        }
        int fixOffset = -scrollBy(gap, recycler, state);
        startOffset += fixOffset;
        if (canOffsetChildren) {
            gap = startOffset - u.m();
            if (gap > 0) {
                u.offsetChildren(-gap);
                return fixOffset - gap;
            }
        }
        return fixOffset;
    }

    private void updateLayoutStateToFillEnd(int itemPosition, int offset) {
        mLayoutState.c = u.i() - offset;
        mLayoutState.e = x ? c_2.ITEM_DIRECTION_HEAD : c_2.ITEM_DIRECTION_TAIL;
        mLayoutState.d = itemPosition;
        mLayoutState.f = c_2.LAYOUT_END;
        mLayoutState.b = offset;
        mLayoutState.g = c_2.SCROLLING_OFFSET_NaN;
    }

    private void updateLayoutStateToFillStart(int itemPosition, int offset) {
        mLayoutState.c = offset - u.m();
        mLayoutState.d = itemPosition;
        mLayoutState.e = x ? c_2.ITEM_DIRECTION_TAIL : c_2.ITEM_DIRECTION_HEAD;
        mLayoutState.f = c_2.LAYOUT_START;
        mLayoutState.b = offset;
        mLayoutState.g = c_2.SCROLLING_OFFSET_NaN;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mOrientation == VERTICAL) {
            return 0;
        }
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mOrientation == HORIZONTAL) {
            return 0;
        }
        return scrollBy(dy, recycler, state);
    }

    int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        ensureLayoutState();
        updateMeasurements();
        mLayoutState.a = true;
        int layoutDirection = delta > 0 ? c_2.LAYOUT_END : c_2.LAYOUT_START;
        int absDelta = Math.abs(delta);
        updateLayoutState(layoutDirection, absDelta, state);
        int consumed = mLayoutState.g + W1(recycler, mLayoutState, state, false);
        if (consumed < 0) {
            return 0;
        }
        int scrolled = absDelta > consumed ? layoutDirection * consumed : delta;
        u.offsetChildren(-scrolled);
        mLayoutState.k = scrolled;
        return scrolled;
    }

    private void updateLayoutState(int layoutDirection, int requiredSpace, RecyclerView.State state) {
        mLayoutState.m = resolveIsInfinite();
        mLayoutState.f = layoutDirection;
        mLayoutState.h = 0;
        mLayoutState.i = 0;
        int scrollingOffset;
        if (layoutDirection == c_2.LAYOUT_END) {
            mLayoutState.h += u.getEndPadding();
            View child = getChildClosestToEnd();
            mLayoutState.e = x ? c_2.ITEM_DIRECTION_HEAD : c_2.ITEM_DIRECTION_TAIL;
            mLayoutState.d = getPosition(child) + mLayoutState.e;
            mLayoutState.b = u.d(child);
            scrollingOffset = u.d(child) - u.i();
        } else {
            View child = getChildClosestToStart();
            mLayoutState.h += u.m();
            mLayoutState.e = x ? c_2.ITEM_DIRECTION_TAIL : c_2.ITEM_DIRECTION_HEAD;
            mLayoutState.d = getPosition(child) + mLayoutState.e;
            mLayoutState.b = u.g(child);
            scrollingOffset = -u.g(child) + u.m();
        }
        mLayoutState.c = requiredSpace - scrollingOffset;
        mLayoutState.g = scrollingOffset;
    }

    private View getChildClosestToStart() {
        return getChildAt(x ? getChildCount() - 1 : 0);
    }

    private View getChildClosestToEnd() {
        return getChildAt(x ? 0 : getChildCount() - 1);
    }

    /** fill: lays out chunks until the available space (plus extra) is used or the items run out; returns the space used. */
    int W1(RecyclerView.Recycler recycler, c_2 layoutState, RecyclerView.State state, boolean stopOnFocusable) {
        int start = layoutState.c;
        if (layoutState.g != c_2.SCROLLING_OFFSET_NaN) {
            if (layoutState.c < 0) {
                layoutState.g += layoutState.c;
            }
            recycleByLayoutState(recycler, layoutState);
        }
        int remainingSpace = layoutState.c + layoutState.h;
        b_2 layoutChunkResult = mLayoutChunkResult;
        while ((layoutState.m || remainingSpace > 0) && layoutState.c(state)) {
            layoutChunkResult.a();
            q2(recycler, state, layoutState, layoutChunkResult);
            if (layoutChunkResult.b) {
                break;
            }
            layoutState.b += layoutChunkResult.a * layoutState.f;
            if (!layoutChunkResult.c || layoutState.l != null || !state.isPreLayout()) {
                layoutState.c -= layoutChunkResult.a;
                remainingSpace -= layoutChunkResult.a;
            }
            if (layoutState.g != c_2.SCROLLING_OFFSET_NaN) {
                layoutState.g += layoutChunkResult.a;
                if (layoutState.c < 0) {
                    layoutState.g += layoutState.c;
                }
                recycleByLayoutState(recycler, layoutState);
            }
            if (stopOnFocusable && layoutChunkResult.d) {
                break;
            }
        }
        return start - layoutState.c;
    }

    /** layoutChunk: adds, measures and places the next item. */
    void q2(RecyclerView.Recycler recycler, RecyclerView.State state, c_2 layoutState, b_2 result) {
        View view = layoutState.next(recycler);
        if (view == null) {
            result.b = true;
            return;
        }
        if (x == (layoutState.f == c_2.LAYOUT_START)) {
            addView(view);
        } else {
            addView(view, 0);
        }
        measureChildWithMargins(view, 0, 0);
        result.a = u.getDecoratedMeasurement(view);
        int left;
        int top;
        int right;
        int bottom;
        if (mOrientation == VERTICAL) {
            if (o2()) {
                right = getWidth() - getPaddingRight();
                left = right - u.getDecoratedMeasurementInOther(view);
            } else {
                left = getPaddingLeft();
                right = left + u.getDecoratedMeasurementInOther(view);
            }
            if (layoutState.f == c_2.LAYOUT_START) {
                bottom = layoutState.b;
                top = layoutState.b - result.a;
            } else {
                top = layoutState.b;
                bottom = layoutState.b + result.a;
            }
        } else {
            top = getPaddingTop();
            bottom = top + u.getDecoratedMeasurementInOther(view);
            if (layoutState.f == c_2.LAYOUT_START) {
                right = layoutState.b;
                left = layoutState.b - result.a;
            } else {
                left = layoutState.b;
                right = layoutState.b + result.a;
            }
        }
        layoutDecoratedWithMargins(view, left, top, right, bottom);
        result.d = view.hasFocusable();
    }

    private void recycleByLayoutState(RecyclerView.Recycler recycler, c_2 layoutState) {
        if (!layoutState.a || layoutState.m) {
            return;
        }
        if (layoutState.f == c_2.LAYOUT_START) {
            recycleViewsFromEnd(recycler, layoutState.g, layoutState.i);
        } else {
            recycleViewsFromStart(recycler, layoutState.g, layoutState.i);
        }
    }

    private void recycleViewsFromStart(RecyclerView.Recycler recycler, int scrollingOffset, int noRecycleSpace) {
        if (scrollingOffset < 0) {
            return;
        }
        int limit = scrollingOffset - noRecycleSpace;
        int childCount = getChildCount();
        if (x) {
            for (int i = childCount - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (u.d(child) > limit || u.p(child) > limit) {
                    recycleChildren(recycler, childCount - 1, i);
                    return;
                }
            }
        } else {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (u.d(child) > limit || u.p(child) > limit) {
                    recycleChildren(recycler, 0, i);
                    return;
                }
            }
        }
    }

    private void recycleViewsFromEnd(RecyclerView.Recycler recycler, int scrollingOffset, int noRecycleSpace) {
        if (scrollingOffset < 0) {
            return;
        }
        int limit = u.h() - scrollingOffset + noRecycleSpace;
        int childCount = getChildCount();
        if (x) {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (u.g(child) < limit || u.q(child) < limit) {
                    recycleChildren(recycler, 0, i);
                    return;
                }
            }
        } else {
            for (int i = childCount - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (u.g(child) < limit || u.q(child) < limit) {
                    recycleChildren(recycler, childCount - 1, i);
                    return;
                }
            }
        }
    }

    private void recycleChildren(RecyclerView.Recycler recycler, int startIndex, int endIndex) {
        if (startIndex == endIndex) {
            return;
        }
        if (endIndex > startIndex) {
            for (int i = endIndex - 1; i >= startIndex; i--) {
                removeAndRecycleViewAt(i, recycler);
            }
        } else {
            for (int i = startIndex; i > endIndex; i--) {
                removeAndRecycleViewAt(i, recycler);
            }
        }
    }

    // ---- scroll bars: estimated from the laid-out children ----

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return computeScrollExtent(state);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return computeScrollOffset(state);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return computeScrollRange(state);
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return computeScrollExtent(state);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return computeScrollOffset(state);
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return computeScrollRange(state);
    }

    private int computeScrollExtent(RecyclerView.State state) {
        if (getChildCount() == 0 || state.getItemCount() == 0) {
            return 0;
        }
        View start = getChildClosestToStart();
        View end = getChildClosestToEnd();
        return Math.min(u.n(), u.d(end) - u.g(start));
    }

    private int computeScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0 || state.getItemCount() == 0) {
            return 0;
        }
        View start = getChildClosestToStart();
        View end = getChildClosestToEnd();
        int minPosition = Math.min(getPosition(start), getPosition(end));
        int maxPosition = Math.max(getPosition(start), getPosition(end));
        int itemsBefore = x ? Math.max(0, state.getItemCount() - maxPosition - 1) : Math.max(0, minPosition);
        int laidOutArea = Math.abs(u.d(end) - u.g(start));
        int itemRange = Math.abs(getPosition(start) - getPosition(end)) + 1;
        float avgSizePerRow = (float) laidOutArea / itemRange;
        return Math.round(itemsBefore * avgSizePerRow + (u.m() - u.g(start)));
    }

    private int computeScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0 || state.getItemCount() == 0) {
            return 0;
        }
        View start = getChildClosestToStart();
        View end = getChildClosestToEnd();
        int laidOutArea = u.d(end) - u.g(start);
        int laidOutRange = Math.abs(getPosition(start) - getPosition(end)) + 1;
        return (int) ((float) laidOutArea / laidOutRange * state.getItemCount());
    }
}
