/*
 * Runs work on the main thread, and can hold work back until the main looper's queue has nothing
 * pending. runSafelyOnMainThread moves to the main thread and hands the task to the single
 * HandlerChecker, which posts itself on the main handler. When it runs on an idle queue it drains
 * every task. On a busy queue it runs only tasks past their deadline and re-posts itself. Whether
 * the queue is busy is read by reflection on a hidden Handler method.
 */
package app.mishare.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MainHandler {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Returns null when target is null or when lookup or invocation throws. getDeclaredMethod
     * finds only methods declared on the exact runtime class, not inherited ones.
     */
    private static Object invokeNoArgMethod(final Object target, final String methodName) {
        if (target == null) return null;
        try {
            final Method method = target.getClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception e) {
            android.util.Log.e("MainHandler", "Failed to call method:" + methodName, e);
            return null;
        }
    }

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    public static boolean hasPendingMessages() {
        return isHandlerBusy(getMainHandler());
    }

    // 通过反射调用 Handler 的隐藏方法 hasMessagesOrCallbacks
    private static boolean isHandlerBusy(Handler handler) {
        final Object result = invokeNoArgMethod(handler, "hasMessagesOrCallbacks");
        // A null result, including a failed reflective call, counts as not busy, so HandlerChecker
        // then drains its queue at once.
        return Boolean.TRUE.equals(result);
    }

    private static void enqueueWithTimeout(Runnable r) {
        // 301000 ms (5 min 1 s) is how long a task may wait for an idle queue before it runs
        // anyway.
        HandlerChecker.getInstance().addTask(r, 301000);
    }

    public static void runOnMainThread(Runnable r) {
        // Code already on the main looper's thread runs inline and synchronously, without waiting
        // behind queued messages.
        if (Thread.currentThread() == MAIN_HANDLER.getLooper().getThread()) {
            r.run();
        } else {
            MAIN_HANDLER.post(r);
        }
    }

    public static void runSafelyOnMainThread(final Runnable r) {
        runOnMainThread(new Runnable() {
            public void run() {
                // The task is enqueued on the main thread, so the task list and the checker's
                // posts are only touched from there.
                MainHandler.enqueueWithTimeout(r);
            }
        });
    }

    /**
     * 主线程空闲时执行排队任务；忙时每 6 秒检查一次，只执行已超时的任务。
     */
    private static class HandlerChecker implements Runnable {
        private static final HandlerChecker INSTANCE = new HandlerChecker(MainHandler.getMainHandler());
        private final List tasks = new CopyOnWriteArrayList();
        private final Handler handler;

        private HandlerChecker(Handler h) {
            this.handler = h;
        }

        public static HandlerChecker getInstance() {
            return INSTANCE;
        }

        public void addTask(Runnable task, int timeout) {
            final TimedTask timedTask = new TimedTask(task, timeout);
            // An empty list means no check is pending, so only the first task posts the checker.
            // Later tasks wait for the run already posted.
            if (tasks.isEmpty()) {
                tasks.add(timedTask);
                handler.post(this);
            } else {
                // Iteration walks a snapshot of the CopyOnWriteArrayList, so removal inside the
                // loop is allowed. An entry for the same Runnable object is dropped, and the new
                // entry carries a fresh deadline.
                for (final TimedTask t : (List<TimedTask>) tasks) {
                    if (t.runnable == task) {
                        android.util.Log.i("MainHandler", "remove runnable has added");
                        tasks.remove(t);
                    }
                }
                android.util.Log.i("MainHandler", "has already post");
                tasks.add(timedTask);
            }
        }

        @Override
        public void run() {
            // For example, a task added at elapsed 10000 ms has deadline 311000. While the queue
            // stays busy, the checks every 6000 ms skip it until the first check after 311000 runs
            // it.
            if (MainHandler.isHandlerBusy(handler)) {
                for (final TimedTask task : (List<TimedTask>) tasks) {
                    if (task.isExpired()) {
                        // The task is removed before it runs, so if it adds itself again during
                        // execute, the new entry is kept.
                        tasks.remove(task);
                        task.execute();
                        android.util.Log.i("MainHandler", "HandlerChecker| run for timeout");
                    }
                }
                if (tasks.isEmpty()) {
                    android.util.Log.i("MainHandler", "HandlerChecker| no task need wait");
                } else {
                    handler.postDelayed(this, 6000L);
                }
            } else {
                android.util.Log.i("MainHandler", "HandlerChecker| idle\uff0csize=" + tasks.size());
                // The list is copied and cleared before the tasks run, so a task added while they
                // run finds an empty list and posts a new check.
                final List<TimedTask> pending = new ArrayList<TimedTask>((List<TimedTask>) tasks);
                tasks.clear();
                for (final TimedTask task : pending) {
                    task.execute();
                }
            }
        }
    }

    /**
     * Pairs a Runnable with an absolute deadline on the elapsedRealtime clock, which keeps
     * counting in deep sleep and ignores wall-clock changes.
     */
    private static class TimedTask {
        private final Runnable runnable;
        private final long deadlineMillis;

        public TimedTask(Runnable r, int timeout) {
            this.runnable = r;
            this.deadlineMillis = SystemClock.elapsedRealtime() + timeout;
        }

        public boolean isExpired() {
            return deadlineMillis < SystemClock.elapsedRealtime();
        }

        public void execute() {
            runnable.run();
        }

        /**
         * Entries are equal when they wrap the same Runnable object, whatever their deadlines.
         * addTask keeps at most one entry per Runnable, so remove by equality in run hits the
         * intended entry.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o == null || o.getClass() != this.getClass()) return false;
            return ((TimedTask) o).runnable == this.runnable;
        }
    }
}
