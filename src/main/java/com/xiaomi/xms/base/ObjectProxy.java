/*
 * Wraps an object in a java.lang.reflect.Proxy that forwards each call to it and lets an
 * InvocationListener observe or alter the call. The listener chooses which calls to intercept,
 * runs before and after the target, may replace the result, and decides after a failure whether
 * the exception is swallowed.
 */
package com.xiaomi.xms.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import app.util2.MiShareLogger;

public abstract class ObjectProxy {

    /**
     * Returns null on null input or when the proxy cannot be built. Without explicit interfaces
     * the proxy implements only those declared directly by the source's own class, not those
     * inherited from its superclasses.
     */
    public static Object createProxy(Object source, InvocationListener listener, Class... interfaces) {
        if (source == null || listener == null) {
            return null;
        }

        try {
            Class sourceClass = source.getClass();
            InvocationHandler handler = new ProxyInvocationHandler(source, listener);
            Class[] proxyInterfaces;
            if (interfaces != null && interfaces.length != 0) {
                proxyInterfaces = interfaces;
            } else {
                proxyInterfaces = sourceClass.getInterfaces();
            }

            return Proxy.newProxyInstance(sourceClass.getClassLoader(), proxyInterfaces, handler);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("ObjectProxy", "create error", e);
            return null;
        }
    }

    private static class ProxyInvocationHandler implements InvocationHandler {

        private final Object target;

        private final InvocationListener handler;

        private ProxyInvocationHandler(Object target, InvocationListener handler) {
            this.target = target;
            this.handler = handler;
        }

        /**
         * A failure anywhere in the intercepted path, including the listener's own hooks, lands in
         * the catch, where shouldIntercept is asked again and only intercepted calls get
         * onInvokeException.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            Object result = null;
            try {
                if (handler != null && handler.shouldIntercept(target, proxy, method, args)) {
                    handler.beforeInvoke(target, proxy, method, args);
                    result = method.invoke(target, args);
                    result = handler.afterInvoke(target, proxy, method, args, result);
                } else {
                    result = method.invoke(target, args);
                }
            } catch (Exception e) {

                MiShareLogger.warnWithThrowable("ObjectProxy", "source: " + target + " invoke exception", e);

                boolean handled = false;
                if (handler != null && handler.shouldIntercept(target, proxy, method, args)) {
                    try {
                        handled = handler.onInvokeException(e, target, proxy, method, args);
                    } catch (Exception fe) {
                        MiShareLogger.errorWithThrowable(
                                "ObjectProxy", "source: " + target + " invoke error exception", fe);
                        handled = false;
                    }
                }

                // Unhandled target failures are rethrown unwrapped so callers see the target's own
                // exception. When handled, or for other exception types, the call returns result:
                // null if the target call failed, the target's return value if afterInvoke failed.
                if (!handled && e instanceof InvocationTargetException) {
                    Throwable targetException = e.getCause();
                    if (targetException != null) {
                        throw targetException;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Only beforeInvoke must be implemented; the defaults intercept everything, keep the result
     * and leave exceptions unhandled.
     */
    public interface InvocationListener {

        default boolean shouldIntercept(Object source, Object proxy, Method method, Object[] args) {
            return true;
        }

        void beforeInvoke(Object source, Object proxy, Method method, Object[] args);

        default Object afterInvoke(Object source, Object proxy,
                                   Method method, Object[] args, Object result) {
            return result;
        }

        default boolean onInvokeException(Exception e, Object source, Object proxy,
                                          Method method, Object[] args) {
            return false;
        }
    }
}
