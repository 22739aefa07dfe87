package com.xiaomi.mirror;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the mirror app's values from the secure settings table.
 */
public final class SystemSettingsUtils {
    private SystemSettingsUtils() {
    }

    public static int getInt(Context context, String name, int defaultValue) {
        return Settings.Secure.getInt(context.getContentResolver(), name, defaultValue);
    }
}
