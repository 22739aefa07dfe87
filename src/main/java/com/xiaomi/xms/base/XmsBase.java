package com.xiaomi.xms.base;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util2.MiShareLogger;

/**
 * Entry point of the service framework client: holds the application context and connects
 * Connections to their services through CoreServiceManager. Binding the core service can block for
 * several seconds, so connect and disconnect run in order on one worker thread, never on the
 * caller's.
 */
public final class XmsBase {
    private static final String TAG = "XmsBase";
    private static volatile Context context;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "xms_base_worker");
        thread.setDaemon(true);
        return thread;
    });

    private XmsBase() {
    }

    public static void init(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("application is null");
        }
        context = application;
        MiShareLogger.debug(TAG, "init");
    }

    /**
     * Throws if init has not run: every part of the client needs the context.
     */
    public static Context getContext() {
        Context current = context;
        if (current == null) {
            throw new IllegalStateException("XmsBase.init must be called first");
        }
        return current;
    }

    public static void connect(final Connection connection) {
        if (connection == null) {
            return;
        }
        worker.execute(() -> CoreServiceManager.getInstance().connect(connection));
    }

    public static void disconnect(final Connection connection) {
        if (connection == null) {
            return;
        }
        worker.execute(() -> CoreServiceManager.getInstance().disconnect(connection));
    }

    public static boolean isConnected(Connection connection) {
        return connection != null && CoreServiceManager.getInstance().isAvailable(connection);
    }
}
