/*
 * Share-state hooks with empty default methods, so implementers override only what they need.
 */
package app.lyra;

public interface ShareStateCallback {
    default void setDeviceCallback(DeviceListener callback) {
    }

    default void exitShareState() {
    }

    default void enterShareState(int type) {
    }

}
