/*
 * Connection media as single-bit int flags from bit 0 to bit 18, combinable in one mask, with NONE
 * as zero.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ConnectMediumType {
    int NONE = 0x00000000;
    int BLUETOOTH = 0x00000001;
    int BLE = 1 << 1;
    int WIFI_AWARE = 1 << 12;
    int P2P = 1 << 5;
    int WLAN = 1 << 7;
    int REMOTE = 1 << 18;
}
