/*
 * Classifies status codes: anything below 100 is pending except 4, so 3 and 99 are pending but 4
 * and 100 are not.
 */
package app.tap;

public abstract class StatusUtils {
    public static boolean isPendingStatus(int status) {
        return status < 100 && !isStatusFour(status);
    }

    public static boolean isStatusFour(int status) {
        return status == 4;
    }
}
