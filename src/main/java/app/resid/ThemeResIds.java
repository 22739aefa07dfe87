package app.resid;

/**
 * One int constant set in a static block, so it is not inlined into callers.
 */
public abstract class ThemeResIds {
    public static final int themeStyle;

    static {
        themeStyle = 2130969691;
    }
}
