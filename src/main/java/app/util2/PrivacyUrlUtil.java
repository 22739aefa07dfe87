package app.util2;

import android.text.TextUtils;

import java.util.Locale;

import region.RegionFlags;

public abstract class PrivacyUrlUtil {
    /**
     * For example, with en_US, "…/app/" becomes "…/app/en_US", and "…eula.html" becomes
     * "…eula.html?lang=en_US". A URL that already has "?" gets "&lang=". Empty input or a null
     * locale returns the input unchanged.
     */
    private static String appendLocale(String str, Locale locale) {
        if (!TextUtils.isEmpty(str) && locale != null) {
            if (str.contains("?")) {
                return str + "&lang=" + locale.getLanguage() + "_" + locale.getCountry();
            } else if (str.endsWith("/")) {
                return str + locale.getLanguage() + "_" + locale.getCountry();
            } else {
                return str + "?lang=" + locale.getLanguage() + "_" + locale.getCountry();
            }
        } else {
            return str;
        }
    }

    public static String getEulaUrl() {
        return appendLocale("https://www.vendor.example/res/doc/eula.html", Locale.getDefault());
    }

    public static String getPrivacyUrl() {
        String str;
        if (RegionFlags.isGlobal) {
            str = "https://privacy.example/app-global/";
        } else {
            str = "https://privacy.example/app/";
        }
        return appendLocale(str, Locale.getDefault());
    }
}
