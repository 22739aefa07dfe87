package constants;

/**
 * Constants shared by the connection checks.
 */
public final class AppConstants {

    /**
     * Package of the Android app on the other side of a continuity channel: the same app, so a
     * phone-to-phone confirm carries this package.
     */
    public static final String ANDROID_APP_PACKAGE = "com.miui.mishare.connectivity";

    private AppConstants() {
    }
}
