/*
 * Band codes: 0 unknown, then 1 and 2 for the two bands.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Frequency {
    int FREQUENCY_UNKNOWN = 0;
    int FREQUENCY_2G4 = 1;
    int FREQUENCY_5G = 2;
}
