/*
 * Holds two fixed int ids as public constants, with no instances.
 */
package app.preference.dialog;

public abstract class DialogStyleIds {
    public static final int firstId = 2131100547;
    public static final int secondId = 2131100561;
}
