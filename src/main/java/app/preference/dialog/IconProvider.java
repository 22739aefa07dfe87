/*
 * Single-method contract that returns an int resource id for an icon.
 */
package app.preference.dialog;

public interface IconProvider {
    int getIconResId();
}
