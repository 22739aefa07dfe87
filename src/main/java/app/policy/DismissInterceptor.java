package app.policy;

/**
 * Gets the first say on a dismiss by tapping outside the panel; true keeps the panel open.
 */
public interface DismissInterceptor {
    boolean interceptDismiss(int state);
}
