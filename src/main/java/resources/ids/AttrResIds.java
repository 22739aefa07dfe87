/*
 * Fixed integer attribute resource IDs held as public constants.
 */
package resources.ids;

public abstract class AttrResIds {
    public static final int attrPrimary = 2130968999;
    public static final int attrSecondary = 2130969000;
    public static final int attrTertiary = 2130969532;
}
