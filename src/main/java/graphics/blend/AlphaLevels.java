/*
 * Two shared, reassignable float alpha levels: 0.3 low, 0.6 high.
 */
package graphics.blend;

public abstract class AlphaLevels {
    public static float alphaLow = 0.3f;
    public static float alphaHigh = 0.6f;
}
