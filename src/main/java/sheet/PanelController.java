package sheet;

import android.view.View;
import android.view.ViewGroup;

/**
 * What an activity shown as a bottom panel (sheet) can ask of its panel: wrap its content in the
 * panel container, attach the panel views, animate, and switch the panel look on or off.
 */
public interface PanelController {
    void startAnim();

    void pauseAnim();

    void resumeAnim();

    /**
     * Wraps the content in the panel container; interactive tells whether it shows as a panel.
     */
    ViewGroup createContainer(View contentView, boolean interactive);

    /**
     * Binds the panel views found under panelRoot (dim, drag area, content, handle).
     */
    void attachView(View panelRoot, boolean panelEnabled);

    void updateEnabled(boolean enabled);

    void setTouchEnabled(boolean enabled);

    boolean isInteractive();

    boolean isLargeScreen();

    void hideDim();

    void hideContent();

    void showContent();
}
