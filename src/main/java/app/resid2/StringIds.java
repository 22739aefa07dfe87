/*
 * Exposes two fixed integers through the public constants firstResId and secondResId.
 */
package app.resid2;

public abstract class StringIds {

    private static final int FIRST_RES_ID = 0x7f100020;
    private static final int SECOND_RES_ID = 0x7f100021;

    public static final int firstResId = FIRST_RES_ID;

    public static final int secondResId = SECOND_RES_ID;
}
