/*
 * Holds one layout resource id as a compile-time integer constant.
 */
package app.constants;

public abstract class ResourceConstants {
    public static final int layoutId = 2131755048;
}
