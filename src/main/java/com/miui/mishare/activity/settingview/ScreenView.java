/*
 * Pages horizontally between full-width child screens and shows one dot per screen. The screens
 * list mirrors the frame's children except the dot row. onLayout shifts screen i right by i
 * widths, so showing screen n means scrollX equals n times the width. Touch input drags scrollX
 * directly; snapToScreen then starts the Scroller, and computeScroll replays it frame by frame
 * through scrollTo. Every scroll change passes through onScrollChanged, which keeps the dot row
 * under the visible page and reapplies the fade. updateSeekBar re-syncs the dots whenever the
 * screen count or currentScreen changes.
 */
package com.miui.mishare.activity.settingview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager of full-width screens with a row of page dots (the seek bar). Children added
 * through addView are the screens, in index order; the user swipes between them and a released
 * swipe settles on one screen. Transition type 0 slides the screens, 1 also fades the screens that
 * move away.
 */
public class ScreenView extends FrameLayout {
    public static final int TRANSITION_SLIDE = 0;
    public static final int TRANSITION_FADE = 1;

    private static final int SNAP_DURATION_MS = 300;

    private final List<View> screens = new ArrayList<>();
    private final LinearLayout seekBar;
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;

    /**
     * Index of the screen shown or being settled on; snapToScreen sets it before its animation
     * ends.
     */
    private int currentScreen;
    private boolean scrollWholeScreen;
    /**
     * Any value other than TRANSITION_FADE leaves every screen fully opaque.
     */
    private int transitionType = TRANSITION_SLIDE;

    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    /**
     * Becomes true once a gesture moves past touchSlop, or at once when a touch interrupts a
     * running settle.
     */
    private boolean dragging;

    public ScreenView(Context context) {
        this(context, null);
    }

    public ScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        seekBar = new LinearLayout(context);
        seekBar.setOrientation(LinearLayout.HORIZONTAL);
        // The dot row is added before any screen, so screens are later inserted ahead of it and
        // the dots draw on top.
        super.addView(seekBar, -1, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Where the page dots sit inside the view.
     */
    public void setSeekBarPosition(FrameLayout.LayoutParams params) {
        seekBar.setLayoutParams(params);
    }

    /**
     * When set, a released swipe always moves by whole screens (a fling moves one screen);
     * otherwise the pager settles on the screen nearest to where it was let go.
     */
    public void setScrollWholeScreen(boolean scrollWholeScreen) {
        this.scrollWholeScreen = scrollWholeScreen;
    }

    public void setScreenTransitionType(int type) {
        transitionType = type;
        applyTransition();
    }

    /**
     * Removes every screen (the page dots stay).
     */
    public void removeAllScreens() {
        // This calls super.removeView and so bypasses this class's override; the list is therefore
        // cleared in one step afterwards and the position reset to the first page.
        for (View screen : screens) {
            super.removeView(screen);
        }
        screens.clear();
        currentScreen = 0;
        scrollTo(0, 0);
        updateSeekBar();
    }

    public int getScreenCount() {
        return screens.size();
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Shows the screen at once, without animation; out-of-range values are clamped.
     */
    public void setCurrentScreen(int screen) {
        if (!scroller.isFinished()) {
            // The pending settle is aborted first so that computeScroll does not carry on and
            // scroll away from this screen.
            scroller.abortAnimation();
        }
        currentScreen = clamp(screen);
        scrollTo(currentScreen * getWidth(), 0);
        updateSeekBar();
        applyTransition();
    }

    /**
     * Moves to the screen with the settling animation.
     */
    public void snapToScreen(int screen) {
        currentScreen = clamp(screen);
        // Example: with width 1000, scrollX 1400 and target 1, dx is -400, run over
        // SNAP_DURATION_MS.
        int dx = currentScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION_MS);
        updateSeekBar();
        postInvalidateOnAnimation();
    }

    private int clamp(int screen) {
        // With three screens, 5 becomes 2 and -1 becomes 0; with no screens, size - 1 is -1 and
        // the result is 0.
        return Math.max(0, Math.min(screen, screens.size() - 1));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == seekBar) {
            super.addView(child, index, params);
            return;
        }
        // An index of -1 or one past the end appends the screen.
        int screenIndex = index < 0 || index > screens.size() ? screens.size() : index;
        screens.add(screenIndex, child);
        // Screens stay behind the dots, which are the last child.
        super.addView(child, screenIndex, params);
        updateSeekBar();
    }

