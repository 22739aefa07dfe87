/*
 * Builds the EULA and privacy-policy addresses, choosing the privacy base by the region flag, and
 * tags each address with the default locale through appendLocale.
 */
package app.util2;

import android.text.TextUtils;

import java.util.Locale;

import region.RegionFlags;

public abstract class PrivacyUrlUtil {
    private static String appendLocale(String url, Locale locale) {
        // The locale goes in as language_country: after a query the URL gets "&lang=en_US", after
        // a trailing slash just "en_US", otherwise "?lang=en_US". An empty URL or a null locale is
        // returned unchanged.
        if (!TextUtils.isEmpty(url) && locale != null) {
            if (url.contains("?")) {
                return url + "&lang=" + locale.getLanguage() + "_" + locale.getCountry();
            } else if (url.endsWith("/")) {
                return url + locale.getLanguage() + "_" + locale.getCountry();
            } else {
                return url + "?lang=" + locale.getLanguage() + "_" + locale.getCountry();
            }
        } else {
            return url;
        }
    }

    public static String getEulaUrl() {
        return appendLocale("https://www.vendor.example/res/doc/eula.html", Locale.getDefault());
    }

    public static String getPrivacyUrl() {
        String url;
        if (RegionFlags.isGlobal) {
            url = "https://privacy.example/app-global/";
        } else {
            url = "https://privacy.example/app/";
        }
        return appendLocale(url, Locale.getDefault());
    }
}
