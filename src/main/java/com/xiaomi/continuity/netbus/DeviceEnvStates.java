/*
 * Defines four state codes, 0 to 3, and the source-only marker annotations WifiConnectStatus,
 * WifiSwitch, BleSwitch and LyraSwitch, and maps a code to a lowercase label.
 */
package com.xiaomi.continuity.netbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DeviceEnvStates {
    public static final int NONE = 0;
    public static final int ON = 1;
    public static final int OFF = 2;
    public static final int RESTRICT = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface WifiConnectStatus {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface WifiSwitch {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BleSwitch {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface LyraSwitch {
    }

    /**
     * This is an instance method, so callers need an object; codes outside 0 to 3, such as 7, fall
     * out of the switch to "unknown".
     */
    public String toString(int state) {
        switch (state) {
            case ON:
                return "on";
            case OFF:
                return "off";
            case RESTRICT:
                return "restrict";
            case NONE:
                return "none";
        }
        return "unknown";
    }
}
