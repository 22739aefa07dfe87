/*
 * Extends the grid layout so that filling and recycling reach past the list edges by the top and
 * bottom content insets of an ActionBarOverlayLayout. fill copies those insets from the overlay
 * unless the fixed flags are set, then lays out chunks while space remains beyond the negated
 * inset, moving the offset and scrolling offset after each. Before the loop and after each chunk,
 * recycleIfNeeded picks recycleFromStart or recycleFromEnd, which find the first child inside the
 * inset-widened limit and hand the index range beyond it to recycleRange.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import miuix.appcompat.internal.app.widget.ActionBarOverlayLayout;

public class SpringGridLayoutManager extends GridLayoutManager {
    /**
     * When true, fill leaves topInset at its current value instead of copying the overlay's top
     * inset; fixedBottomInset does the same for bottomInset.
     */
    private boolean fixedTopInset = false;
    private boolean fixedBottomInset = false;
    private int topInset = 0;
    private int bottomInset = 0;
    /**
     * Source of the content insets; while null or while its inset is not applied, the inset fields
     * keep their last values, initially 0.
     */
    private ActionBarOverlayLayout overlayLayout;
    /**
     * Reused for every chunk in fill and cleared with resetInternal before each layoutChunk call,
     * so no result is allocated per chunk.
     */
    private final LinearLayoutManager.LayoutChunkResult chunkInfo = new LinearLayoutManager.LayoutChunkResult();

    public SpringGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void recycleIfNeeded(RecyclerView.Recycler recycler, LinearLayoutManager.LayoutState layoutState) {
        // Recycling runs only when mRecycle is true and mInfinite false; a layout direction of
        // LAYOUT_START recycles from the end, otherwise from the start.
        if (layoutState.mRecycle && !layoutState.mInfinite) {
            int scrollingOffset = layoutState.mScrollingOffset;
            int noRecycleSpace = layoutState.mNoRecycleSpace;
            if (layoutState.mLayoutDirection == LinearLayoutManager.LayoutState.LAYOUT_START) {
                this.recycleFromEnd(recycler, scrollingOffset, noRecycleSpace);
            } else {
                this.recycleFromStart(recycler, scrollingOffset, noRecycleSpace);
            }
        }

    }

    /**
     * Removes children from the higher index downward so the indices still to be removed stay
     * valid. The range excludes one bound: (0, 3) removes 2, 1, 0 and (5, 2) removes 5, 4, 3;
     * equal indices remove nothing.
     */
    private void recycleRange(RecyclerView.Recycler recycler, int startIndex, int endIndex) {
        if (startIndex != endIndex) {
            int i;
            if (endIndex > startIndex) {
                for(i = endIndex - 1; i >= startIndex; --i) {
                    this.removeAndRecycleViewAt(i, recycler);
                }
            } else {
                for(i = startIndex; i > endIndex; --i) {
                    this.removeAndRecycleViewAt(i, recycler);
                }
            }

        }
    }

    /**
     * A negative dt recycles nothing. Otherwise children whose start lies at or beyond limit plus
     * bottomInset are removed, so views within bottomInset past the end are kept.
     */
    private void recycleFromEnd(RecyclerView.Recycler recycler, int dt, int noRecycleSpace) {
        int childCount = this.getChildCount();
        if (dt >= 0) {
            // Adding bottomInset widens the threshold. Example: getEnd() 1000, dt 200,
            // noRecycleSpace 0 and bottomInset 100 give 1000-200+0+100 = 900.
            int limit = this.mOrientationHelper.getEnd() - dt + noRecycleSpace;
            int i;
            View child;
            int j;
            // mShouldReverseLayout decides which end of the child list is scanned first.
            if (!this.mShouldReverseLayout) {
                // Scans backward from the last child; the first child still inside the limit stops
                // the scan and every child after it is recycled.
                i = childCount - 1;

                for(j = i; j >= 0; --j) {
                    child = this.getChildAt(j);
                    if (this.mOrientationHelper.getDecoratedStart(child) < limit + this.bottomInset || this.mOrientationHelper.getTransformedStartWithDecoration(child) < limit + this.bottomInset) {
                        this.recycleRange(recycler, i, j);
                        break;
                    }
                }
            } else {
                // In reverse layout the scan runs from index 0 and every child before the first
                // one inside the limit is recycled.
                for(i = 0; i < childCount; ++i) {
                    child = this.getChildAt(i);
                    if (this.mOrientationHelper.getDecoratedStart(child) < limit + this.bottomInset || this.mOrientationHelper.getTransformedStartWithDecoration(child) < limit + this.bottomInset) {
                        this.recycleRange(recycler, 0, i);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Mirrors recycleFromEnd at the top: children whose end is at or before limit minus topInset
     * are removed. With dt 300, noRecycleSpace 0 and topInset 100, children ending at or before
     * 200 go.
     */
    private void recycleFromStart(RecyclerView.Recycler recycler, int dt, int noRecycleSpace) {
        if (dt >= 0) {
            int limit = dt - noRecycleSpace;
            int childCount = this.getChildCount();
            int i;
            View child;
            int j;
            if (!this.mShouldReverseLayout) {
                for(i = 0; i < childCount; ++i) {
                    child = this.getChildAt(i);
                    if (this.mOrientationHelper.getDecoratedEnd(child) > limit - this.topInset || this.mOrientationHelper.getTransformedEndWithDecoration(child) > limit - this.topInset) {
                        // Removes indices 0 to i-1, the children wholly above the threshold.
                        this.recycleRange(recycler, 0, i);

                        return;
                    }
                }
            } else {
                i = childCount - 1;

                for(j = i; j >= 0; --j) {
                    child = this.getChildAt(j);
                    if (this.mOrientationHelper.getDecoratedEnd(child) > limit - this.topInset || this.mOrientationHelper.getTransformedEndWithDecoration(child) > limit - this.topInset) {
                        // Reverse layout keeps children in opposite index order, so those after
                        // index j are the ones above the threshold.
                        this.recycleRange(recycler, i, j);
                        break;
                    }
                }
            }

        }
    }

    @Override
    int fill(RecyclerView.Recycler recycler, LinearLayoutManager.LayoutState layoutState, RecyclerView.State state, boolean stopOnFocusable) {
        // Saved so the return value can report how much of mAvailable the loop consumed.
        int start = layoutState.mAvailable;
        // An mScrollingOffset of SCROLLING_OFFSET_NaN skips both this adjustment and recycling; a
        // negative mAvailable is folded into mScrollingOffset first.
        if (layoutState.mScrollingOffset != LinearLayoutManager.LayoutState.SCROLLING_OFFSET_NaN) {
            if (layoutState.mAvailable < 0) {
                layoutState.mScrollingOffset += layoutState.mAvailable;
            }

            this.recycleIfNeeded(recycler, layoutState);
        }

        // mExtraFillSpace lets the loop fill beyond mAvailable, while only mAvailable feeds the
        // returned amount.
        int remainingSpace = layoutState.mAvailable + layoutState.mExtraFillSpace;
        LinearLayoutManager.LayoutChunkResult layoutChunkResult = this.chunkInfo;
        // The overlay's insets are read only while it reports them applied.
        if (!fixedTopInset && overlayLayout != null && overlayLayout.isInsetApplied()) {
            if (topInset != overlayLayout.getContentInset().top) {
                topInset = overlayLayout.getContentInset().top;
            }
        }

        if (!fixedBottomInset && overlayLayout != null && overlayLayout.isInsetApplied()) {
            if (bottomInset != overlayLayout.getContentInset().bottom) {
                bottomInset = overlayLayout.getContentInset().bottom;
            }
        }

        // Filling toward the start takes topInset, toward the end bottomInset. The negated
        // inset lets filling run past the edge: remainingSpace -50 with topInset 100 still lays
        // out, since -50 > -100.
        int contentInset = (layoutState.mLayoutDirection == LinearLayoutManager.LayoutState.LAYOUT_START) ? 0 - topInset : 0 - bottomInset;
        while((layoutState.mInfinite || remainingSpace > contentInset) && layoutState.hasMore(state)) {
            layoutChunkResult.resetInternal();
            this.layoutChunk(recycler, state, layoutState, layoutChunkResult);
            // A finished chunk ends the loop before any offset or space is updated.
            if (layoutChunkResult.mFinished) {
                break;
            }

            // mLayoutDirection is the signed step, so the offset moves backward when filling
            // toward the start.
            layoutState.mOffset += layoutChunkResult.mConsumed * layoutState.mLayoutDirection;
            // Consumed space is left uncounted only for an ignored chunk with no scrap list during
            // pre-layout.
            if (!layoutChunkResult.mIgnoreConsumed || layoutState.mScrapList != null || !state.isPreLayout()) {
                layoutState.mAvailable -= layoutChunkResult.mConsumed;
                remainingSpace -= layoutChunkResult.mConsumed;
            }

            if (layoutState.mScrollingOffset != LinearLayoutManager.LayoutState.SCROLLING_OFFSET_NaN) {
                // The scrolling offset grows by each chunk and shrinks by any overshoot of
                // mAvailable below zero, so recycling sees how far content has moved.
                layoutState.mScrollingOffset += layoutChunkResult.mConsumed;
                if (layoutState.mAvailable < 0) {
                    layoutState.mScrollingOffset += layoutState.mAvailable;
                }

                this.recycleIfNeeded(recycler, layoutState);
            }

            // With stopOnFocusable set, filling stops right after the first chunk that contains a
            // focusable view.
            if (stopOnFocusable && layoutChunkResult.mFocusable) {
                break;
            }
        }

        // Returns how much of mAvailable was used: mAvailable going from 500 to 120 returns 380.
        return start - layoutState.mAvailable;
    }
}
