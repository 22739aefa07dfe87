/*
 * Inflates a template layout and moves the host's children into area containers in that layout,
 * matching each child by the area id in its HyperCellLayout.LayoutParams. init must run first: it
 * reads the isViewStub attribute, creates the level supplier and inflates the template root
 * without attaching it. onFinishInflate then moves the children. In stub mode, onAttachedToWindow
 * swaps the host out of its parent for the inflated tree; otherwise the tree is added inside the
 * host. Measuring and layout stack every child at the padding origin, mirrored for RTL.
 */
package miuix.flexible.template;

import com.miui.mishare.connectivity.R;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import level.LevelSupplier;

import miuix.flexible.template.level.FontLevelSupplier;
import miuix.flexible.view.HyperCellLayout;

public abstract class AbstractAreaMappingTemplate implements Template {
    protected Context mContext;
    /**
     * Starts true, so without attributes the template replaces its host on attach.
     */
    private boolean mIsViewStub = true;
    private HyperCellLayout.LevelCallback mLevelCallback;
    private LevelSupplier mLevelSupplier;
    private ViewGroup mRoot;

    /**
     * When isRtl is set, the horizontal span is mirrored against width. For example, width 100
     * with start 10 and end 40 gives left 60 and right 90.
     */
    private void layoutChildView(View view, boolean isRtl, int width, int left, int top, int right, int bottom) {
        if (isRtl) {
            view.layout(width - right, top, width - left, bottom);
        } else {
            view.layout(left, top, right, bottom);
        }
    }

    private void replaceSelfWithView(View view, ViewGroup self, ViewGroup parent) {
        // The index is read before removal so the replacement lands in the host's old slot,
        // reusing the host's layout params when it has them.
        int index = parent.indexOfChild(self);
        parent.removeViewInLayout(self);
        ViewGroup.LayoutParams params = self.getLayoutParams();
        if (params != null) {
            parent.addView(view, index, params);
        } else {
            parent.addView(view, index);
        }
    }

    /**
     * Hook run after children are mapped and whenever a level callback is set; it does nothing
     * here.
     */
    public void applyLevel() {
    }

    public LevelSupplier createLevelSupplier() {
        return new FontLevelSupplier(this.mContext);
    }

    /**
     * Any root that is not a HyperCellLayout yields null.
     */
    protected View findViewByAreaId(ViewGroup root, int areaId) {
        if (root instanceof HyperCellLayout) {
            return ((HyperCellLayout) root).findAreaView(areaId);
        }
        return null;
    }

    @Override
    public int getLevel() {
        // mLevelSupplier is only set in init, so calling this earlier throws a
        // NullPointerException.
        return this.mLevelSupplier.getLevel();
    }

    public abstract int getTemplateResId();

    @Override
    public void init(ViewGroup root, Context context, AttributeSet attrs) {
        this.mContext = context;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AreaMappingTemplate);
            int indexCount = typedArray.getIndexCount();
            for (int i = 0; i < indexCount; i++) {
                int index = typedArray.getIndex(i);
                // isViewStub is the only attribute read; when it is absent the default true stays.
                if (index == R.styleable.AreaMappingTemplate_isViewStub) {
                    this.mIsViewStub = typedArray.getBoolean(index, false);
                }
            }
            typedArray.recycle();
        }
        this.mLevelSupplier = createLevelSupplier();
        // Passing root with attachToRoot false gives the inflated view layout params from root
        // without adding it yet.
        this.mRoot = (ViewGroup) LayoutInflater.from(this.mContext).inflate(getTemplateResId(), root, false);
    }

    @Override
    public void onAttachedToWindow(ViewGroup root) {
        if (this.mIsViewStub) {
            // The host's parent must be a ViewGroup; in non-stub mode nothing happens here because
            // onFinishInflate already added mRoot.
            ViewGroup parent = (ViewGroup) root.getParent();
            replaceSelfWithView(this.mRoot, root, parent);
            onFinishLayoutMapping(parent);
        }
    }

    @Override
    public void onConfigurationChanged(ViewGroup root, Configuration newConfiguration) {
    }

    @Override
    public void onDetachedFromWindow(ViewGroup root) {
    }

    @Override
    public void onFinishInflate(ViewGroup root) {
        int childCount = root.getChildCount();
        // Children are copied first because moving them out of root shifts the live indices, which
        // would skip views.
        View[] children = new View[childCount];
        for (int i = 0; i < childCount; i++) {
            children[i] = root.getChildAt(i);
        }
        for (int i = 0; i < childCount; i++) {
            View view = children[i];
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Each child must carry HyperCellLayout.LayoutParams or the cast fails; a child whose
            // area id is not found in the template stays in root.
            int areaId = ((HyperCellLayout.LayoutParams) layoutParams).getAreaId();
            ViewGroup area = this.mRoot.findViewById(areaId);
            if (area != null) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // The area is cleared, so if two children share an area id, the later one replaces
                // the earlier.
                area.removeAllViews();
                area.addView(view, layoutParams);
            }
        }
        if (!this.mIsViewStub) {
            // Added after the moves, so root then holds mRoot plus any unmatched children.
            root.addView(this.mRoot);
            onFinishLayoutMapping(root);
        }
        applyLevel();
    }

    public void onFinishLayoutMapping(ViewGroup root) {
    }

    @Override
    public void onLayout(ViewGroup root, boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            int childCount = root.getChildCount();
            boolean isRtl = true;
            if (root.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                isRtl = false;
            }
            int width = right - left;
            for (int i = 0; i < childCount; i++) {
                int paddingStart = root.getPaddingStart();
                int paddingTop = root.getPaddingTop();
                View child = root.getChildAt(i);
                // Each child sits at the padding origin with its measured size, so children
                // overlap; in RTL with width 300, paddingStart 16 and child width 100, it spans
                // 184 to 284.
                layoutChildView(child, isRtl, width, paddingStart, paddingTop, child.getMeasuredWidth() + paddingStart, child.getMeasuredHeight() + paddingTop);
            }
        }
    }

    @Override
    public int[] onMeasure(ViewGroup root, int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int childCount = root.getChildCount();
        int maxWidth = 0;
        int maxHeight = 0;
        // Padding is taken off the given size; for example, 300 with 16 on each side leaves 268,
        // and children are measured with the host's own modes.
        int availableWidth = widthSize - (root.getPaddingStart() + root.getPaddingEnd());
        int availableHeight = heightSize - (root.getPaddingTop() + root.getPaddingBottom());
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            child.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, widthMode), View.MeasureSpec.makeMeasureSpec(availableHeight, heightMode));
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Exact specs keep their size; otherwise the largest child plus padding is used.
        return new int[]{widthMode == View.MeasureSpec.EXACTLY ? widthSize : maxWidth + root.getPaddingStart() + root.getPaddingEnd(), heightMode == View.MeasureSpec.EXACTLY ? heightSize : maxHeight + root.getPaddingTop() + root.getPaddingBottom()};
    }

    @Override
    public void onViewAdded(ViewGroup root, View child) {
    }

    @Override
    public void onViewRemoved(ViewGroup root, View child) {
    }

    @Override
    public void setLevelCallback(HyperCellLayout.LevelCallback callback) {
        this.mLevelCallback = callback;
        // The level is reapplied right away so the new callback sees the current state.
        applyLevel();
    }
}
