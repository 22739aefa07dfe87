/*
 * Formats a fraction as a percentage using the default locale as it was at class load; for
 * example, 0.25f becomes 25% in English.
 */
package app.util2;

import java.text.Format;
import java.text.NumberFormat;

public abstract class PercentFormatUtil {
    private static final Format percentFormat = NumberFormat.getPercentInstance();

    public static String formatPercent(float progress) {
        return percentFormat.format(Float.valueOf(progress));
    }
}
