/*
 * Moves small codes 1000 further from zero, so 2 becomes 1002 and -2 becomes -1002. Inputs whose
 * magnitude is 1000 or more throw IllegalStateException instead.
 */
package com.drariro.kit.lock;

public final class ErrorCodes {
    public static final int OFFSET_TWO;

    public static final int OFFSET_MINUS_TWO;

    static {
        withOffset(1);
        OFFSET_TWO = withOffset(2);
        withOffset(-1);
        OFFSET_MINUS_TWO = withOffset(-2);
        withOffset(-3);
        withOffset(-4);
        withOffset(-5);
        withOffset(-6);
        withOffset(-7);
        withOffset(-8);
        withOffset(-9);
        withOffset(-10);
    }

    public static int withOffset(int code) {
        if (Math.abs(code) >= 1000) {
            throw new IllegalStateException();
        }
        return code < 0 ? code - 1000 : code + 1000;
    }
}
