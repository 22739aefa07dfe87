/*
 * Holds three fixed int ids as public constants, with no instances.
 */
package app.ids;

public abstract class DimenIds {
    public static final int firstId = 2131101019;
    public static final int secondId = 2131101020;
    public static final int thirdId = 2131101023;
}
