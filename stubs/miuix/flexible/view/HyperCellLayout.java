// Stand-in for miuix.flexible.view.HyperCellLayout (vendor UI library, not served here): a FrameLayout whose children name the template area they belong to.
package miuix.flexible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HyperCellLayout extends FrameLayout {

    /** Told when the layout level changes. */
    public interface LevelCallback {
    }

    public HyperCellLayout(Context context) {
        super(context);
    }

    public HyperCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HyperCellLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The child placed in area {@code areaId}, else the descendant with that id, else null. */
    public View findAreaView(int areaId) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).getAreaId() == areaId) {
                return child;
            }
        }
        return findViewById(areaId);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        private static final String AREA_ID_ATTR = "layout_areaId";

        private int mAreaId = View.NO_ID;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                mAreaId = ((LayoutParams) source).mAreaId;
            }
        }

        /** Reads the area from the {@code layout_areaId} attribute (an id reference), in any namespace. */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            if (attrs != null) {
                for (int i = 0; i < attrs.getAttributeCount(); i++) {
                    if (AREA_ID_ATTR.equals(attrs.getAttributeName(i))) {
                        mAreaId = attrs.getAttributeResourceValue(i, View.NO_ID);
                    }
                }
            }
        }

        public int getAreaId() {
            return mAreaId;
        }
    }
}
