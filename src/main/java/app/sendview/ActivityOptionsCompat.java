/*
 * Builds ActivityOptions for a custom task animation by calling
 * ActivityOptions.makeCustomTaskAnimation through reflection, with the two listener types looked
 * up by name at run time. The plain variant passes null for the handler and for both listeners.
 * The listener variant wraps a Consumer<Long> in a dynamic proxy that acts as the started
 * listener, so the caller receives the start time. Any failure in lookup or invocation is logged
 * and returns null, so every caller must handle a null result.
 */
package app.sendview;

import android.app.ActivityOptions;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.reflect.Reflect;
import app.util2.MiShareLogger;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

public abstract class ActivityOptionsCompat {
    /**
     * Returns a proxy for the given interface that sends each call to handleInvoke. Returns null
     * if creating the proxy throws, and makeCustomAnimationWithListener checks for that null.
     */
    private static Object createProxy(Class<?> iClass, final Consumer<Long> consumer) {
        try {
            return Proxy.newProxyInstance(iClass.getClassLoader(), new Class[]{iClass}, (proxy, method, args) -> handleInvoke(consumer, proxy, method, args));
        } catch (Exception e) {
            Log.e("ActivityOptionsCompat", "getProxy| meet error", e);
        }
        return null;
    }

    /**
     * Only calls named onAnimationStarted reach the consumer, and every call returns null whatever
     * the method is. If the first argument is missing or is not a Long, the current
     * elapsedRealtime is passed to the consumer instead.
     */
    private static Object handleInvoke(Consumer<Long> consumer, Object proxy, java.lang.reflect.Method method, Object[] args) {
        if ("onAnimationStarted".equals(method.getName())) {
            long uptimeMillis;
            try {
                uptimeMillis = (Long) args[0];
            } catch (Throwable e) {
                Log.e("ActivityOptionsCompat", "getStartProxy|onAnimationStart param illegal use default ");
                uptimeMillis = SystemClock.elapsedRealtime();
            }
            consumer.accept(uptimeMillis);
        }
        return null;
    }

    public static ActivityOptions makeCustomAnimation(Context context, int enterResId, int exitResId) {
        try {
            Class<ActivityOptions> optionsClass = ActivityOptions.class;
            Class<?> startedListenerClass = Class.forName("android.app.ActivityOptions" + "$OnAnimationStartedListener");
            // The parameter types must match the reflected signature exactly: Context, two ints,
            // Handler, then the started and finished listener types. The handler and both
            // listeners are null here.
            return (ActivityOptions) Reflect.invokeStaticMethod(optionsClass, "makeCustomTaskAnimation", new Class[]{Context.class, Integer.TYPE, Integer.TYPE, Handler.class, startedListenerClass, Class.forName("android.app.ActivityOptions" + "$OnAnimationFinishedListener")}, context, Integer.valueOf(enterResId), Integer.valueOf(exitResId), null, null, null);
        } catch (Throwable e) {
            MiShareLogger.errorWithThrowable("ActivityOptionsCompat", "makeCustomAnimation| meet error ", e);
            return null;
        }
    }

    public static ActivityOptions makeCustomAnimationWithListener(Context context, int enterResId, int exitResId, Handler handler, Consumer<Long> consumer) {
        try {
            Class<?> startedListenerClass = Class.forName("android.app.ActivityOptions" + "$OnAnimationStartedListener");
            Object createProxy = createProxy(startedListenerClass, consumer);
            if (createProxy == null) {
                return null;
            }
            Class<ActivityOptions> optionsClass = ActivityOptions.class;
            // Uses the same signature as makeCustomAnimation, but passes the caller's handler and
            // the proxy as the started listener. The finished listener stays null.
            return (ActivityOptions) Reflect.invokeStaticMethod(optionsClass, "makeCustomTaskAnimation", new Class[]{Context.class, Integer.TYPE, Integer.TYPE, Handler.class, startedListenerClass, Class.forName("android.app.ActivityOptions" + "$OnAnimationFinishedListener")}, context, Integer.valueOf(enterResId), Integer.valueOf(exitResId), handler, createProxy, null);
        } catch (Throwable e) {
            MiShareLogger.errorWithThrowable("ActivityOptionsCompat", "makeCustomAnimation| meet error ", e);
            return null;
        }
    }
}
