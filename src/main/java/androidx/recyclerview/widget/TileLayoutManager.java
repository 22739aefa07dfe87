/*
 * Lays out a vertically scrolling list whose optional leading tile view sits at adapter position
 * 0, and tracks scrolling in mScrollOffset rather than reading it from child positions.
 * onLayoutChildren scraps every child, clamps the offset into the scrollable range and attaches
 * the tile only when the offset is near the start. scrollVerticallyBy clamps each delta, shifts
 * the children, re-adds the tile near the top and recycles recyclable children that lie more than
 * a buffer outside the visible band. mAttachedPositions must be updated in step with every view
 * add and removal. The scroll-bar queries report the available height, the offset and
 * getTotalSize.
 */
package androidx.recyclerview.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;

public class TileLayoutManager extends RecyclerView.LayoutManager {

    private float mItemHeight;

    private float mItemSpacing;

    /**
     * Extra leading space, added both to the total content size and to the threshold that decides
     * whether the tile is attached.
     */
    private int mStartOffset;

    /**
     * When true, position 0 is handled as the tile view and the item positions start at 1.
     */
    private boolean mFillStart;

    /**
     * Multiplier on mItemHeight + mItemSpacing that sizes the off-screen buffer; for example, 2 ×
     * (40 + 8) gives a 96-pixel buffer.
     */
    private int mTileSize;

    /**
     * Pixels scrolled from the top, kept between 0 and max(totalSize, availSpace) - availSpace.
     */
    private int mScrollOffset;

    /**
     * Adapter positions that are currently attached; position 0 is checked so the tile is never
     * added twice.
     */
    private HashSet mAttachedPositions = new HashSet();

    private void prepareLayout() {
        throw null;
    }