    @Override
    public void removeView(View view) {
        if (screens.remove(view)) {
            // Re-clamped so that currentScreen stays in range when a screen at the end was the one
            // removed.
            currentScreen = clamp(currentScreen);
            updateSeekBar();
        }
        super.removeView(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The frame places every child at the left edge; screens then move to their page slot
        // and the dots to the visible page, since they stay put while the pages scroll.
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        for (int i = 0; i < screens.size(); i++) {
            View screen = screens.get(i);
            if (screen.getVisibility() != GONE) {
                screen.offsetLeftAndRight(i * width);
            }
        }
        seekBar.offsetLeftAndRight(getScrollX());
        // After a size change this re-aligns to the current screen at the new width, but not while
        // a settle is still animating.
        if (changed && scroller.isFinished()) {
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // onLayout positions the dots only during a layout, and between layouts this delta keeps
        // them aligned.
        seekBar.offsetLeftAndRight(l - oldl);
        applyTransition();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                // A touch during a settle intercepts straight away, so the finger catches the
                // moving page.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    // lastX restarts here so that the first drag step in onTouchEvent does not
                    // jump by the slop distance.
                    lastX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (screens.isEmpty()) {
            // With no screens nothing can scroll, so the event is left to other views.
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = lastX = event.getX();
                // Returning true claims the gesture, so the later moves and the release arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    int maxScroll = (screens.size() - 1) * getWidth();
                    // Moving the finger left raises scrollX. Example: scrollX 500, lastX 300 and x
                    // 250 give 550, which is then clamped to the range 0 to (count - 1) times the
                    // width.
                    int target = (int) (getScrollX() + (lastX - x));
                    scrollTo(Math.max(0, Math.min(target, maxScroll)), 0);
                }
                lastX = x;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // A unit of 1000 gives pixels per second, the same unit as minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // At least 1, so the division below cannot divide by zero before layout.
                int width = Math.max(1, getWidth());
                int target;
                if (scrollWholeScreen && Math.abs(velocity) > minFlingVelocity) {
                    // A negative velocity means the finger moved left, which selects the next
                    // screen; snapToScreen clamps at either end.
                    target = velocity < 0 ? currentScreen + 1 : currentScreen - 1;
                } else {
                    // Rounds to the nearest screen: with width 1000, scrollX 1499 gives 1 and
                    // scrollX 1500 gives 2.
                    target = (getScrollX() + width / 2) / width;
                }
                snapToScreen(target);
                endDrag();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                snapToScreen(currentScreen);
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            // Recycled after each gesture; the next onTouchEvent obtains a fresh tracker.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void applyTransition() {
        int width = getWidth();
        for (int i = 0; i < screens.size(); i++) {
            View screen = screens.get(i);
            // With no width yet, as before the first layout, every screen stays opaque.
            if (transitionType == TRANSITION_FADE && width > 0) {
                // Distance in screen widths from the visible page. Example: width 1000 and scrollX
                // 400 give alpha 0.6 for screen 0, 0.4 for screen 1 and 0 for screen 2.
                float distance = Math.abs(i * width - getScrollX()) / (float) width;
                screen.setAlpha(Math.max(0f, 1f - distance));
            } else {
                screen.setAlpha(1f);
            }
        }
    }

    private void updateSeekBar() {
        int count = screens.size();
        Context context = getContext();
        // Dot diameter of 6 dp in pixels; the margins below add half a dot on each side.
        int size = (int) (6 * context.getResources().getDisplayMetrics().density);
        // Dots are trimmed from the end or appended until there is one per screen, so existing
        // dots are reused.
        while (seekBar.getChildCount() > count) {
            seekBar.removeViewAt(seekBar.getChildCount() - 1);
        }
        while (seekBar.getChildCount() < count) {
            View dot = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(0xFF808080);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = params.rightMargin = size / 2;
            seekBar.addView(dot, params);
        }
        for (int i = 0; i < count; i++) {
            seekBar.getChildAt(i).setAlpha(i == currentScreen ? 1f : 0.3f);
        }
        // One screen or none shows no dots.
        seekBar.setVisibility(count > 1 ? VISIBLE : GONE);
    }
}
