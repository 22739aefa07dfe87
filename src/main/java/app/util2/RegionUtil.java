/*
 * Decides whether tap share is offered in the current region. Non-international builds always
 * allow it; international builds allow any region except JP, HK and MO, compared against the
 * upper-cased region code.
 */
package app.util2;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import miui.os.Build;

public abstract class RegionUtil {
    private static final List<String> blockedRegions = Arrays.asList("JP", "HK", "MO");

    public static String getRegion() {
        String upperCase = Build.getRegion().toUpperCase(Locale.ROOT);
        MiShareLogger.info("RegionUtil", "country code: " + upperCase);
        return upperCase;
    }

    public static boolean isRegionSupported() {
        boolean supported;
        if (Build.IS_INTERNATIONAL_BUILD) {
            supported = !blockedRegions.contains(getRegion());
        } else {
            supported = true;
        }
        MiShareLogger.info(
                "RegionUtil", "is region support tap share: " + supported);
        return supported;
    }
}
