package region;

import android.content.res.Resources;

import miui.os.Build;

/**
 * Build and form-factor flags, read once when the class loads. The region flags all follow the
 * international-build flag: wording (Wi-Fi instead of WLAN), the privacy and CTA handling and the
 * permission purpose texts differ between the domestic and the international builds.
 */
public final class RegionFlags {
    /**
     * The smallest screen width, in dp, from which a screen counts as large.
     */
    private static final int LARGE_SCREEN_DP = 600;

    public static final boolean isInternationalBuild = Build.IS_INTERNATIONAL_BUILD;
    public static final boolean isGlobalBuild = isInternationalBuild;
    public static final boolean isInternational = isInternationalBuild;
    public static final boolean isGlobal = isInternationalBuild;

    /**
     * Set on international builds: CTA counts as agreed on older UI versions and the legacy
     * privacy agreement is migrated.
     */
    public static final boolean enabled = isInternationalBuild;

    /**
     * International builds say "Wi-Fi", domestic builds say "WLAN".
     */
    public static final boolean useWifiWording = isInternationalBuild;

    /**
     * The purpose text that follows each requested permission is only shown on domestic builds.
     */
    public static final boolean skipPermissionPurpose = isInternationalBuild;

    /**
     * The decorated (island) layout of focus notifications exists only on domestic builds.
     */
    public static final boolean decorationEnabled = !isInternationalBuild;

    public static final boolean isTablet = Build.IS_TABLET;

    /**
     * A large screen that is not flagged as a tablet, for example the inner screen of a foldable.
     */
    public static final boolean isLargeDevice = !isTablet
            && Resources.getSystem().getConfiguration().smallestScreenWidthDp >= LARGE_SCREEN_DP;

    public static final boolean isPhone = !isTablet;

    private RegionFlags() {
    }
}
