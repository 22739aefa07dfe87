// Stand-in for androidx.recyclerview.widget.RecyclerView (library not served here): only the members the app and the tree's layout managers call.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A scrolling list whose children a {@link LayoutManager} places and whose views an
 * {@link Adapter} creates and binds. Views that scroll out are recycled into a pool by view type and
 * bound again for new positions. Touch drags and flings scroll along the axes the layout manager
 * allows. Item decorations, animations and saved state are not part of this stand-in.
 */
public class RecyclerView extends ViewGroup {
    private static final String TAG = "RecyclerView";
    public static final int NO_POSITION = -1;
    static final int DEFAULT_MAX_SCRAP = 5;

    Adapter mAdapter;
    LayoutManager mLayout;
    final Recycler mRecycler = new Recycler();
    final State mState = new State();
    final RectF mTempRectF = new RectF();
    private final AdapterDataObserver mObserver = new RecyclerViewDataObserver();
    private boolean mDataSetChanged;
    private boolean mInLayout;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private boolean mDragging;
    private float mInitialTouchX;
    private float mInitialTouchY;
    private float mLastTouchX;
    private float mLastTouchY;
    private int mLastFlingX;
    private int mLastFlingY;
    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLayout == null || !mScroller.computeScrollOffset()) {
                return;
            }
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            int dx = x - mLastFlingX;
            int dy = y - mLastFlingY;
            mLastFlingX = x;
            mLastFlingY = y;
            int[] consumed = scrollByInternal(dx, dy);
            boolean stuck = (dx != 0 && consumed[0] == 0) || (dy != 0 && consumed[1] == 0);
            if (stuck) {
                mScroller.abortAnimation();
            } else if (!mScroller.isFinished()) {
                postOnAnimation(this);
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        // Drawn so that its scroll bars show.
        setWillNotDraw(false);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mObserver);
        }
        if (mLayout != null) {
            mLayout.removeAndRecycleAllViews(mRecycler);
        }
        mRecycler.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        mDataSetChanged = true;
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * When the layout manager is swapped, the library first stops any running fling or smooth
     * scroll. This stub does not, so a posted fling runnable keeps going and drives the new layout
     * manager.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (layout == mLayout) {
            return;
        }
        if (mLayout != null) {
            mLayout.removeAndRecycleAllViews(mRecycler);
            mLayout.setRecyclerView(null);
        }
        mRecycler.clear();
        mLayout = layout;
        if (layout != null) {
            if (layout.mRecyclerView != null) {
                throw new IllegalArgumentException("LayoutManager " + layout + " is already attached to a RecyclerView");
            }
            layout.setRecyclerView(this);
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    /** The ViewHolder of a child of this RecyclerView. */
    public ViewHolder getChildViewHolder(View child) {
        ViewParent parent = child.getParent();
        if (parent != null && parent != this) {
            throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
        }
        return getChildViewHolderInt(child);
    }

    static ViewHolder getChildViewHolderInt(View child) {
        if (child == null) {
            return null;
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).mViewHolder : null;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getChildViewHolderInt(child);
        // This returns the holder's last bound position even when the holder is marked invalid or
        // updated. The library goes through the holder's absolute adapter position instead, which
        // gives NO_POSITION for a holder whose data changed and has not been laid out again.
        return holder != null ? holder.mPosition : NO_POSITION;
    }

    /** The child's decoration insets (all zero until a layout manager sets them). */
    public Rect getItemDecorInsetsForChild(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (lp.mInsetsDirty) {
            // The insets are always zeroed here, because this stub keeps no item decorations. The
            // library instead sums the offsets that every added ItemDecoration reports for the
            // child.
            lp.mDecorInsets.set(0, 0, 0, 0);
            lp.mInsetsDirty = false;
        }
        return lp.mDecorInsets;
    }

    // ---- measuring and layout ----

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mLayout == null) {
            defaultOnMeasure(widthSpec, heightSpec);
            return;
        }
        mLayout.setMeasureSpecs(widthSpec, heightSpec);
        mLayout.onMeasure(mRecycler, mState, widthSpec, heightSpec);
        boolean exact = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY;
        if (mLayout.isAutoMeasureEnabled() && !exact && mAdapter != null) {
            // Lay the children out at the offered size, then wrap them.
            dispatchLayout();
            mLayout.setMeasuredDimensionFromChildren(widthSpec, heightSpec);
        }
    }

    void defaultOnMeasure(int widthSpec, int heightSpec) {
        int width = LayoutManager.chooseSize(widthSpec, getPaddingLeft() + getPaddingRight(), getMinimumWidth());
        int height = LayoutManager.chooseSize(heightSpec, getPaddingTop() + getPaddingBottom(), getMinimumHeight());
        setMeasuredDimension(width, height);
    }

    void setMeasuredDimensionInternal(int width, int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout == null) {
            return;
        }
        mLayout.setExactMeasureSpecsFrom(this);
        dispatchLayout();
    }

    private void dispatchLayout() {
        if (mAdapter == null || mLayout == null) {
            return;
        }
        mInLayout = true;
        try {
            mState.mItemCount = mAdapter.getItemCount();
            mState.mInPreLayout = false;
            if (mDataSetChanged) {
                markKnownViewsInvalid();
                mDataSetChanged = false;
            }
            mLayout.onLayoutChildren(mRecycler, mState);
            mRecycler.clearScrap();
        } finally {
            mInLayout = false;
        }
    }

    private void markKnownViewsInvalid() {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolderInt(getChildAt(i));
            if (holder != null) {
                holder.mFlags |= ViewHolder.FLAG_INVALID;
            }
        }
        mRecycler.markKnownViewsInvalid();
    }

    @Override
    public void requestLayout() {
        if (!mInLayout) {
            super.requestLayout();
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && (mLayout == null || mLayout.checkLayoutParams((LayoutParams) p));
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        if (mLayout == null) {
            throw new IllegalStateException("RecyclerView has no LayoutManager " + this);
        }
        return mLayout.generateDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // The library throws IllegalStateException when no layout manager is set, and otherwise
        // asks the layout manager for these params. This stub builds them itself and never
        // consults the layout manager.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // The library delegates this conversion to the layout manager and throws without one. Here
        // the conversion is always this fixed instanceof chain.
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        } else if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    // ---- child management used by the layout manager ----

    void addViewInternal(View child, int index) {
        ViewHolder holder = getChildViewHolderInt(child);
        if (holder != null && holder.mDetached) {
            mRecycler.unscrap(holder);
            holder.mDetached = false;
            attachViewToParent(child, index, child.getLayoutParams());
        } else if (child.getParent() == this) {
            int current = indexOfChild(child);
            if (index == -1) {
                index = getChildCount();
            }
            if (current != index) {
                detachViewFromParent(current);
                attachViewToParent(child, index > current ? index - 1 : index, child.getLayoutParams());
            }
        } else {
            addView(child, index, child.getLayoutParams());
        }
    }

    void detachViewInternal(int index) {
        detachViewFromParent(index);
    }

    void removeDetachedViewInternal(View child) {
        removeDetachedView(child, false);
    }

    void offsetChildrenVerticalInternal(int dy) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetTopAndBottom(dy);
        }
    }

    void offsetChildrenHorizontalInternal(int dx) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
    }

    // ---- scrolling ----

    int[] scrollByInternal(int dx, int dy) {
        int[] consumed = new int[2];
        if (mLayout == null || mAdapter == null) {
            return consumed;
        }
        if (mDataSetChanged) {
            // The data changed since the last layout: lay out anew before scrolling.
            dispatchLayout();
        }
        mState.mItemCount = mAdapter.getItemCount();
        mInLayout = true;
        try {
            if (dx != 0 && mLayout.canScrollHorizontally()) {
                consumed[0] = mLayout.scrollHorizontallyBy(dx, mRecycler, mState);
            }
            if (dy != 0 && mLayout.canScrollVertically()) {
                consumed[1] = mLayout.scrollVerticallyBy(dy, mRecycler, mState);
            }
            mRecycler.clearScrap();
        } finally {
            mInLayout = false;
        }
        if (consumed[0] != 0 || consumed[1] != 0) {
            if (!awakenScrollBars()) {
                invalidate();
            }
        }
        return consumed;
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollByInternal(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        Log.w(TAG, "RecyclerView does not support scrolling to an absolute position. Use scrollToPosition instead");
    }

    public void scrollToPosition(int position) {
        stopScroll();
        if (mLayout != null) {
            mLayout.scrollToPosition(position);
            awakenScrollBars();
        }
    }

    public void stopScroll() {
        mScroller.abortAnimation();
        removeCallbacks(mFlingRunnable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mLayout == null) {
            return false;
        }
        boolean canH = mLayout.canScrollHorizontally();
        boolean canV = mLayout.canScrollVertically();
        // Only the first pointer's coordinates are read and no pointer id is kept, so a second
        // finger going down or up is ignored. The library tracks the active pointer and switches
        // to another one on ACTION_POINTER_UP.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(e);
                if (!mScroller.isFinished()) {
                    // A touch during a fling stops it and takes over the drag.
                    stopScroll();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(e);
                if (!mDragging) {
                    float dx = e.getX() - mInitialTouchX;
                    float dy = e.getY() - mInitialTouchY;
                    if ((canH && Math.abs(dx) > mTouchSlop) || (canV && Math.abs(dy) > mTouchSlop)) {
                        mLastTouchX = e.getX();
                        mLastTouchY = e.getY();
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
        if (mLayout == null) {
            return false;
        }
        boolean canH = mLayout.canScrollHorizontally();
        boolean canV = mLayout.canScrollVertically();
        if (!canH && !canV) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(e);
                stopScroll();
                break;
            case MotionEvent.ACTION_MOVE: {
                trackVelocity(e);
                float x = e.getX();
                float y = e.getY();
                if (!mDragging) {
                    if ((canH && Math.abs(x - mInitialTouchX) > mTouchSlop)
                            || (canV && Math.abs(y - mInitialTouchY) > mTouchSlop)) {
                        startDrag();
                    }
                }
                if (mDragging) {
                    int dx = canH ? Math.round(mLastTouchX - x) : 0;
                    int dy = canV ? Math.round(mLastTouchY - y) : 0;
                    scrollByInternal(dx, dy);
                }
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                trackVelocity(e);
                if (mDragging && mVelocityTracker != null) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int vx = canH ? -Math.round(mVelocityTracker.getXVelocity()) : 0;
                    int vy = canV ? -Math.round(mVelocityTracker.getYVelocity()) : 0;
                    fling(vx, vy);
                }
                endTouch();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent e) {
        mInitialTouchX = mLastTouchX = e.getX();
        mInitialTouchY = mLastTouchY = e.getY();
        mDragging = false;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(e);
    }

    private void trackVelocity(MotionEvent e) {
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

    /** Starts a fling at this velocity (pixels per second); false if it is too slow to move. */
    public boolean fling(int velocityX, int velocityY) {
        // Unlike the library, this stub does not zero the velocity on an axis the layout manager
        // cannot scroll, does not clamp it to the maximum fling velocity, and does not return
        // false without a layout manager. Only onTouchEvent filters the axes and caps the velocity
        // before calling here.
        if (Math.abs(velocityX) < mMinFlingVelocity) {
            velocityX = 0;
        }
        if (Math.abs(velocityY) < mMinFlingVelocity) {
            velocityY = 0;
        }
        if (velocityX == 0 && velocityY == 0) {
            return false;
        }
        mLastFlingX = 0;
        mLastFlingY = 0;
        mScroller.fling(0, 0, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
        postOnAnimation(mFlingRunnable);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (mLayout == null || !mLayout.canScrollVertically()) {
            return false;
        }
        int offset = computeVerticalScrollOffset();
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range == 0) {
            return false;
        }
        return direction < 0 ? offset > 0 : offset < range - 1;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mLayout == null || !mLayout.canScrollHorizontally()) {
            return false;
        }
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) {
            return false;
        }
        return direction < 0 ? offset > 0 : offset < range - 1;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollExtent(mState) : 0;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollOffset(mState) : 0;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mLayout != null && mLayout.canScrollVertically() ? mLayout.computeVerticalScrollRange(mState) : 0;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollExtent(mState) : 0;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollOffset(mState) : 0;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mLayout != null && mLayout.canScrollHorizontally() ? mLayout.computeHorizontalScrollRange(mState) : 0;
    }

    // ---- data changes ----

    private class RecyclerViewDataObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            mDataSetChanged = true;
            requestLayout();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            int end = positionStart + itemCount;
            for (int i = 0; i < getChildCount(); i++) {
                ViewHolder holder = getChildViewHolderInt(getChildAt(i));
                if (holder != null && holder.mPosition >= positionStart && holder.mPosition < end) {
                    holder.mFlags |= ViewHolder.FLAG_UPDATE;
                }
            }
            mRecycler.markRangeForUpdate(positionStart, end);
            requestLayout();
        }
    }

    /** Observer of an adapter's data. */
    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
            // The library's observer leaves this method empty, so only in this stub does a range
            // change reach onChanged by default.
            onChanged();
        }
    }

    // ---- nested types ----

    /** Creates and binds the views of the items. */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final ArrayList<AdapterDataObserver> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            if (holder.itemView.getParent() != null) {
                throw new IllegalStateException("ViewHolder views must not be attached when created.");
            }
            holder.mItemViewType = viewType;
            return holder;
        }

        final void bindViewHolder(VH holder, int position) {
            holder.mPosition = position;
            holder.mFlags = (holder.mFlags | ViewHolder.FLAG_BOUND) & ~(ViewHolder.FLAG_UPDATE | ViewHolder.FLAG_INVALID);
            onBindViewHolder(holder, position);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof LayoutParams) {
                ((LayoutParams) lp).mInsetsDirty = true;
            }
        }

        public final void notifyDataSetChanged() {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeChanged(position, 1);
            }
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            if (mObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            // Removing an observer that was never registered, or null, is silently ignored here.
            // The library throws IllegalStateException or IllegalArgumentException instead.
            mObservers.remove(observer);
        }
    }

    /** The view of one item and what the RecyclerView knows about it. */
    public abstract static class ViewHolder {
        static final int FLAG_BOUND = 1;
        static final int FLAG_UPDATE = 2;
        static final int FLAG_INVALID = 4;

        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;
        int mFlags;
        /** Detached from the RecyclerView during a layout pass, waiting to be reattached or recycled. */
        boolean mDetached;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** Whether the view may go back to the pool: not while it has transient state (an animation, say). */
        public final boolean isRecyclable() {
            // The library also refuses holders marked not recyclable through setIsRecyclable. This
            // stub has no such flag and checks only transient state.
            return !itemView.hasTransientState();
        }

        boolean needsBinding(int position) {
            return (mFlags & FLAG_BOUND) == 0 || (mFlags & (FLAG_UPDATE | FLAG_INVALID)) != 0 || mPosition != position;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + Integer.toHexString(hashCode()) + " position=" + mPosition + "}";
        }
    }

    /** Layout parameters of a RecyclerView child; they link the view to its holder. */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();
        boolean mInsetsDirty = true;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((ViewGroup.LayoutParams) source);
        }
    }

    /** Hands views out to the layout manager and takes them back: detached scrap first, then the pool, then the adapter. */
    public class Recycler {
        final ArrayList<ViewHolder> mAttachedScrap = new ArrayList<>();
        private final SparseArray<ArrayList<ViewHolder>> mPool = new SparseArray<>();

        Recycler() {
        }

        /** The view for an adapter position, bound to it. */
        public View getViewForPosition(int position) {
            if (mAdapter == null) {
                throw new IllegalStateException("RecyclerView has no adapter");
            }
            if (position < 0 || position >= mState.getItemCount()) {
                throw new IndexOutOfBoundsException("Invalid item position " + position + ". Item count:" + mState.getItemCount());
            }
            ViewHolder holder = null;
            for (int i = 0; i < mAttachedScrap.size(); i++) {
                ViewHolder scrap = mAttachedScrap.get(i);
                if (scrap.mPosition == position && (scrap.mFlags & ViewHolder.FLAG_INVALID) == 0) {
                    holder = scrap;
                    break;
                }
            }
            int type = mAdapter.getItemViewType(position);
            if (holder != null && holder.mItemViewType != type) {
                holder = null;
            }
            if (holder == null) {
                ArrayList<ViewHolder> pooled = mPool.get(type);
                if (pooled != null && !pooled.isEmpty()) {
                    holder = pooled.remove(pooled.size() - 1);
                    holder.mFlags |= ViewHolder.FLAG_INVALID;
                }
            }
            if (holder == null) {
                holder = mAdapter.createViewHolder(RecyclerView.this, type);
            }
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            LayoutParams rvLp;
            if (lp == null) {
                rvLp = (LayoutParams) generateDefaultLayoutParams();
                holder.itemView.setLayoutParams(rvLp);
            } else if (!checkLayoutParams(lp)) {
                rvLp = (LayoutParams) generateLayoutParams(lp);
                holder.itemView.setLayoutParams(rvLp);
            } else {
                rvLp = (LayoutParams) lp;
            }
            rvLp.mViewHolder = holder;
            if (holder.needsBinding(position)) {
                mAdapter.bindViewHolder(holder, position);
            }
            return holder.itemView;
        }

        /** Takes a view back: removes it from the RecyclerView if needed and pools its holder. */
        void recycleView(View view) {
            ViewHolder holder = getChildViewHolderInt(view);
            if (holder == null) {
                if (view.getParent() == RecyclerView.this) {
                    removeView(view);
                }
                return;
            }
            if (holder.mDetached) {
                unscrap(holder);
                holder.mDetached = false;
                removeDetachedViewInternal(view);
            } else if (view.getParent() == RecyclerView.this) {
                removeView(view);
            }
            if (!holder.isRecyclable()) {
                return;
            }
            ArrayList<ViewHolder> pooled = mPool.get(holder.mItemViewType);
            if (pooled == null) {
                pooled = new ArrayList<>();
                mPool.put(holder.mItemViewType, pooled);
            }
            if (pooled.size() < DEFAULT_MAX_SCRAP && !pooled.contains(holder)) {
                pooled.add(holder);
            }
        }

        void scrapView(ViewHolder holder) {
            holder.mDetached = true;
            mAttachedScrap.add(holder);
        }

        void unscrap(ViewHolder holder) {
            mAttachedScrap.remove(holder);
        }

        /** After a pass: scrap nobody claimed is removed for good and pooled. */
        void clearScrap() {
            for (int i = mAttachedScrap.size() - 1; i >= 0; i--) {
                recycleView(mAttachedScrap.get(i).itemView);
            }
            mAttachedScrap.clear();
        }

        void markKnownViewsInvalid() {
            for (ViewHolder holder : mAttachedScrap) {
                holder.mFlags |= ViewHolder.FLAG_INVALID;
            }
        }

        void markRangeForUpdate(int start, int end) {
            for (ViewHolder holder : mAttachedScrap) {
                if (holder.mPosition >= start && holder.mPosition < end) {
                    holder.mFlags |= ViewHolder.FLAG_UPDATE;
                }
            }
        }

        void clear() {
            clearScrap();
            // This also empties the view pool, which the library's Recycler.clear leaves alone.
            // Swapping the layout manager therefore drops every pooled holder in this stub.
            mPool.clear();
        }
    }

    /** What a layout pass knows: the item count, pre-layout, a smooth scroll's target. */
    public static class State {
        int mItemCount;
        boolean mInPreLayout;
        int mTargetPosition = NO_POSITION;

        State() {
        }

        public int getItemCount() {
            return mItemCount;
        }

        public boolean isPreLayout() {
            // Nothing in this stub sets mInPreLayout to true or assigns mTargetPosition.
            // Pre-layout is therefore always false and the target position always NO_POSITION,
            // unlike the library, which runs pre-layout passes for animations and sets a target
            // during smooth scrolls.
            return mInPreLayout;
        }

        public int getTargetScrollPosition() {
            return mTargetPosition;
        }
    }

    /** Places the children. */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;
        private int mWidthMode;
        private int mHeightMode;
        private int mWidth;
        private int mHeight;

        void setRecyclerView(RecyclerView recyclerView) {
            mRecyclerView = recyclerView;
            if (recyclerView == null) {
                mWidth = 0;
                mHeight = 0;
            } else {
                mWidth = recyclerView.getWidth();
                mHeight = recyclerView.getHeight();
            }
            mWidthMode = MeasureSpec.EXACTLY;
            mHeightMode = MeasureSpec.EXACTLY;
        }

        void setMeasureSpecs(int wSpec, int hSpec) {
            mWidth = MeasureSpec.getSize(wSpec);
            mWidthMode = MeasureSpec.getMode(wSpec);
            if (mWidthMode == MeasureSpec.UNSPECIFIED) {
                mWidth = 0;
            }
            mHeight = MeasureSpec.getSize(hSpec);
            mHeightMode = MeasureSpec.getMode(hSpec);
            if (mHeightMode == MeasureSpec.UNSPECIFIED) {
                mHeight = 0;
            }
        }

        void setExactMeasureSpecsFrom(RecyclerView recyclerView) {
            setMeasureSpecs(MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), MeasureSpec.EXACTLY));
        }

        void setMeasuredDimensionFromChildren(int widthSpec, int heightSpec) {
            int count = getChildCount();
            if (count == 0) {
                mRecyclerView.defaultOnMeasure(widthSpec, heightSpec);
                return;
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            Rect bounds = new Rect();
            for (int i = 0; i < count; i++) {
                getDecoratedBoundsWithMargins(getChildAt(i), bounds);
                minX = Math.min(minX, bounds.left);
                maxX = Math.max(maxX, bounds.right);
                minY = Math.min(minY, bounds.top);
                maxY = Math.max(maxY, bounds.bottom);
            }
            int width = chooseSize(widthSpec, maxX - minX + getPaddingLeft() + getPaddingRight(), mRecyclerView.getMinimumWidth());
            int height = chooseSize(heightSpec, maxY - minY + getPaddingTop() + getPaddingBottom(), mRecyclerView.getMinimumHeight());
            setMeasuredDimension(width, height);
        }

        public static int chooseSize(int spec, int desired, int min) {
            int mode = MeasureSpec.getMode(spec);
            int size = MeasureSpec.getSize(spec);
            switch (mode) {
                case MeasureSpec.EXACTLY:
                    return size;
                case MeasureSpec.AT_MOST:
                    return Math.min(size, Math.max(desired, min));
                default:
                    return Math.max(desired, min);
            }
        }

        public abstract LayoutParams generateDefaultLayoutParams();

        public boolean checkLayoutParams(LayoutParams lp) {
            return lp != null;
        }

        public boolean isAutoMeasureEnabled() {
            return false;
        }

        public void onLayoutChildren(Recycler recycler, State state) {
            Log.e(TAG, "You must override onLayoutChildren(Recycler recycler, State state) ");
        }

        /** Measures the RecyclerView: by default it takes the size its parent offers. */
        public void onMeasure(Recycler recycler, State state, int widthSpec, int heightSpec) {
            mRecyclerView.defaultOnMeasure(widthSpec, heightSpec);
        }

        public void setMeasuredDimension(int widthSize, int heightSize) {
            mRecyclerView.setMeasuredDimensionInternal(widthSize, heightSize);
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            return 0;
        }

        public int scrollVerticallyBy(int dy, Recycler recycler, State state) {
            return 0;
        }

        /** Moves so that this position shows on the next layout; the base does not know how. */
        public void scrollToPosition(int position) {
            // Outside its debug builds, the library's base method does nothing. This stub logs a
            // warning on every call.
            Log.w(TAG, getClass().getSimpleName() + " does not support scrolling to a position");
        }

        public int computeHorizontalScrollExtent(State state) {
            return 0;
        }

        public int computeHorizontalScrollOffset(State state) {
            return 0;
        }

        public int computeHorizontalScrollRange(State state) {
            return 0;
        }

        public int computeVerticalScrollExtent(State state) {
            return 0;
        }

        public int computeVerticalScrollOffset(State state) {
            return 0;
        }

        public int computeVerticalScrollRange(State state) {
            return 0;
        }

        public void requestLayout() {
            if (mRecyclerView != null) {
                mRecyclerView.requestLayout();
            }
        }

        /** No smooth scroller runs in this stand-in, only drags and flings. */
        public boolean isSmoothScrolling() {
            // This is always false here, while the library reports whether a smooth scroller is
            // running.
            return false;
        }

        // ---- children ----

        public void addView(View child) {
            addView(child, -1);
        }

        public void addView(View child, int index) {
            mRecyclerView.addViewInternal(child, index);
        }

        public int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return mRecyclerView != null ? mRecyclerView.getChildAt(index) : null;
        }

        public int getItemCount() {
            Adapter adapter = mRecyclerView != null ? mRecyclerView.getAdapter() : null;
            return adapter != null ? adapter.getItemCount() : 0;
        }

        public int getPosition(View view) {
            ViewHolder holder = getChildViewHolderInt(view);
            return holder != null ? holder.mPosition : NO_POSITION;
        }

        public void removeAndRecycleView(View child, Recycler recycler) {
            recycler.recycleView(child);
        }

        public void removeAndRecycleViewAt(int index, Recycler recycler) {
            View view = getChildAt(index);
            if (view != null) {
                recycler.recycleView(view);
            }
        }

        public void removeAndRecycleAllViews(Recycler recycler) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                recycler.recycleView(getChildAt(i));
            }
        }

        /** Detaches every child into the scrap, to be claimed back by position during this pass. */
        public void detachAndScrapAttachedViews(Recycler recycler) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                ViewHolder holder = getChildViewHolderInt(child);
                if (holder == null) {
                    continue;
                }
                if ((holder.mFlags & ViewHolder.FLAG_INVALID) != 0) {
                    recycler.recycleView(child);
                } else {
                    mRecyclerView.detachViewInternal(i);
                    recycler.scrapView(holder);
                }
            }
        }

        public void offsetChildrenVertical(int dy) {
            if (mRecyclerView != null) {
                mRecyclerView.offsetChildrenVerticalInternal(dy);
            }
        }

        public void offsetChildrenHorizontal(int dx) {
            if (mRecyclerView != null) {
                mRecyclerView.offsetChildrenHorizontalInternal(dx);
            }
        }

        // ---- sizes ----

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        int getWidthMode() {
            return mWidthMode;
        }

        int getHeightMode() {
            return mHeightMode;
        }

        public int getPaddingLeft() {
            return mRecyclerView != null ? mRecyclerView.getPaddingLeft() : 0;
        }

        public int getPaddingTop() {
            return mRecyclerView != null ? mRecyclerView.getPaddingTop() : 0;
        }

        public int getPaddingRight() {
            return mRecyclerView != null ? mRecyclerView.getPaddingRight() : 0;
        }

        public int getPaddingBottom() {
            return mRecyclerView != null ? mRecyclerView.getPaddingBottom() : 0;
        }

        public int getPaddingStart() {
            return mRecyclerView != null ? mRecyclerView.getPaddingStart() : 0;
        }

        public int getPaddingEnd() {
            return mRecyclerView != null ? mRecyclerView.getPaddingEnd() : 0;
        }

        public int getLayoutDirection() {
            return mRecyclerView != null ? mRecyclerView.getLayoutDirection() : View.LAYOUT_DIRECTION_LTR;
        }

        public boolean getClipToPadding() {
            return mRecyclerView != null && mRecyclerView.getClipToPadding();
        }

        // ---- decorated geometry ----

        /** Copies the child's decoration insets into outRect. */
        public void calculateItemDecorationsForChild(View child, Rect outRect) {
            if (mRecyclerView == null) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            outRect.set(mRecyclerView.getItemDecorInsetsForChild(child));
        }

        public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = mRecyclerView.getItemDecorInsetsForChild(child);
            widthUsed += insets.left + insets.right;
            heightUsed += insets.top + insets.bottom;
            int widthSpec = getChildMeasureSpec(getWidth(), getWidthMode(),
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed,
                    lp.width, canScrollHorizontally());
            int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed,
                    lp.height, canScrollVertically());
            child.measure(widthSpec, heightSpec);
        }

        public static int getChildMeasureSpec(int parentSize, int parentMode, int padding, int childDimension, boolean canScroll) {
            int size = Math.max(0, parentSize - padding);
            int resultSize = 0;
            int resultMode = MeasureSpec.UNSPECIFIED;
            if (canScroll) {
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    if (parentMode == MeasureSpec.AT_MOST || parentMode == MeasureSpec.EXACTLY) {
                        resultSize = size;
                        resultMode = parentMode;
                    }
                }
            } else {
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    resultMode = parentMode;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    resultMode = (parentMode == MeasureSpec.AT_MOST || parentMode == MeasureSpec.EXACTLY)
                            ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED;
                }
            }
            return MeasureSpec.makeMeasureSpec(resultSize, resultMode);
        }

        /** Lays the child inside the rect less its insets and margins. */
        public void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = lp.mDecorInsets;
            child.layout(left + insets.left + lp.leftMargin, top + insets.top + lp.topMargin,
                    right - insets.right - lp.rightMargin, bottom - insets.bottom - lp.bottomMargin);
        }

        public int getDecoratedMeasuredWidth(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredWidth() + insets.left + insets.right;
        }

        public int getDecoratedMeasuredHeight(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            return child.getMeasuredHeight() + insets.top + insets.bottom;
        }

        public int getDecoratedLeft(View child) {
            return child.getLeft() - ((LayoutParams) child.getLayoutParams()).mDecorInsets.left;
        }

        public int getDecoratedTop(View child) {
            return child.getTop() - ((LayoutParams) child.getLayoutParams()).mDecorInsets.top;
        }

        public int getDecoratedRight(View child) {
            return child.getRight() + ((LayoutParams) child.getLayoutParams()).mDecorInsets.right;
        }

        public int getDecoratedBottom(View child) {
            return child.getBottom() + ((LayoutParams) child.getLayoutParams()).mDecorInsets.bottom;
        }

        public void getDecoratedBoundsWithMargins(View view, Rect outBounds) {
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            Rect insets = lp.mDecorInsets;
            outBounds.set(view.getLeft() - insets.left - lp.leftMargin,
                    view.getTop() - insets.top - lp.topMargin,
                    view.getRight() + insets.right + lp.rightMargin,
                    view.getBottom() + insets.bottom + lp.bottomMargin);
        }

        /** The child's bounds with its decorations, after its transformation (translation, scale ...). */
        public void getTransformedBoundingBox(View child, boolean includeDecorInsets, Rect out) {
            if (includeDecorInsets) {
                Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
                out.set(-insets.left, -insets.top, child.getWidth() + insets.right, child.getHeight() + insets.bottom);
            } else {
                out.set(0, 0, child.getWidth(), child.getHeight());
            }
            if (mRecyclerView != null) {
                Matrix childMatrix = child.getMatrix();
                if (childMatrix != null && !childMatrix.isIdentity()) {
                    RectF tempRectF = mRecyclerView.mTempRectF;
                    tempRectF.set(out);
                    childMatrix.mapRect(tempRectF);
                    out.set((int) Math.floor(tempRectF.left), (int) Math.floor(tempRectF.top),
                            (int) Math.ceil(tempRectF.right), (int) Math.ceil(tempRectF.bottom));
                }
            }
            out.offset(child.getLeft(), child.getTop());
        }
    }
}
