/*
 * Fixed integer color resource IDs held as public constants.
 */
package resources.ids;

public abstract class ColorResIds {
    public static final int colorPrimary = 2131100033;
    public static final int colorSecondary = 2131100035;
    public static final int colorTertiary = 2131100379;
}
