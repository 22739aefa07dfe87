/*
 * Four fixed integer resource IDs for items, held as public constants.
 */
package resources.ids;

public abstract class ItemResIds {
    public static final int itemPrimary = 2131558495;
    public static final int itemSecondary = 2131558497;
    public static final int itemTertiary = 2131558518;
    public static final int itemQuaternary = 2131558553;
}
