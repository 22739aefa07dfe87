package app.preference.dialog;

/**
 * Single-method interface reporting a checked state through isChecked2.
 */
public interface Checkable2 {
    boolean isChecked2();
}
