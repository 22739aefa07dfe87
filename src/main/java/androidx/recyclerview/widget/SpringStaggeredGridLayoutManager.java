package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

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
    protected void R2(int position, RecyclerView.State state) {
        f_2 anchorInfo = this.n2();
        anchorInfo.b = 0;
        anchorInfo.c = position;
        int startScrollExtra = 0;
        int endScrollExtra = 0;
        if (this.isSmoothScrolling()) {
            int targetPos = state.getTargetScrollPosition();
            if (targetPos != -1) {
                // Comparing A with whether targetPos lies before position picks which side
                // receives the extra getTotalSpace() space.
                if (A == targetPos < position) {
                    endScrollExtra = this.u.getTotalSpace();
                } else {
                    startScrollExtra = this.u.getTotalSpace();
                }
            }
        }

        if (this.getClipToPadding()) {
            anchorInfo.f = this.u.getStartAfterPadding() - startScrollExtra;
            anchorInfo.g = this.u.getEndAfterPadding() + endScrollExtra;
        } else {
            // Insets refresh from the overlay only when not fixed and while its M() holds.
            if (!fixedTopInset && overlayLayout != null && overlayLayout.M()) {
                if (topInset != overlayLayout.getContentInset().top) {
                    topInset = overlayLayout.getContentInset().top;
                }
            }
            if (!fixedBottomInset && overlayLayout != null && overlayLayout.M()) {
                if (bottomInset != overlayLayout.getContentInset().bottom) {
                    bottomInset = overlayLayout.getContentInset().bottom;
                }
            }

            // g reaches past h() by bottomInset and f starts topInset before zero; topInset 80
            // with no extra gives f = -80.
            anchorInfo.g = this.u.getEnd() + endScrollExtra + bottomInset;
            anchorInfo.f = -startScrollExtra - topInset;
        }

        anchorInfo.h = false;
        anchorInfo.a = true;
        // i is true only when both k() and h() are 0.
        anchorInfo.i = (this.u.getMode() == 0 && this.u.getEnd() == 0);
    }
}
