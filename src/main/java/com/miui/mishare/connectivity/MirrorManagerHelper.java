/*
 * Answers whether mirroring is currently working, first by asking the mirror call provider and,
 * only if that call throws, by reflectively calling isWorking on a cached MirrorManager.
 * isMirrorWorking runs the query directly off the main thread, but on the main thread hands it to
 * GlobalDeviceManager's single fetch thread and waits a bounded time. Every failure path returns
 * false.
 */
package com.miui.mishare.connectivity;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.mirror.MirrorManager;

import app.util2.MiShareLogger;
import app.util2.ReflectUtils;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public abstract class MirrorManagerHelper {

    /**
     * Kept across calls once reflection returns it; a null result is looked up again on the next
     * call.
     */
    private static Object mirrorManagerInstance;
    
    /**
     * Budget for the main-thread wait; because the fetch executor has one thread, time spent
     * queued behind a device fetch counts against it.
     */
    private static final Long TIMEOUT_MS = 3000L;

    public static boolean isMirrorWorking(Context context) {
        Looper mainLooper = Looper.getMainLooper();
        Looper currentLooper = Looper.myLooper();
        if (currentLooper != mainLooper) {
            MiShareLogger.debug("MirrorManager", "call isMirrorWorking not in main");
            return isMirrorWorkingInternal(context);
        }

        MiShareLogger.debug("MirrorManager", "call isMirrorWorking in main");
        // On the main thread the query runs on a worker with a timeout.
        FutureTask<Boolean> task = new FutureTask<>(
            () -> isMirrorWorkingBoxed(context));

        GlobalDeviceManager.FETCH_EXECUTOR.execute(task);

        try {
            // A timeout, interruption or ExecutionException lands in the catch; cancel(true) keeps
            // a still-queued task from running and interrupts one already running.
            return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            MiShareLogger.warn("MirrorManager", "isMirrorWorking Exception:" + ex);
            task.cancel(true);
            return false;
        }
    }

    private static boolean isMirrorWorkingInternal(Context context) {
        try {
            MiShareLogger.debug("MirrorManager", "isMirrorWorkingInternal");
            ContentResolver resolver = context.getContentResolver();
            Bundle result = callMirrorProvider(resolver, "isP2PWorking", null, null);
            // A provider call that returns decides the answer outright: a null bundle or a missing
            // "enable" gives false without trying the fallback.
            return result != null && result.getBoolean("enable");
        } catch (Exception e) {
            MiShareLogger.warn("MirrorManager", "isP2PWorking Exception:" + e);
        }

        // Fall back to MirrorManager.isWorking() via reflection.
        try {
            if (mirrorManagerInstance == null) {
                mirrorManagerInstance = ReflectUtils.invokeStaticMethod(
                    MirrorManager.class,
                    "get",
                    new Class[]{Context.class},
                    new Object[]{context});
            }
            return ((Boolean) ReflectUtils.invokeDeclaredMethod(
                mirrorManagerInstance,
                Boolean.TYPE,
                "isWorking",
                null,
                null));
        } catch (Exception e) {
            MiShareLogger.warn("MirrorManager", "isWorking Exception:" + e);
            return false;
        }
    }

    private static Bundle callMirrorProvider(ContentResolver contentResolver,
                                             String method, String arg, Bundle extras) {
        // Before API 29 the provider is addressed by a content Uri; from API 29 the overload
        // taking the authority string is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return contentResolver.call(new Uri.Builder().scheme("content")
                .authority("com.xiaomi.mirror.callprovider").build(), method, arg, extras);
        }

        return contentResolver.call("com.xiaomi.mirror.callprovider", method, arg, extras);
    }

    /**
     * Boxes the primitive result as Boolean for the FutureTask's Callable.
     */
    private static Boolean isMirrorWorkingBoxed(Context context) {
        return isMirrorWorkingInternal(context);
    }
}
