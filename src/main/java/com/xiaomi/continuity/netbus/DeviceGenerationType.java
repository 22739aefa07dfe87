/*
 * Maps generation codes 0 to 2 to lowercase names and back through one static map, with NONE as
 * the fallback for input that matches nothing.
 */
package com.xiaomi.continuity.netbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * device generation type
 */
public final class DeviceGenerationType {
    public static final int NONE = 0;
    public static final int FULL = 1;
    public static final int LITE = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceGenerationTypes{}

    /**
     * Filled by an instance initializer block of an anonymous HashMap subclass; fromString scans
     * its entries, and toString looks up by key.
     */
    private static final Map<Integer, String> mDeviceGenerationTypeDescMap = new HashMap<Integer, String>() {
        {
            put(NONE, "none");
            put(FULL, "full");
            put(LITE, "lite");
        }
    };

    public static int fromString(String description) {
        if (description == null) {
            return NONE;
        }
        // Lowercasing makes the match case-insensitive, so "Lite" and "LITE" both return 2; null
        // or unmatched text returns 0.
        final String descriptionLower = description.toLowerCase();
        for (Map.Entry<Integer, String> entry: mDeviceGenerationTypeDescMap.entrySet()) {
            if (descriptionLower.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return NONE;
    }

    public static String toString(int deviceGenerationTypes) {
        final String description = mDeviceGenerationTypeDescMap.get(deviceGenerationTypes);
        // Codes not in the map, such as 5, give "unknown".
        return description == null ? "unknown" : description;
    }
}
