/*
 * Callback for changes in scanning state and in availability.
 */
package app.lyra;

interface StateListener {
    void onScanChanged(boolean scanning);

    void onAvailableChanged(boolean available);
}
