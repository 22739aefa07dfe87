/*
 * One fixed integer string resource ID held as a constant.
 */
package resources.ids;

public abstract class StringResIds {
    public static final int stringPrimary = 2131689478;
}
