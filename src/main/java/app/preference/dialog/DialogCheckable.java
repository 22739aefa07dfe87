/*
 * Adds a required flag to the checked-state contract it extends.
 */
package app.preference.dialog;

public interface DialogCheckable extends Checkable2 {
    boolean isRequired();
}
