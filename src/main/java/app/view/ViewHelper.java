package app.view;

import android.view.View;

/**
 * Small view animations shared by the panels.
 */
public final class ViewHelper {
    private static final long SHOW_DURATION_MS = 300L;

    private ViewHelper() {
    }

    /**
     * Makes the view visible and fades it from transparent to its current alpha.
     */
    public static void animateShow(View view) {
        if (view == null) {
            return;
        }
        float targetAlpha = view.getVisibility() == View.VISIBLE && view.getAlpha() > 0f ? view.getAlpha() : 1f;
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(targetAlpha).setDuration(SHOW_DURATION_MS).start();
    }
}
