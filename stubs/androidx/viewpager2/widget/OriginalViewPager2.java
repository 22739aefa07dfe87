// Stand-in for androidx.viewpager2.widget.OriginalViewPager2 (a renamed ViewPager2; library not served here): only the members the app calls, under their real names.
package androidx.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Shows an adapter's items as pages, one page per screen, swiped horizontally (or vertically) and
 * settling on the nearest page.
 */
public class OriginalViewPager2 extends ViewGroup {
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;
    private static final int SETTLE_DURATION_MS = 300;

    /** Hears of page scrolls and selections. */
    public abstract static class OnPageChangeCallback {
        /** The pager scrolled: position is the page at the start edge, offset how far the next page has come in. */
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /** The page that is now (or is settling to be) the current one. */
        public void onPageSelected(int position) {
        }
    }

    private RecyclerView.Adapter mAdapter;
    private final SparseArray<RecyclerView.ViewHolder> mPages = new SparseArray<>();
    private final SparseIntArray mPageTypes = new SparseIntArray();
    /**
     * Callbacks here get only onPageScrolled and onPageSelected; the library's pager also reports
     * drag, settle and idle changes through onPageScrollStateChanged, which this stub never calls.
     */
    private final ArrayList<OnPageChangeCallback> mCallbacks = new ArrayList<>();
    /**
     * Only whole-set changes rebuild the pages here: notifyItemInserted, notifyItemRemoved and the
     * other range notices leave the pages as they are, while the library's pager shows every kind
     * of adapter change.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            rebuildPages();
        }
    };
    private int mOrientation = ORIENTATION_HORIZONTAL;
    private int mCurrentItem;
    /** Pixels scrolled along the paging axis; page p starts at p times the page size. */
    private int mScrollPos;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mDragging;
    private float mInitialTouch;
    private float mInitialTouchOther;
    private float mLastTouch;

    public OriginalViewPager2(Context context) {
        this(context, null);
    }

