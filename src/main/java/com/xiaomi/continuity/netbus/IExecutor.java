package com.xiaomi.continuity.netbus;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * An Executor whose default execute runs the task at once on the calling thread and rejects a null
 * task with NullPointerException.
 */
public interface IExecutor extends Executor {
   default void execute(Runnable runnable) {
      Objects.requireNonNull(runnable);
      runnable.run();
   }
}
