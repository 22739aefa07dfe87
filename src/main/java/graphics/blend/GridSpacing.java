/*
 * Margins are multiples of spacingBase: 3, 4 and 7 times it, giving 12, 16 and 28; the icon
 * margins repeat these.
 */
package graphics.blend;

public abstract class GridSpacing {
    /**
     * The derived fields are computed once at class init, so reassigning this later leaves them
     * unchanged.
     */
    public static int spacingBase = 4;
    public static int marginSmall = spacingBase * 3;
    public static int marginMedium = spacingBase * 4;
    public static int marginLarge = spacingBase * 7;

    public static int iconMarginSmall = spacingBase * 3;
    public static int iconMarginMedium = spacingBase * 4;
    public static int iconMarginLarge = spacingBase * 7;
}
