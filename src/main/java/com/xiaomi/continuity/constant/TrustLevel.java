/*
 * Three trust level codes, multiples of 16 in rising order: 16, 32, 48.
 */
package com.xiaomi.continuity.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TrustLevel {
    int SAME_ACCOUNT = 16;
    int TRUST_GROUP = 32;
    int EVERY_ONE = 48;
}
