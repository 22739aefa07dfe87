/*
 * Exposes one fixed integer through the public constant resId.
 */
package app.resid2;

public abstract class ColorIds {

    private static final int RES_ID = 0x7f06032a;

    public static final int resId = RES_ID;
}