    public OriginalViewPager2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OriginalViewPager2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledPagingTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        mCurrentItem = 0;
        mScrollPos = 0;
        mScroller.forceFinished(true);
        rebuildPages();
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    public void setOrientation(int orientation) {
        if (orientation != mOrientation) {
            mOrientation = orientation;
            requestLayout();
        }
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /** Moves to the page, animated or at once; out-of-range items are clamped. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        int count = pageCount();
        if (count == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, count - 1));
        if (item == mCurrentItem && mScroller.isFinished() && !mDragging) {
            return;
        }
        selectPage(item);
        int target = item * pageSize();
        // A smooth jump across many pages animates the whole distance here, while the library's
        // pager first jumps to within three pages of the target and scrolls smoothly only from
        // there.
        if (smoothScroll && pageSize() > 0) {
            settleTo(target);
        } else {
            mScroller.forceFinished(true);
            setScrollPos(target);
        }
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterOnPageChangeCallback(OnPageChangeCallback callback) {
        mCallbacks.remove(callback);
    }

    private int pageCount() {
        return mAdapter == null ? 0 : mAdapter.getItemCount();
    }

    private int pageSize() {
        return mOrientation == ORIENTATION_HORIZONTAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Creates (or reuses by view type) and binds one page per item. */
    @SuppressWarnings("unchecked")
    private void rebuildPages() {
        // Every item gets a bound page at once in this stub, and the adapter's onViewRecycled,
        // onViewAttachedToWindow and onViewDetachedFromWindow are never called; the library lays
        // out only the pages near the current one through a RecyclerView, which calls them.
        removeAllViews();
        SparseArray<RecyclerView.ViewHolder> old = mPages.clone();
        SparseIntArray oldTypes = mPageTypes.clone();
        mPages.clear();
        mPageTypes.clear();
        int count = pageCount();
        for (int p = 0; p < count; p++) {
            int type = mAdapter.getItemViewType(p);
            RecyclerView.ViewHolder holder = old.get(p);
            if (holder == null || oldTypes.get(p) != type) {
                holder = mAdapter.onCreateViewHolder(this, type);
            }
            mAdapter.onBindViewHolder(holder, p);
            mPages.put(p, holder);
            mPageTypes.put(p, type);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            addView(holder.itemView, lp != null ? lp : generateDefaultLayoutParams());
        }
        if (count > 0 && mCurrentItem >= count) {
            mCurrentItem = count - 1;
        }
        requestLayout();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hPad = getPaddingLeft() + getPaddingRight();
        int vPad = getPaddingTop() + getPaddingBottom();
        int maxW = 0;
        int maxH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int wSpec = getChildMeasureSpec(widthMeasureSpec, hPad, lp.width);
            int hSpec = getChildMeasureSpec(heightMeasureSpec, vPad, lp.height);
            child.measure(wSpec, hSpec);
            maxW = Math.max(maxW, child.getMeasuredWidth());
            maxH = Math.max(maxH, child.getMeasuredHeight());
        }
        int width = resolveSize(Math.max(maxW + hPad, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = resolveSize(Math.max(maxH + vPad, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every page takes the whole page area.
        int pageW = Math.max(0, width - hPad);
        int pageH = Math.max(0, height - vPad);
        // Pages are stretched to the page area whatever their layout params say; the library's
        // pager instead throws IllegalStateException when a page does not use match_parent.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(pageW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pageH, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mScroller.isFinished() && !mDragging) {
            mScrollPos = mCurrentItem * pageSize();
        }
        layoutPages();
    }

    private void layoutPages() {
        int size = pageSize();
        for (int p = 0; p < mPages.size(); p++) {
            View page = mPages.valueAt(p).itemView;
            int offset = mPages.keyAt(p) * size - mScrollPos;
            int left = getPaddingLeft();
            int top = getPaddingTop();
            // Horizontal pages always run left to right here, while the library's pager follows
            // the layout direction and runs right to left in RTL layouts.
            if (mOrientation == ORIENTATION_HORIZONTAL) {
                left += offset;
            } else {
                top += offset;
            }
            page.layout(left, top, left + page.getMeasuredWidth(), top + page.getMeasuredHeight());
        }
    }

    private void setScrollPos(int pos) {
        int size = pageSize();
        int max = Math.max(0, (pageCount() - 1) * size);
        pos = Math.max(0, Math.min(pos, max));
        mScrollPos = pos;
        layoutPages();
        invalidate();
        if (size > 0) {
            int position = pos / size;
            int pixels = pos - position * size;
            for (OnPageChangeCallback cb : new ArrayList<>(mCallbacks)) {
                cb.onPageScrolled(position, (float) pixels / size, pixels);
            }
        }
    }

    private void selectPage(int item) {
        if (item != mCurrentItem) {
            mCurrentItem = item;
            for (OnPageChangeCallback cb : new ArrayList<>(mCallbacks)) {
                cb.onPageSelected(item);
            }
        }
    }

    private void settleTo(int target) {
        mScroller.forceFinished(true);
        mScroller.startScroll(mScrollPos, 0, target - mScrollPos, 0, SETTLE_DURATION_MS);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            setScrollPos(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    private float axis(MotionEvent e) {
        return mOrientation == ORIENTATION_HORIZONTAL ? e.getX() : e.getY();
    }

    private float otherAxis(MotionEvent e) {
        return mOrientation == ORIENTATION_HORIZONTAL ? e.getY() : e.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (pageCount() < 2) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(e);
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                track(e);
                if (!mDragging) {
                    float d = Math.abs(axis(e) - mInitialTouch);
                    float other = Math.abs(otherAxis(e) - mInitialTouchOther);
                    if (d > mTouchSlop && d > other) {
                        mLastTouch = axis(e);
                        startDrag();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (pageCount() < 2) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(e);
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE: {
                track(e);
                float pos = axis(e);
                if (!mDragging && Math.abs(pos - mInitialTouch) > mTouchSlop) {
                    startDrag();
                }
                if (mDragging) {
                    setScrollPos(mScrollPos + Math.round(mLastTouch - pos));
                }
                mLastTouch = pos;
                break;
            }
            case MotionEvent.ACTION_UP: {
                track(e);
                if (mDragging) {
                    settleAfterDrag();
                }
                endTouch();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    settleTo(mCurrentItem * pageSize());
                }
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void settleAfterDrag() {
        int size = pageSize();
        if (size <= 0) {
            return;
        }
        float velocity = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
            velocity = mOrientation == ORIENTATION_HORIZONTAL ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
        }
        int page;
        if (Math.abs(velocity) > mMinFlingVelocity) {
            // A fling towards the start shows the previous page, towards the end the next one.
            page = velocity < 0 ? mScrollPos / size + 1 : mScrollPos / size;
        } else {
            page = Math.round((float) mScrollPos / size);
        }
        page = Math.max(0, Math.min(page, pageCount() - 1));
        selectPage(page);
        settleTo(page * size);
    }

    private void startTouch(MotionEvent e) {
        mInitialTouch = mLastTouch = axis(e);
        mInitialTouchOther = otherAxis(e);
        mDragging = false;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(e);
    }

    private void track(MotionEvent e) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(e);
        }
    }

    private void startDrag() {
        mDragging = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
