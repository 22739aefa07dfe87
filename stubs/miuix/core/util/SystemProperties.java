// Stand-in for miuix.core.util.SystemProperties (vendor UI library, not served here): reads system properties through android.os.SystemProperties.
package miuix.core.util;

public class SystemProperties {

    private SystemProperties() {
    }

    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
