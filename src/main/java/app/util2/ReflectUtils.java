/*
 * Thin wrappers over java.lang.reflect that call methods and read or write fields by name. Lookups
 * use getDeclared*, so they find only members declared directly on the searched class, not
 * inherited ones. Every reflection exception is thrown on to the caller.
 */
package app.util2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ReflectUtils {
    public static Object invokeDeclaredMethod(
            Object object,
            Class<?> clazz,
            String methodName,
            Class<?>[] parameterTypes,
            Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz2 = object.getClass();
        Method declaredMethod = clazz2.getDeclaredMethod(methodName, parameterTypes);
        // setAccessible lets a private or otherwise inaccessible declared method be invoked.
        declaredMethod.setAccessible(true);
        return declaredMethod.invoke(object, args);
    }

    public static Object invokeMethod(
            Object object, String methodName, Class<?>[] parameterTypes, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = object.getClass();
        // No setAccessible call here, so invoking a private method throws IllegalAccessException;
        // invokeDeclaredMethod handles that case.
        return clazz.getDeclaredMethod(methodName, parameterTypes).invoke(object, args);
    }

    public static Object invokeStaticMethod(
            Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method declaredMethod = clazz.getDeclaredMethod(methodName, parameterTypes);
        declaredMethod.setAccessible(true);
        // Method.invoke takes a null receiver for a static method.
        return declaredMethod.invoke(null, args);
    }

    public static Object getField(Object object, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        // Searches only the runtime class, so a field declared in a superclass throws
        // NoSuchFieldException.
        Class<?> clazz = object.getClass();
        Field declaredField = clazz.getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        return declaredField.get(object);
    }

    /**
     * Takes the declaring class explicitly, so it can set a field declared in a superclass, which
     * setField cannot reach through the runtime class.
     */
    public static void setFieldInClass(
            Object object, Class<?> clazz, String fieldName, Object newproperty)
            throws IllegalAccessException, NoSuchFieldException {
        Field declaredField = clazz.getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        declaredField.set(object, newproperty);
    }

    public static void setField(Object object, String fieldName, Object newproperty)
            throws IllegalAccessException, NoSuchFieldException {
        Class<?> clazz = object.getClass();
        Field declaredField = clazz.getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        declaredField.set(object, newproperty);
    }
}
