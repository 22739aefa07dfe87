/*
 * Answer codes for a confirmation: 0 accepts, 1 refuses.
 */
package com.xiaomi.continuity.constant;

public class ConfirmStatus {
    public static final int ACCEPT = 0;
    public static final int REFUSE = 1;

}
