/*
 * Fixed integer drawable resource IDs held as public constants.
 */
package resources.ids;

public abstract class DrawableResIds {
    public static final int drawablePrimary = 2131821327;
    public static final int drawableSecondary = 2131821429;
}
