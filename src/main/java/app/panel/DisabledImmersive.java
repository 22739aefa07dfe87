/*
 * Implements the panel strategy as a pass-through: the view handed to createContainer becomes the
 * container itself, and the animation, dim, content, touch and callback hooks do nothing. Its only
 * visible effect is in attachView, which paints the stored view black in dark mode and with the
 * theme's window background otherwise. createContainer must run before getLayoutParams, which
 * dereferences the stored view, and before attachView has anything to paint.
 */
package app.panel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import sheet.SheetCallback;

import app.theme.DarkModeUtils;
import theme.ThemeUtils;

public class DisabledImmersive extends ImmersiveStrategy {

    private View contentView;
    private Drawable windowBackground;

    public DisabledImmersive(Context context) {
        // Resolved once at construction and reused by attachView for the light-mode background.
        windowBackground = ThemeUtils.resolveDrawable(context, android.R.attr.windowBackground);
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unhandled by this strategy.
        return false;
    }

    @Override
    public void startAnim() {

    }

    @Override
    public void pauseAnim() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void resumeAnim() {

    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        // Throws NullPointerException if createContainer has not yet stored a view.
        return contentView.getLayoutParams();
    }

    @Override
    public ViewGroup createContainer(View contentView, boolean enabled) {
        this.contentView = contentView;
        // The cast requires the caller to pass a ViewGroup; any other View throws
        // ClassCastException. The enabled flag is ignored.
        return (ViewGroup) contentView;
    }

    @Override
    public void setCallback(SheetCallback callback) {

    }

    @Override
    public void hideDim() {

    }

    @Override
    public void hideContent() {

    }

    @Override
    public void showContent() {

    }

    @Override
    public void updateEnabled(boolean enabled) {

    }

    @Override
    public void setTouchEnabled(boolean enabled) {

    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isLargeScreen() {
        return false;
    }

    @Override
    public void attachView(View view, boolean showAnim) {
        // Without an earlier createContainer call nothing is painted; the view and showAnim
        // arguments are not used.
        if (contentView != null) {
            if (DarkModeUtils.isDarkMode(contentView.getContext())) {
                contentView.setBackground(new ColorDrawable(Color.BLACK));
            } else {
                contentView.setBackground(windowBackground);
            }
        }
    }
}
