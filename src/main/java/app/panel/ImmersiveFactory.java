/*
 * Picks a panel strategy for an activity from a mode number: 2 gives TabletImmersive, 1 gives
 * PhoneImmersive, and anything else DisabledImmersive. getModeType derives that number from
 * whether the launching intent is floating and from the region device flags.
 */
package app.panel;

import miuix.appcompat.app.AppCompatActivity;

import app.util.IntentUtils;

import region.RegionFlags;

public abstract class ImmersiveFactory {

    public static ImmersiveStrategy create(AppCompatActivity activity) {
        int modeType = getModeType(activity);
        if (modeType == 1) {
            return new PhoneImmersive(activity);
        }
        if (modeType != 2) {
            return new DisabledImmersive(activity);
        }
        return new TabletImmersive(activity);
    }

    public static int getModeType(AppCompatActivity activity) {
        boolean isFloatingActivity = IntentUtils.isFloatingIntent(activity.getIntent());
        // A non-floating tablet or large device gets 2 even if isPhone is also set.
        if (!isFloatingActivity && (RegionFlags.isTablet || RegionFlags.isLargeDevice)) {
            return 2;
        }
        // A floating intent always ends here with 0, as does a non-floating device that is neither
        // tablet, large nor phone.
        if (isFloatingActivity || !RegionFlags.isPhone) {
            return 0;
        }
        return 1;
    }
}
