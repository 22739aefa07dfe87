package sheet;

import android.app.Activity;

/**
 * Events of a bottom panel and the host's say over it. dismiss state codes: 1 drag release,
 * 2 handle tap, 3 back press, 4 close.
 */
public interface SheetCallback {
    void onShow(Activity activity);

    void onShowComplete();

    void onDragStart();

    void onDismissStart();

    /**
     * The dismiss animation passed the point where the panel is mostly gone.
     */
    void onDismissThreshold();

    void onUserDismiss(Activity activity);

    /**
     * True keeps the panel open for this dismiss.
     */
    boolean interceptDismiss(int state);

    boolean isEnterAnimationEnabled();

    boolean isExitAnimationEnabled();

    boolean isDimEnabled();
}
