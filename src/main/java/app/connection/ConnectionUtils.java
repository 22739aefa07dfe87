/*
 * Treats state codes 3, 4 and 5 as terminal; every other value is not.
 */
package app.connection;

public abstract class ConnectionUtils {
    public static boolean isTerminalState(int state) {
        return state == 3 || state == 4 || state == 5;
    }
}