    /**
     * Returns the delta actually consumed. With avail 1000, total 1500, offset 400 and dy 200, the
     * limit is 500, so dy becomes 100 and the offset becomes 500. When total is less than avail,
     * the limit is 0 and no downward scroll is consumed.
     */
    @Override
    public int scrollVerticallyBy(
            int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Returning 0 tells RecyclerView that nothing was consumed.
        if (getItemCount() == 0 || dy == 0) {
            return 0;
        }
        prepareLayout();
        int totalSize = getTotalSize();
        int availSpace = getAvailableSpace();
        int maxScroll = Math.max(totalSize, availSpace);
        if (mScrollOffset + dy < 0) {
            dy = -mScrollOffset;
        } else if (mScrollOffset + dy > maxScroll - availSpace) {
            dy = maxScroll - availSpace - mScrollOffset;
        }
        mScrollOffset += dy;
        // Children move opposite to the content: a positive dy moves the views up.
        offsetChildrenVertical(-dy);
        // Decides whether the padding area counts as visible when the tile and recycle thresholds
        // are computed.
        boolean clipToPadding = mRecyclerView != null && mRecyclerView.getClipToPadding();
        // Add buffer to make sure items on edges of views will scroll on and off
        // before we recycle them.
        float buf = mTileSize * (mItemHeight + mItemSpacing);
        if (!mAttachedPositions.contains(0)) {
            // The tile comes back once the offset is within the start offset, the top padding
            // (when not clipped) and the buffer.
            if (mFillStart && mScrollOffset < mStartOffset + (clipToPadding ? 0 : getPaddingTop()) + buf) {
                addTileView(obtainTileView(recycler));
            }
        }
        int startHeight;
        if (clipToPadding) {
            startHeight = 0;
        } else {
            startHeight = getPaddingTop();
        }
        int endHeight = getHeight();
        if (clipToPadding) {
            endHeight -= getPaddingTop();
        } else {
            endHeight -= getPaddingTop();
        }
        if (clipToPadding) {
            endHeight -= getPaddingBottom();
        }
        int lastPos = mFillStart ? 1 : 0;
        while(lastPos < getItemCount()) {
            throw null;
        }
        // Iterates backwards because removing a child shifts the indices of those after it.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == null) {
                continue;
            }
            RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(child);
            int pos = viewHolder.mPosition;
            // Holders that report they are not recyclable stay attached even when off-screen.
            if (viewHolder.isRecyclable()) {
                // With no top padding and buf 96, a child whose bottom is at -100 is recycled,
                // while one whose bottom is at -90 is kept.
                if (child.getY() + child.getHeight() < (clipToPadding ? getPaddingTop() : 0) - buf
                        || child.getY() > getHeight() - (clipToPadding ? getPaddingBottom() : 0) + buf) {
                    removeAndRecycleView(child, recycler);
                    // Keeps the attached set in sync with the views that were actually removed.
                    mAttachedPositions.remove(pos);
                }
            }
        }
        return dy;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * With 5 items this gives 4 when circular and 5 otherwise.
     */
    public int getLastChildIndex(boolean circular) {
        return getItemCount() - (circular ? 1 : 0);
    }

    public int getTotalSize() {
        int lastViewOffset;
        if (!mFillStart || getLastChildIndex(true) != 0) {
            throw null;
        } else {
            // A fill-start layout with exactly one item holds only the tile, so no item extent is
            // added to mStartOffset.
            lastViewOffset = 0;
        }
        return lastViewOffset + mStartOffset;
    }

    protected int getAvailableSpace() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Mirrors the horizontal bounds in RTL: with a width of 400, left 10 and right 110, the child
     * is laid out from 290 to 390.
     */
    protected void layoutDecoratedInRect(View child, int left, int top, int right, int bottom) {
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int width = getWidth();
        child.layout(rtl ? width - right : left, top, rtl ? width - left : right, bottom);
    }

    /**
     * Places the tile at its unscrolled top moved up by the offset; with top padding 16 and offset
     * 30, its top lands at -14.
     */
    protected void addTileView(View child) {
        mAttachedPositions.add(0);
        addView(child);
        int startLeft = getPaddingLeft();
        int startTop = getPaddingTop() - mScrollOffset;
        layoutDecoratedInRect(child, startLeft, startTop,
                startLeft + child.getMeasuredWidth(),
                startTop + child.getMeasuredHeight());
    }

    protected View obtainTileView(RecyclerView.Recycler recycler) {
        View child = recycler.getViewForPosition(0);
        getAvailableSpace();
        throw null;
    }

    /**
     * Counterpart of addTileView: drops position 0 from the attached set and hands the view back
     * to the recycler.
     */
    protected void recycleTileView(View child, RecyclerView.Recycler recycler) {
        mAttachedPositions.remove(0);
        removeAndRecycleView(child, recycler);
    }

    @Override
    public void onLayoutChildren(
            RecyclerView.Recycler recycler, RecyclerView.State state) {
        int totalItems = getItemCount();
        // An empty adapter clears every view and skips the rest of the layout.
        if (totalItems == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        // Every child is scrapped and the attached set is cleared, so the layout is rebuilt from
        // scratch.
        detachAndScrapAttachedViews(recycler);
        mAttachedPositions.clear();
        View topBar = null;
        if (mFillStart) {
            // The tile is obtained before clamping so that it can be either attached or returned
            // to the recycler below.
            topBar = obtainTileView(recycler);
        }
        int availSpace = getAvailableSpace();
        // The min runs before the max so that content shorter than the viewport ends at 0: a total
        // of 600 and avail of 1000 give -400, which is then raised to 0.
        mScrollOffset = Math.min(mScrollOffset, getTotalSize() - availSpace);
        mScrollOffset = Math.max(0, mScrollOffset);
        boolean clipToPadding = mRecyclerView != null && mRecyclerView.getClipToPadding();
        int startTopBar = clipToPadding ? 0 : getPaddingTop();
        if (topBar != null) {
            // Add starting bar only if we've scrolled close enough to top.
            if (mScrollOffset
                    < mStartOffset + startTopBar + mTileSize * (mItemHeight + mItemSpacing)) {
                addTileView(topBar);
            } else {
                // Returns the obtained tile to the recycler instead of leaving it unattached.
                recycleTileView(topBar, recycler);
            }
        }
        int startHeight;
        if (clipToPadding) {
            startHeight = 0;
        } else {
            startHeight = getPaddingTop();
        }
        int endHeight = getHeight();
        if (clipToPadding) {
            endHeight -= getPaddingTop();
        } else {
            endHeight -= getPaddingTop();
        }
        if (clipToPadding) {
            endHeight -= getPaddingBottom();
        }
        int lastPos = mFillStart ? 1 : 0;
        while(lastPos < getItemCount()) {
            throw null;
        }
    }

    @Override
    public void onMeasure(
            RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        // The measured size is taken straight from the spec sizes, whatever the spec mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
        int measuredWidth = View.MeasureSpec.getSize(widthSpec);
        measuredWidth -= (getPaddingLeft() + getPaddingRight());
        throw null;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        // With no children, every scroll-bar value is reported as 0.
        if (getChildCount() == 0) {
            return 0;
        }
        return getAvailableSpace();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return mScrollOffset;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return getTotalSize();
    }

    @Override
    public void scrollToPosition(int position) {
        // Positions outside the adapter range are ignored.
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        if (position == 0) {
            // Scrolls back by the full offset, using the RecyclerView's own recycler and state.
            int distance = -mScrollOffset;
            scrollVerticallyBy(distance, mRecyclerView.mRecycler, mRecyclerView.mState);
            return;
        }
        throw null;
    }
}
