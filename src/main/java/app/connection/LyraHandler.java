/*
 * Provides one lazily created Handler that serializes work on a dedicated thread. getInstance uses
 * double-checked locking over a volatile field. Construction prepares a looper on a single-thread
 * executor, waits for it, then submits the blocking loop to that same thread. If any of these
 * steps throws, the handler falls back to the main looper.
 */
package app.connection;

import android.os.Handler;
import android.os.Looper;

import app.util2.MiShareLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide handler on its own looper thread. execute always posts, while runOrPost runs
 * inline when called on that thread.
 */
public final class LyraHandler extends Handler implements Executor {
    private static volatile LyraHandler instance;

    private LyraHandler() {
        super(createLooper());
    }

    public static LyraHandler getInstance() {
        LyraHandler current = instance;
        if (current != null) {
            return current;
        }
        synchronized (LyraHandler.class) {
            LyraHandler handler = instance;
            if (handler == null) {
                handler = new LyraHandler();
                instance = handler;
            }
        }
        return instance;
    }

    private static Looper prepareLooper() {
        Looper.prepare();
        return Looper.myLooper();
    }

    private static void loopLooper() {
        Looper.loop();
    }

    private static Looper createLooper() {
        Looper looper;
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            looper = executor.submit(LyraHandler::prepareLooper).get();
            // Submitted after prepare has returned, so the same executor thread that owns the
            // looper enters loop and stays in it.
            executor.submit(LyraHandler::loopLooper);
        } catch (Throwable t) {
            t.printStackTrace();
            looper = Looper.getMainLooper();
        }
        return looper;
    }

    @Override // java.util.concurrent.Executor
    public void execute(Runnable runnable) {
        // Null runnables are logged and dropped, here and in runOrPost.
        if (runnable == null) {
            MiShareLogger.warn("LyraHandler", "execute(), runnable=null");
        } else {
            post(runnable);
        }
    }

    public void runOrPost(Runnable runnable) {
        if (runnable == null) {
            MiShareLogger.warn("LyraHandler", "runOrPost(), runnable=null");
        } else if (Looper.myLooper() == getLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
