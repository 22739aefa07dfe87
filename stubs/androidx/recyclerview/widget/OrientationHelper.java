// Stand-in for androidx.recyclerview.widget.OrientationHelper (library not served here): the layout manager's geometry along one axis; the app calls it by its obfuscated names.
package androidx.recyclerview.widget;

import android.graphics.Rect;
import android.view.View;

/**
 * Measures children and the layout manager along the primary axis (vertical: top to bottom,
 * horizontal: left to right). Obfuscated names: d getDecoratedEnd, g getDecoratedStart,
 * p getTransformedEndWithDecoration, q getTransformedStartWithDecoration, h getEnd,
 * i getEndAfterPadding, k getMode, m getStartAfterPadding, n getTotalSpace.
 */
public abstract class OrientationHelper {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final RecyclerView.LayoutManager mLayoutManager;
    final Rect mTmpRect = new Rect();

    private OrientationHelper(RecyclerView.LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    static OrientationHelper createOrientationHelper(RecyclerView.LayoutManager layoutManager, int orientation) {
        return orientation == HORIZONTAL ? createHorizontalHelper(layoutManager) : createVerticalHelper(layoutManager);
    }

    /** getDecoratedStart. */
    public abstract int g(View view);

    /** getDecoratedEnd. */
    public abstract int d(View view);

    /** getTransformedStartWithDecoration. */
    public abstract int q(View view);

    /** getTransformedEndWithDecoration. */
    public abstract int p(View view);

    abstract int getDecoratedMeasurement(View view);

    abstract int getDecoratedMeasurementInOther(View view);

    /** getStartAfterPadding. */
    public abstract int m();

    /** getEndAfterPadding. */
    public abstract int i();

    /** getEnd. */
    public abstract int h();

    abstract int getEndPadding();

    /** getTotalSpace. */
    public abstract int n();

    /** getMode: the measure spec mode along this axis. */
    public abstract int k();

    abstract int getModeInOther();

    abstract void offsetChildren(int amount);

    static OrientationHelper createHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        return new OrientationHelper(layoutManager) {
            @Override
            public int i() {
                return mLayoutManager.getWidth() - mLayoutManager.getPaddingRight();
            }

            @Override
            public int h() {
                return mLayoutManager.getWidth();
            }

            @Override
            void offsetChildren(int amount) {
                mLayoutManager.offsetChildrenHorizontal(amount);
            }

            @Override
            public int m() {
                return mLayoutManager.getPaddingLeft();
            }

            @Override
            int getDecoratedMeasurement(View view) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                return mLayoutManager.getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
            }

            @Override
            int getDecoratedMeasurementInOther(View view) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                return mLayoutManager.getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
            }

            @Override
            public int d(View view) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                return mLayoutManager.getDecoratedRight(view) + params.rightMargin;
            }

            @Override
            public int g(View view) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                return mLayoutManager.getDecoratedLeft(view) - params.leftMargin;
            }

            @Override
            public int p(View view) {
                mLayoutManager.getTransformedBoundingBox(view, true, mTmpRect);
                return mTmpRect.right;
            }

            @Override
            public int q(View view) {
                mLayoutManager.getTransformedBoundingBox(view, true, mTmpRect);
                return mTmpRect.left;
            }

            @Override
            public int n() {
                return mLayoutManager.getWidth() - mLayoutManager.getPaddingLeft() - mLayoutManager.getPaddingRight();
            }

            @Override
            int getEndPadding() {
                return mLayoutManager.getPaddingRight();
            }

            @Override
            public int k() {
                return mLayoutManager.getWidthMode();
            }

            @Override
            int getModeInOther() {
                return mLayoutManager.getHeightMode();
            }
        };
    }

    static OrientationHelper createVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        return new OrientationHelper(layoutManager) {
            @Override
            public int i() {
                return mLayoutManager.getHeight() - mLayoutManager.getPaddingBottom();
            }

            @Override
            public int h() {
                return mLayoutManager.getHeight();
            }

            @Override
            void offsetChildren(int amount) {
                mLayoutManager.offsetChildrenVertical(amount);
            }

            @Override
            public int m() {
                return mLayoutManager.getPaddingTop();
            }

            @Override
            int getDecoratedMeasurement(View view) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                return mLayoutManager.getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
            }

            @Override
            int getDecoratedMeasurementInOther(View view) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                return mLayoutManager.getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
            }

            @Override
            public int d(View view) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                return mLayoutManager.getDecoratedBottom(view) + params.bottomMargin;
            }

            @Override
            public int g(View view) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                return mLayoutManager.getDecoratedTop(view) - params.topMargin;
            }

            @Override
            public int p(View view) {
                mLayoutManager.getTransformedBoundingBox(view, true, mTmpRect);
                return mTmpRect.bottom;
            }

            @Override
            public int q(View view) {
                mLayoutManager.getTransformedBoundingBox(view, true, mTmpRect);
                return mTmpRect.top;
            }

            @Override
            public int n() {
                return mLayoutManager.getHeight() - mLayoutManager.getPaddingTop() - mLayoutManager.getPaddingBottom();
            }

            @Override
            int getEndPadding() {
                return mLayoutManager.getPaddingBottom();
            }

            @Override
            public int k() {
                return mLayoutManager.getHeightMode();
            }

            @Override
            int getModeInOther() {
                return mLayoutManager.getWidthMode();
            }
        };
    }
}
