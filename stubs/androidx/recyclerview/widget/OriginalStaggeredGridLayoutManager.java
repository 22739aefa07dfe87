// Stand-in for androidx.recyclerview.widget.OriginalStaggeredGridLayoutManager (a renamed StaggeredGridLayoutManager; library not served here): only the members the app's layout managers call.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Lays items out in spanCount lanes, each item in the lane that ends first. Item placements are
 * kept from the first item on, so scrolling back finds every item where it was. Each pass fills the
 * lines that updateLayoutState puts in the layout state: mStartLine and mEndLine.
 */
public class OriginalStaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = OrientationHelper.HORIZONTAL;
    public static final int VERTICAL = OrientationHelper.VERTICAL;

    private int mSpanCount = 1;
    private int mOrientation;
    /** The OrientationHelper of the scrolling axis. */
    OrientationHelper mPrimaryOrientation;
    private OrientationHelper mSecondaryOrientation;
    /** Whether the first item sits at the end. */
    boolean mShouldReverseLayout;
    private boolean mReverseLayout;
    private LayoutState mLayoutState;
    private int mPendingScrollPosition = RecyclerView.NO_POSITION;

    private int[] mItemLane = new int[0];
    private int[] mItemStart = new int[0];
    private int[] mItemSize = new int[0];
    private int mPlacedCount;
    private int[] mLaneEnd = new int[1];
    /** How far the content is scrolled along the primary axis, from the first item's start. */
    private int mScrollOffset;
    private final SparseArray<View> mMeasuredViews = new SparseArray<>();

    /** Reads android:orientation, spanCount and reverseLayout from the xml that declared it. */
    public OriginalStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int orientation = VERTICAL;
        int spanCount = 1;
        boolean reverse = false;
        if (attrs != null) {
            orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", VERTICAL);
            spanCount = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "spanCount", 1);
            reverse = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "reverseLayout", false);
        }
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation.");
        }
        mOrientation = orientation;
        mPrimaryOrientation = OrientationHelper.createOrientationHelper(this, orientation);
        mSecondaryOrientation = OrientationHelper.createOrientationHelper(this, 1 - orientation);
        mSpanCount = Math.max(1, spanCount);
        mLaneEnd = new int[mSpanCount];
        mReverseLayout = reverse;
    }

    /**
     * In this stub this returns plain RecyclerView.LayoutParams, unlike
     * StaggeredGridLayoutManager, which returns its own LayoutParams that carry the span and the
     * full-span flag, so no item here can cover all lanes.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        if (mOrientation == HORIZONTAL) {
            return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * This is fixed at true in this stub, while the library returns true only while the gap
     * strategy is not GAP_HANDLING_NONE.
     */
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

    /** The layout state that updateLayoutState fills. */
    LayoutState getLayoutState() {
        if (mLayoutState == null) {
            mLayoutState = new LayoutState();
        }
        return mLayoutState;
    }

    /** The lines the next fill reaches, from the anchor position and a smooth scroll's target. */
    protected void updateLayoutState(int anchorPosition, RecyclerView.State state) {
        LayoutState layoutState = getLayoutState();
        layoutState.mAvailable = 0;
        layoutState.mCurrentPosition = anchorPosition;
        int startExtra = 0;
        int endExtra = 0;
        if (isSmoothScrolling()) {
            int targetPos = state.getTargetScrollPosition();
            if (targetPos != RecyclerView.NO_POSITION) {
                if (mShouldReverseLayout == targetPos < anchorPosition) {
                    endExtra = mPrimaryOrientation.getTotalSpace();
                } else {
                    startExtra = mPrimaryOrientation.getTotalSpace();
                }
            }
        }
        if (getClipToPadding()) {
            layoutState.mStartLine = mPrimaryOrientation.getStartAfterPadding() - startExtra;
            layoutState.mEndLine = mPrimaryOrientation.getEndAfterPadding() + endExtra;
        } else {
            layoutState.mEndLine = mPrimaryOrientation.getEnd() + endExtra;
            layoutState.mStartLine = -startExtra;
        }
        layoutState.mStopInFocusable = false;
        layoutState.mRecycle = true;
        layoutState.mInfinite = mPrimaryOrientation.getMode() == View.MeasureSpec.UNSPECIFIED && mPrimaryOrientation.getEnd() == 0;
    }

    private void resolveShouldLayoutReverse() {
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        mShouldReverseLayout = (mOrientation == VERTICAL || !rtl) ? mReverseLayout : !mReverseLayout;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        requestLayout();
    }

    /**
     * Each pass here drops every placement and places items again from position 0 past the anchor,
     * each in the lane that ends first at that moment. StaggeredGridLayoutManager instead keeps
     * span assignments across passes and fills outward from an anchor.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            resetPlacements(0);
            mScrollOffset = 0;
            return;
        }
        resolveShouldLayoutReverse();
        // Keep the first shown item where it is, or go to the pending scroll target.
        int anchor = firstAttachedPosition();
        int anchorDelta = 0;
        if (anchor != RecyclerView.NO_POSITION && anchor < mPlacedCount) {
            anchorDelta = mScrollOffset - mItemStart[anchor];
        }
        if (mPendingScrollPosition >= 0 && mPendingScrollPosition < itemCount) {
            anchor = mPendingScrollPosition;
            anchorDelta = 0;
        }
        if (anchor == RecyclerView.NO_POSITION || anchor >= itemCount) {
            anchor = 0;
            anchorDelta = 0;
        }
        mPendingScrollPosition = RecyclerView.NO_POSITION;
        detachAndScrapAttachedViews(recycler);
        // Sizes and the data may have changed: place every item again up to the anchor.
        resetPlacements(itemCount);
        placeItems(recycler, state, anchor, Integer.MIN_VALUE);
        mScrollOffset = Math.max(0, mItemStart[anchor] + anchorDelta);
        placeItems(recycler, state, -1, mScrollOffset + mPrimaryOrientation.getTotalSpace());
        mScrollOffset = clampScroll(mScrollOffset, state);
        updateLayoutState(anchor, state);
        layoutWindow(recycler, state);
    }

    private int firstAttachedPosition() {
        int min = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            int pos = getPosition(getChildAt(i));
            if (pos != RecyclerView.NO_POSITION && (min == RecyclerView.NO_POSITION || pos < min)) {
                min = pos;
            }
        }
        return min;
    }

    private void resetPlacements(int itemCount) {
        if (mItemLane.length < itemCount) {
            mItemLane = new int[itemCount];
            mItemStart = new int[itemCount];
            mItemSize = new int[itemCount];
        }
        mPlacedCount = 0;
        if (mLaneEnd.length != mSpanCount) {
            mLaneEnd = new int[mSpanCount];
        }
        Arrays.fill(mLaneEnd, 0);
        recycleMeasuredViews();
    }

    /** Places items in order until the given position is placed and every lane reaches contentEnd. */
    private void placeItems(RecyclerView.Recycler recycler, RecyclerView.State state, int untilPosition, int contentEnd) {
        int itemCount = state.getItemCount();
        while (mPlacedCount < itemCount && (mPlacedCount <= untilPosition || minLaneEnd() <= contentEnd)) {
            int p = mPlacedCount;
            View view = obtainMeasured(recycler, p);
            int size = mPrimaryOrientation.getDecoratedMeasurement(view);
            int lane = 0;
            for (int i = 1; i < mSpanCount; i++) {
                if (mLaneEnd[i] < mLaneEnd[lane]) {
                    lane = i;
                }
            }
            mItemLane[p] = lane;
            mItemStart[p] = mLaneEnd[lane];
            mItemSize[p] = size;
            mLaneEnd[lane] += size;
            mPlacedCount++;
        }
    }

    private int minLaneEnd() {
        int min = Integer.MAX_VALUE;
        for (int end : mLaneEnd) {
            min = Math.min(min, end);
        }
        return min;
    }

    private int maxLaneEnd() {
        int max = 0;
        for (int end : mLaneEnd) {
            max = Math.max(max, end);
        }
        return max;
    }

    private int laneSize() {
        return mSecondaryOrientation.getTotalSpace() / mSpanCount;
    }

    /** The view of a position, measured at its lane's width; kept until this pass places or drops it. */
    private View obtainMeasured(RecyclerView.Recycler recycler, int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getPosition(child) == position) {
                return child;
            }
        }
        View view = mMeasuredViews.get(position);
        if (view == null) {
            view = recycler.getViewForPosition(position);
            mMeasuredViews.put(position, view);
        }
        measureInLane(view);
        return view;
    }

    private void measureInLane(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        android.graphics.Rect insets = mRecyclerView.getItemDecorInsetsForChild(view);
        int laneSize = laneSize();
        int wSpec;
        int hSpec;
        if (mOrientation == VERTICAL) {
            wSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.max(0, laneSize - insets.left - insets.right - lp.leftMargin - lp.rightMargin), View.MeasureSpec.EXACTLY);
            hSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                    insets.top + insets.bottom + lp.topMargin + lp.bottomMargin, lp.height, true);
        } else {
            hSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.max(0, laneSize - insets.top - insets.bottom - lp.topMargin - lp.bottomMargin), View.MeasureSpec.EXACTLY);
            wSpec = getChildMeasureSpec(getWidth(), getWidthMode(),
                    insets.left + insets.right + lp.leftMargin + lp.rightMargin, lp.width, true);
        }
        view.measure(wSpec, hSpec);
    }

    private void recycleMeasuredViews() {
        RecyclerView.Recycler recycler = mRecyclerView != null ? mRecyclerView.mRecycler : null;
        for (int i = 0; i < mMeasuredViews.size(); i++) {
            View view = mMeasuredViews.valueAt(i);
            if (recycler != null && view.getParent() == null) {
                recycler.recycleView(view);
            }
        }
        mMeasuredViews.clear();
    }

    private int clampScroll(int offset, RecyclerView.State state) {
        offset = Math.max(0, offset);
        if (mPlacedCount == state.getItemCount()) {
            offset = Math.min(offset, Math.max(0, maxLaneEnd() - mPrimaryOrientation.getTotalSpace()));
        }
        return offset;
    }

    /** Attaches and places the items between the layout state's lines, and recycles the others. */
    private void layoutWindow(RecyclerView.Recycler recycler, RecyclerView.State state) {
        LayoutState ls = getLayoutState();
        int startAfterPadding = mPrimaryOrientation.getStartAfterPadding();
        int endAfterPadding = mPrimaryOrientation.getEndAfterPadding();
        int contentStart;
        int contentEnd;
        if (mShouldReverseLayout) {
            contentStart = mScrollOffset + (endAfterPadding - ls.mEndLine);
            contentEnd = mScrollOffset + (endAfterPadding - ls.mStartLine);
        } else {
            contentStart = mScrollOffset + (ls.mStartLine - startAfterPadding);
            contentEnd = mScrollOffset + (ls.mEndLine - startAfterPadding);
        }
        if (ls.mInfinite) {
            placeItems(recycler, state, state.getItemCount() - 1, Integer.MAX_VALUE);
        } else {
            placeItems(recycler, state, -1, contentEnd);
        }
        // Children that left the window go back to the pool.
        if (ls.mRecycle && !ls.mInfinite) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                int p = getPosition(child);
                if (p < 0 || p >= mPlacedCount || !inWindow(p, contentStart, contentEnd)) {
                    removeAndRecycleView(child, recycler);
                }
            }
        }
        int laneSize = laneSize();
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (int p = 0; p < mPlacedCount; p++) {
            if (!ls.mInfinite && !inWindow(p, contentStart, contentEnd)) {
                continue;
            }
            View view = obtainMeasured(recycler, p);
            if (!isAttachedChild(view)) {
                addView(view);
            }
            mMeasuredViews.remove(p);
            int primaryStart;
            if (mShouldReverseLayout) {
                primaryStart = endAfterPadding - (mItemStart[p] - mScrollOffset) - mItemSize[p];
            } else {
                primaryStart = startAfterPadding + (mItemStart[p] - mScrollOffset);
            }
            int primaryEnd = primaryStart + mItemSize[p];
            int lane = mItemLane[p];
            int otherStart;
            if (mOrientation == VERTICAL && rtl) {
                otherStart = mSecondaryOrientation.getEndAfterPadding() - (lane + 1) * laneSize;
            } else {
                otherStart = mSecondaryOrientation.getStartAfterPadding() + lane * laneSize;
            }
            int otherEnd = otherStart + mSecondaryOrientation.getDecoratedMeasurementInOther(view);
            if (mOrientation == VERTICAL) {
                layoutDecoratedWithMargins(view, otherStart, primaryStart, otherEnd, primaryEnd);
            } else {
                layoutDecoratedWithMargins(view, primaryStart, otherStart, primaryEnd, otherEnd);
            }
        }
        recycleMeasuredViews();
    }

    private boolean isAttachedChild(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    private boolean inWindow(int p, int contentStart, int contentEnd) {
        return mItemStart[p] < contentEnd && mItemStart[p] + mItemSize[p] > contentStart;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == VERTICAL ? scrollBy(dy, recycler, state) : 0;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return mOrientation == HORIZONTAL ? scrollBy(dx, recycler, state) : 0;
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        int contentDelta = mShouldReverseLayout ? -delta : delta;
        int newOffset = Math.max(0, mScrollOffset + contentDelta);
        placeItems(recycler, state, -1, newOffset + mPrimaryOrientation.getTotalSpace());
        newOffset = clampScroll(newOffset, state);
        int consumed = newOffset - mScrollOffset;
        mScrollOffset = newOffset;
        int scrolled = mShouldReverseLayout ? -consumed : consumed;
        mPrimaryOrientation.offsetChildren(-scrolled);
        int anchor = firstAttachedPosition();
        updateLayoutState(anchor == RecyclerView.NO_POSITION ? 0 : anchor, state);
        layoutWindow(recycler, state);
        return scrolled;
    }

    /**
     * In this stub the offset is the exact distance scrolled from the first item's placement, and
     * the extent is the whole primary space. The library estimates both from the visible children
     * through ScrollbarHelper.
     */
    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : mScrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : mPrimaryOrientation.getTotalSpace();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return computeScrollRange(state);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : mScrollOffset;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : mPrimaryOrientation.getTotalSpace();
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return computeScrollRange(state);
    }

    /**
     * When not every item is placed yet, this stub extrapolates from the average placed item: 10
     * placed items ending at 2000 out of 50 give (2000 / 10) * 50 = 10000. The library estimates
     * the range through ScrollbarHelper instead.
     */
    private int computeScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0 || mPlacedCount == 0) {
            return 0;
        }
        int placedEnd = maxLaneEnd();
        if (mPlacedCount >= state.getItemCount()) {
            return placedEnd;
        }
        return (int) ((float) placedEnd / mPlacedCount * state.getItemCount());
    }
}
