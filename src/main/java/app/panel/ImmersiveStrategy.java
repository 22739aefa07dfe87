/*
 * Declares the operations every panel strategy must supply on top of PanelController, covering
 * back handling, the animation lifecycle, closing, container creation, enable and touch toggles
 * and view attachment. ImmersiveFactory hands out one of its subclasses. The static helper lets
 * callers test floating window mode without an instance.
 */
package app.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import sheet.PanelController;
import sheet.SheetCallback;

import miuix.appcompat.app.AppCompatActivity;

public abstract class ImmersiveStrategy implements PanelController {

    /**
     * True only when the context is an AppCompatActivity in floating window mode. Any other
     * context gives false.
     */
    public static boolean isFloatingActivity(Context context) {
        return context instanceof AppCompatActivity && ((AppCompatActivity) context).isInFloatingWindowMode();
    }

    public abstract boolean onBackPressed();

    @Override
    public abstract void startAnim();

    @Override
    public abstract void pauseAnim();

    public abstract void onClose();

    @Override
    public abstract void resumeAnim();

    public abstract void setCallback(SheetCallback callback);

    public abstract View getContentView();

    public abstract ViewGroup.LayoutParams getLayoutParams();

    /**
     * Implementations return the group to place in the layout; DisabledImmersive simply returns
     * the given view cast to ViewGroup.
     */
    @Override
    public abstract ViewGroup createContainer(View contentView, boolean interactive);

    @Override
    public abstract void updateEnabled(boolean enabled);

    @Override
    public abstract void setTouchEnabled(boolean enabled);

    @Override
    public abstract boolean isInteractive();

    @Override
    public abstract boolean isLargeScreen();

    @Override
    public abstract void attachView(View view, boolean showAnim);
}
