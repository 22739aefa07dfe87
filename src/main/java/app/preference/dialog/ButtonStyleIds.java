/*
 * Holds three fixed int ids as public constants, with no instances.
 */
package app.preference.dialog;

public abstract class ButtonStyleIds {
    public static final int firstId = 2131755438;
    public static final int secondId = 2131755440;
    public static final int thirdId = 2131755441;
}
