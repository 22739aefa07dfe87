/*
 * Shows or hides a view with a 100 ms alpha fade and keeps a view tag set while a fade-out is in
 * progress. Both paths first cancel every animation running on the view, and that settles any fade
 * still in flight before the new one starts.
 */
package app.mishare.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.miui.mishare.connectivity.R;

/**
 * 以 alpha 淡入淡出动画切换 View 的可见性。
 */
public abstract class ViewAnimUtils {

    private static void hideWithFade(final View view) {
        // A view that is still fading out is not yet GONE, so it passes this check.
        if (view.getVisibility() == View.GONE) return;
        // 标记视图正在淡出隐藏中
        view.setTag(R.id.tag_view_hiding, Boolean.TRUE);
        cancelAnimations(view);
        // Every fade-out starts from fully opaque, even when a fade-in was cut off partway.
        view.setAlpha(1f);
        view.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            // Cancel and end behave the same: clear the hiding mark, set GONE and restore alpha 1,
            // so a later plain setVisibility(VISIBLE) shows the view opaque.
            @Override public void onAnimationCancel(Animator anim) {
                view.setTag(R.id.tag_view_hiding, Boolean.FALSE);
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
            @Override public void onAnimationEnd(Animator anim) {
                view.setTag(R.id.tag_view_hiding, Boolean.FALSE);
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        }).start();
    }

    private static void showWithFade(final View view) {
        // Returns early only when the view is visible and not fading out. A view still fading out
        // carries the hiding tag, so it fades back in.
        if (view.getVisibility() == View.VISIBLE && !Boolean.TRUE.equals(view.getTag(R.id.tag_view_hiding))) return;
        cancelAnimations(view);
        view.setVisibility(View.VISIBLE);
        // The fade starts from 0 even when the view was partly faded, so the fade-in always runs
        // the full 0 to 1.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationCancel(Animator anim) {
                view.setAlpha(1f);
            }
            @Override public void onAnimationEnd(Animator anim) {
                view.setAlpha(1f);
            }
        }).start();
    }

    public static void setVisibleAnimated(View view, boolean visible) {
        if (visible) {
            showWithFade(view);
        } else {
            hideWithFade(view);
        }
    }

    /**
     * Cancels both a legacy view Animation and the ViewPropertyAnimator. Cancelling the animator
     * fires the listener of any fade in flight, which applies that fade's end state.
     */
    public static void cancelAnimations(View view) {
        if (view == null) return;
        if (view.getAnimation() != null) view.getAnimation().cancel();
        view.clearAnimation();
        view.animate().cancel();
    }

}
