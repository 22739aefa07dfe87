/*
 * Exposes one fixed integer through the public constant resId.
 */
package app.resid2;

public abstract class AttrIds {

    private static final int RES_ID = 0x7f0404a5;

    public static final int resId = RES_ID;
}
