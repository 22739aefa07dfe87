package app.dispatch;

/**
 * Runs work off the caller's thread: dispatch may run tasks in parallel, enqueue runs them one
 * after another in submission order.
 */
public abstract class RunnableDispatcher {
    public abstract void dispatch(Runnable command);

    public abstract void enqueue(Runnable command);

    /**
     * True while any submitted task has not finished yet.
     */
    public abstract boolean isBusy();
}
