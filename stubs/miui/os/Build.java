// Stand-in for miui.os.Build (vendor framework, not on this machine): the build flags the app reads, computed from android.os.Build and system properties.
package miui.os;

import android.os.SystemProperties;
import android.text.TextUtils;

import java.util.Locale;

public class Build extends android.os.Build {
    /**
     * International builds carry a "_global" suffix in their mod-device property.
     */
    public static final boolean IS_INTERNATIONAL_BUILD =
            SystemProperties.get("ro.product.mod_device", "").contains("_global");

    /**
     * Tablets declare "tablet" among the build characteristics.
     */
    public static final boolean IS_TABLET =
            SystemProperties.get("ro.build.characteristics", "").contains("tablet");

    /**
     * The region the build was made for. Without the region property, a domestic build answers
     * "CN" and an international one the country of the default locale.
     */
    public static String getRegion() {
        String region = SystemProperties.get("ro.miui.region", "");
        if (!TextUtils.isEmpty(region)) {
            return region;
        }
        return IS_INTERNATIONAL_BUILD ? Locale.getDefault().getCountry() : "CN";
    }

    /**
     * Case-insensitive match of the build region.
     */
    public static boolean checkRegion(String region) {
        return region != null && region.equalsIgnoreCase(getRegion());
    }
}
