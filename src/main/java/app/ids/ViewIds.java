/*
 * Holds four fixed int ids as public constants for reference elsewhere.
 */
package app.ids;

public abstract class ViewIds {
    public static final int firstId = 2131362083;
    public static final int secondId = 2131362211;
    public static final int thirdId = 2131362213;
    public static final int fourthId = 2131362217;
}
