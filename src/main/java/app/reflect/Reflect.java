/*
 * Calls static methods by reflection, either directly or through a chained invoker that loads a
 * class by name, keeps the return value of its last call and reads it back as an int. Access
 * checks are turned off before each call, so private methods can be reached too.
 */
package app.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class Reflect {

    public static class ClassInvoker {
        private Class clazz;
        private Object result;

        public static ClassInvoker forClassName(String klass) throws ClassNotFoundException {
            ClassInvoker r = new ClassInvoker();
            r.clazz = Class.forName(klass);
            return r;
        }

        public int getIntResult() throws Exception {
            // Throws when no call has run yet or the invoked method returned null, which is also
            // what a void method yields.
            if (this.result == null) {
                throw new Exception();
            }
            // A result that is not an Integer fails here with ClassCastException.
            return ((Integer) this.result).intValue();
        }

        public ClassInvoker invoke(String methodName, Class[] argsDef, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if (this.clazz != null) {
                this.result = Reflect.invokeStaticMethod(this.clazz, methodName, argsDef, args);
            }
            return this;
        }
    }

    public static Object invokeStaticMethod(Class klass, String methodName, Class[] argsDef, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Finds only methods declared on klass itself, not inherited ones; a null argsDef matches
        // a method with no parameters.
        Method method = klass.getDeclaredMethod(methodName, argsDef);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
