/*
 * NOA setting codes: 0 disables it, while 1 to 3 select the high, middle and low modes.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface P2pNoaType {
    int NOA_DISABLE = 0;
    int NOA_MODE_HIGH = 1;
    int NOA_MODE_MIDDLE = 2;
    int NOA_MODE_LOW = 3;
}
