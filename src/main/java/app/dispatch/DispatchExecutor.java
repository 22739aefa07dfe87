/*
 * A lazily created singleton RunnableDispatcher that passes dispatch, enqueue and isBusy on to a
 * replaceable delegate, which defaults to a ThreadPoolDispatcher. Two static Executor adapters
 * route execute calls through the singleton.
 */
package app.dispatch;

import java.util.concurrent.Executor;

public class DispatchExecutor extends RunnableDispatcher {

    /**
     * This Executor's execute goes to the singleton's enqueue. It looks up the instance on every
     * call, so a later setDispatcher still takes effect.
     */
    private static final Executor serialExecutor = DispatchExecutor::dispatchSerial;

    private static final Executor parallelExecutor = DispatchExecutor::dispatchParallel;

    private final RunnableDispatcher defaultDispatcher = new ThreadPoolDispatcher();
    private RunnableDispatcher dispatcher = defaultDispatcher;

    private static volatile DispatchExecutor instance;

    private DispatchExecutor() {

    }

    /**
     * Double-checked locking: the volatile field lets the fast path see a fully built instance,
     * and the recheck under the lock stops two threads from each creating one.
     */
    public static DispatchExecutor getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (DispatchExecutor.class) {
            if (instance == null) {
                instance = new DispatchExecutor();
            }
            return instance;
        }
    }

    private static void dispatchSerial(Runnable command) {
        DispatchExecutor.getInstance().enqueue(command);
    }

    private static void dispatchParallel(Runnable command) {
        DispatchExecutor.getInstance().dispatch(command);
    }

    @Override
    public void dispatch(Runnable command) {
        dispatcher.dispatch(command);
    }

    @Override
    public boolean isBusy() {
        return dispatcher.isBusy();
    }

    @Override
    public void enqueue(Runnable command) {
        dispatcher.enqueue(command);
    }

    public void setDispatcher(RunnableDispatcher dispatcher) {
        // Passing null restores the default pool dispatcher.
        this.dispatcher = dispatcher == null ? defaultDispatcher : dispatcher;
    }
}
