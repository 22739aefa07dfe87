/*
 * Phone variant of the drag-dismiss panel. It decides large-screen layout from the screen info
 * type and pixel size, and after the panel finishes it applies or clears the panel policy for the
 * activity.
 */
package app.panel;

import miuix.appcompat.app.AppCompatActivity;

import sheet.PanelPolicy;

import screen.ScreenHelper;
import screen.ScreenInfo;

public class PhoneImmersive extends DragDismissPanel {

    public PhoneImmersive(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public boolean isLargeScreen() {
        ScreenInfo info = ScreenHelper.getScreenInfo(activity);
        if (info.type == 0) {
            return true;
        }
        if (info.type == 8195) {
            return true;
        }
        if (info.type == 4099) {
            return true;
        }
        // Any other type needs both dimensions: x 700 and y 800 qualifies, while x 670 fails
        // because the width test is strict.
        return info.size.y >= 747 && info.size.x > 670;
    }

    @Override
    public void onFinished() {
        if (PanelPolicy.shouldSkip()) {
            return;
        }
        if (isPanelEnabled()) {
            PanelPolicy.apply(activity);
            return;
        }
        // With the panel disabled, the policy is cleared only when getState reports zero or more.
        if (PanelPolicy.getState(activity) >= 0) {
            PanelPolicy.clear(activity);
        }
    }
}
