/*
 * Tablet variant of the drag-dismiss panel. It counts as large-screen only when the window is at
 * least 600dp wide, then decides by screen type and pixel size. Its finish handling applies or
 * clears the panel policy in the same order as the phone variant.
 */
package app.panel;

import miuix.appcompat.app.AppCompatActivity;

import sheet.PanelPolicy;

import screen.ScreenHelper;
import screen.ScreenInfo;
import screen.ScreenType;

public class TabletImmersive extends DragDismissPanel {

    public TabletImmersive(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public boolean isLargeScreen() {
        ScreenInfo info = ScreenHelper.getScreenInfo(activity);
        // Windows narrower than 600dp never count as large, whatever the screen type.
        boolean isWideWindow = ScreenHelper.getScreenWidthDp(activity) >= 600;
        if (isWideWindow) {
            if (info.type == 8195) {
                return true;
            }
            // Once the window is wide, non-phone types are large outright; phone types still need
            // y of at least 747 and x above 670, so 747 by 671 qualifies.
            return !ScreenType.isPhoneType(info.type) ?
                    true : info.size.y >= 747 && info.size.x > 670;
        }
        return false;
    }

    @Override
    public void onFinished() {
        if (PanelPolicy.shouldSkip()) {
            return;
        }
        // The skip check comes first, then apply when enabled, else clear a non-negative state.
        if (isPanelEnabled()) {
            PanelPolicy.apply(activity);
            return;
        }
        if (PanelPolicy.getState(activity) >= 0) {
            PanelPolicy.clear(activity);
        }
    }
}
