package com.xiaomi.continuity.messagecenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Trusted Types.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TrustedTypes {
    /**
     * Same Account.
     */
    int SAME_ACCOUNT_TYPE = 1 << 0;
    /**
     * Un Same Account.
     */
    int UN_SAME_ACCOUNT_TYPE = 1 << 1;
}
