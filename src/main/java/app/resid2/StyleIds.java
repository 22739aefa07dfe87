/*
 * Exposes one fixed integer through the public constant resId.
 */
package app.resid2;

public abstract class StyleIds {

    private static final int RES_ID = 0x7f1103ab;

    public static final int resId = RES_ID;
}
