/*
 * Holds a layout resource id as a compile-time int constant.
 */
package ui.resources;

public abstract class ResourceIds {
    public static final int layoutResId = 2131362545;
}
