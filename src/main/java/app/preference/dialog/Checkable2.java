package app.preference.dialog;

/**
 * Single-method interface reporting a checked state through isDialogChecked.
 */
public interface Checkable2 {
    boolean isDialogChecked();
}
