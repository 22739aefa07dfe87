package pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.OriginalViewPager2;

/**
 * A pager of gallery pages for use inside a scrolling list (a preference row): it wraps an
 * OriginalViewPager2 and, once a swipe runs along the paging axis, keeps the list from taking
 * the gesture, so a slightly diagonal swipe still turns the page instead of scrolling the list.
 * g / n register and unregister page change callbacks, as on the pager.
 */
public class GalleryViewPager extends FrameLayout {
    private final OriginalViewPager2 pager;
    private final int touchSlop;
    private int orientation = OriginalViewPager2.ORIENTATION_HORIZONTAL;
    private float downX;
    private float downY;

    public GalleryViewPager(Context context) {
        this(context, null);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pager = new OriginalViewPager2(context);
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        pager.setAdapter(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return pager.getAdapter();
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        pager.setCurrentItem(item, smoothScroll);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        pager.setOrientation(orientation);
    }

    public void registerOnPageChangeCallback(OriginalViewPager2.OnPageChangeCallback callback) {
        pager.registerOnPageChangeCallback(callback);
    }

    public void unregisterOnPageChangeCallback(OriginalViewPager2.OnPageChangeCallback callback) {
        pager.unregisterOnPageChangeCallback(callback);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        RecyclerView.Adapter adapter = pager.getAdapter();
        boolean canPage = adapter != null && adapter.getItemCount() > 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                if (canPage) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                float along = orientation == OriginalViewPager2.ORIENTATION_HORIZONTAL ? dx : dy;
                float across = orientation == OriginalViewPager2.ORIENTATION_HORIZONTAL ? dy : dx;
                // A gesture that runs across the paging axis goes back to the list.
                if (across > touchSlop && across > along) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            }
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
