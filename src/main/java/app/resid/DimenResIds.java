/*
 * Three int constants set in a static block, so callers read them at run time instead of inlining
 * them.
 */
package app.resid;

public abstract class DimenResIds {
    public static final int marginLarge;
    public static final int marginMedium;
    public static final int marginSmall;

    static {
        marginSmall = 2131165336;
        marginMedium = 2131165337;
        marginLarge = 2131165338;
    }
}
