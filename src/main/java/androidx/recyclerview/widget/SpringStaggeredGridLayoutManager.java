package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import miuix.appcompat.internal.app.widget.ActionBarOverlayLayout;

/**
 * Staggered grid layout manager that extends the anchor's range by the overlay layout's content
 * insets when getClipToPadding() is false.
 */
public class SpringStaggeredGridLayoutManager extends OriginalStaggeredGridLayoutManager {
    private boolean fixedTopInset = false;
    private boolean fixedBottomInset = false;
    private int topInset = 0;
    private int bottomInset = 0;
    private ActionBarOverlayLayout overlayLayout;

    public SpringStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void updateLayoutState(int position, RecyclerView.State state) {
        LayoutState layoutState = this.getLayoutState();
        layoutState.mAvailable = 0;
        layoutState.mCurrentPosition = position;
        int startScrollExtra = 0;
        int endScrollExtra = 0;
        if (this.isSmoothScrolling()) {
            int targetPos = state.getTargetScrollPosition();
            if (targetPos != RecyclerView.NO_POSITION) {
                // Comparing mShouldReverseLayout with whether targetPos lies before position picks which side
                // receives the extra getTotalSpace() space.
                if (mShouldReverseLayout == targetPos < position) {
                    endScrollExtra = this.mPrimaryOrientation.getTotalSpace();
                } else {
                    startScrollExtra = this.mPrimaryOrientation.getTotalSpace();
                }
            }
        }

        if (this.getClipToPadding()) {
            layoutState.mStartLine = this.mPrimaryOrientation.getStartAfterPadding() - startScrollExtra;
            layoutState.mEndLine = this.mPrimaryOrientation.getEndAfterPadding() + endScrollExtra;
        } else {
            // Insets refresh from the overlay only when not fixed and while its M() holds.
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

            // mEndLine reaches past getEnd() by bottomInset and mStartLine starts topInset before
            // zero; topInset 80 with no extra gives mStartLine = -80.
            layoutState.mEndLine = this.mPrimaryOrientation.getEnd() + endScrollExtra + bottomInset;
            layoutState.mStartLine = -startScrollExtra - topInset;
        }

        layoutState.mStopInFocusable = false;
        layoutState.mRecycle = true;
        // mInfinite is true only when getMode() is UNSPECIFIED and getEnd() is 0.
        layoutState.mInfinite = (this.mPrimaryOrientation.getMode() == View.MeasureSpec.UNSPECIFIED && this.mPrimaryOrientation.getEnd() == 0);
    }
}
