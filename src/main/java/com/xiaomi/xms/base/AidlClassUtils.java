/*
 * Reflection helpers that find the AIDL interface a Connection subclass is parameterized with, and
 * work with that interface's nested classes. getServiceInterface walks from Connection down to the
 * concrete connection class. In each class's generic supertypes it looks for a type argument that
 * passes isAidlInterface: a static SERVICE_NAME string, a Stub.asInterface(IBinder) method and
 * IInterface as a direct interface. The other helpers read or call members of the nested $Stub and
 * $Default classes by name. Classes, fields and methods are cached in concurrent maps keyed by
 * strings, and failures are logged and returned as null or -1 instead of thrown.
 */
package com.xiaomi.xms.base;

import android.os.IBinder;
import android.os.IInterface;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import app.util2.MiShareLogger;

/**
 * AIDL反射操作类
 */
public abstract class AidlClassUtils {
    private static final String TAG = "AidlClassUtils";

    /**
     * Keyed by class name. Entries are never removed, so they last for the life of the process.
     */
    private static final Map classCache = new ConcurrentHashMap();
    /**
     * Keyed by the class's toString, a slash, then the field name.
     */
    private static final Map fieldCache = new ConcurrentHashMap();
    private static final Map methodCache = new ConcurrentHashMap();

    /**
     * 获取aidl的service接口
     *
     * @param connection 连接
     * @return Class
     */
    static Class getServiceInterface(Connection connection) {
        // A null connection yields null without logging.
        if (connection == null) {
            return null;
        }
        try {
            Stack<Class> stack = new Stack<>();
            // Classes are pushed as the recursion unwinds, and Stack's iterator goes from the
            // bottom, so the search starts at Connection and moves toward the concrete class. For
            // an anonymous Connection<IAuthService> the stack is [Connection, anonymous].
            // Connection's superclass is not parameterized, so the anonymous class's supertype
            // supplies IAuthService.
            findConnectionStack(connection.getClass(), stack);
            Class clazz = null;
            Iterator<Class> iterator = stack.iterator();
            while (iterator.hasNext()) {
                clazz = findAidlInterface(iterator.next());
                if (clazz != null) {
                    return clazz;
                }
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "getServiceInterfaceByConnection error", e);
        }
        return null;
    }

    /**
     * 加载类
     *
     * @param className 类名
     * @return Class
     * @throws ClassNotFoundException 找不到类异常
     */
    private static Class loadClass(String className) throws ClassNotFoundException {
        // 从缓存中获取
        Class ret = (Class) classCache.get(className);
        if (ret == null) {
            // 加载类
            ret = Class.forName(className);
            // 缓存类
            classCache.put(className, ret);
        }
        return ret;
    }

    /**
     * 获取属性
     *
     * @param clazz 类
     * @param name 属性的名字
     * @return 属性
     * @throws NoSuchFieldException 找不到属性异常
     */
    private static Field getField(Class clazz, String name) throws NoSuchFieldException {
        // 拼接属性的名字
        String fieldFullName = clazz.toString() + "/" + name;
        // 从缓存中获取
        Field field = (Field) fieldCache.get(fieldFullName);
        if (field == null) {
            // getDeclaredField sees only fields declared on clazz itself, not inherited ones.
            field = clazz.getDeclaredField(name);
            fieldCache.put(fieldFullName, field);
        }
        return field;
    }

    /**
     * 获取方法
     *
     * @param clazz 类
     * @param name 方法的名字
     * @param parameterTypes 参数的类型
     * @return Method
     * @throws NoSuchMethodException 找不到方法异常
     */
    private static Method getMethod(Class clazz, String name, Class... parameterTypes)
            throws NoSuchMethodException {
        // The key includes the parameter types, so overloads get separate entries. An example key
        // is "class IFoo$Stub/asInterface/[class android.os.IBinder]".
        String localClassFullName = clazz.toString() + "/" + name + "/" + Arrays.toString(parameterTypes);
        // 从缓存中获取
        Method method = (Method) methodCache.get(localClassFullName);
        if (method == null) {
            // 获取方法
            method = clazz.getDeclaredMethod(name, parameterTypes);
            // 存入缓存中
            methodCache.put(localClassFullName, method);
        }
        return method;
    }

    /**
     * 应用默认实现
     *
     * @param clazz 类
     * @param defaultImpl 默认实现
     */
    static void applyDefaultImpl(Class clazz, Object defaultImpl) {
        if (clazz == null) {
            return;
        }
        // Calls the static Stub.setDefaultImpl, which is looked up with the interface itself as
        // its parameter type.
        try {
            // 获取方法
            Method method = getMethod(loadClass(clazz.getName() + "$Stub"),
                    "setDefaultImpl",
                    clazz
            );
            // 调用方法
            method.invoke(null, defaultImpl);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "setDefaultImpl error", e);
        }
    }

    private static boolean isAidlInterface(Class clazz) {
        if (clazz == null) {
            return false;
        }

        // 检查是否有serviceName
        String serviceName = getServiceName(clazz);
        // No SERVICE_NAME field, or an empty value, rejects the class; getServiceName logs a
        // missing field.
        if (TextUtils.isEmpty(serviceName)) {
            return false;
        }

        // 检查是否有asInterface方法
        Method method = getAsInterfaceMethod(clazz);
        if (method == null) {
            return false;
        }

        // 检查是否实现了IInterface接口
        boolean isImplements = false;
        // getInterfaces lists only directly declared interfaces, so IInterface reached only
        // through another interface does not count here.
        Class[] interfaces = clazz.getInterfaces();
        int size = interfaces.length;
        for (int i = 0; !isImplements && i < size; i ++) {
            if (interfaces[i] == IInterface.class) {
                isImplements = true;
            }
        }
        return isImplements;
    }

    private static boolean findConnectionStack(Class connectionClazz, Stack connectionClassStack) {
        try {
            if (connectionClazz != null && connectionClassStack != null) {
                // Recursion climbs superclasses until it reaches Connection. If it hits Object's
                // null superclass it returns false, so a class outside the Connection hierarchy
                // pushes nothing.
                boolean found = connectionClazz == Connection.class
                        ? true : findConnectionStack(connectionClazz.getSuperclass(), connectionClassStack);
                if (found) {
                    connectionClassStack.push(connectionClazz);
                    return true;
                }
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "findConnectionClassStack error", e);
        }
        return false;
    }

    private static Class findAidlInterface(Class connectionClazz) {
        if (connectionClazz == null) {
            return null;
        }
        try {
            // 从Connection类中获取ClientInterface
            List<Type> typeList = new ArrayList<>();
            // Both the generic superclass and the generic interfaces are checked. The first type
            // argument that is a plain Class and passes isAidlInterface wins; type variables and
            // wildcards are skipped.
            typeList.add(connectionClazz.getGenericSuperclass());
            typeList.addAll(Arrays.asList(connectionClazz.getGenericInterfaces()));
            for (Type type : typeList) {
                if (!(type instanceof  ParameterizedType)) {
                    continue;
                }
                ParameterizedType paramType = (ParameterizedType) type;
                Type[] argumentTypes = paramType.getActualTypeArguments();
                for (Type argumentType : argumentTypes) {
                    if (!(argumentType instanceof Class)) {
                        continue;
                    }
                    Class aidlClazz = (Class) argumentType;
                    if (!isAidlInterface(aidlClazz)) {
                        continue;
                    }
                    return aidlClazz;
                }
            }
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "findAidlGeneratedClass error", e);
        }
        return null;
    }

    /**
     * 获取asInterface的方法
     *
     * @param aidlClazz aidl的类
     * @return 方法
     */
    static Method getAsInterfaceMethod(Class aidlClazz) {
        if (aidlClazz == null) {
            return null;
        }
        try {
            // Looks for the static asInterface(IBinder) on the nested Stub class, which
            // isAidlInterface requires.
            return getMethod(loadClass(aidlClazz.getName() + "$Stub"),
                    "asInterface",
                    IBinder.class
            );
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "getAsInterfaceMethod error", e);
        }
        return null;
    }

    /**
     * 获取默认实现
     *
     * @param aidlClazz aidl类
     * @return 默认实现
     */
    static Object getDefaultImpl(Class aidlClazz) {
        if (aidlClazz == null) {
            return null;
        }
        // The method is static, so it is invoked with a null receiver.
        try {
            // 获取方法
            Method method = getMethod(loadClass(aidlClazz.getName() + "$Stub"),
                    "getDefaultImpl");
            // 调用方法，获取默认的实现
            return method.invoke(null, null);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "getDefaultImpl error", e);
        }
        return null;
    }

    /**
     * 获取service的名字
     *
     * @param aidlClazz aidl的类型
     * @return service的名字
     */
    static String getServiceName(Class aidlClazz) {
        if (aidlClazz == null) {
            return null;
        }
        // field.get(null) reads a static value. A non-String value throws a ClassCastException
        // inside the try and yields null.
        try {
            // 获取字段
            Field field = getField(aidlClazz, "SERVICE_NAME");
            // 获取字段值
            return (String) field.get(null);
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "getServiceName error", e);
        }
        return null;
    }

    /**
     * 获取事务的总数
     *
     * @param aidlClazz aidl类
     * @return int
     */
    static int getTransactionCount(Class aidlClazz) {
        // -1 signals a null input or a failure, so it stays distinct from a real count of 0.
        if (aidlClazz == null) {
            return -1;
        }
        try {
            // 获取Stub类
            Class stubClazz = loadClass(aidlClazz.getName() + "$Stub");
            // 获取Stub类声明的所有属性
            Field[] fields = stubClazz.getDeclaredFields();
            // 统计字段名是以"TRANSACTION_"开头的数量
            int count = 0;
            for (Field field : fields) {
                // Counts the Stub's declared fields whose names start with TRANSACTION_; three
                // such constants give 3.
                if (field.getName().startsWith("TRANSACTION_")) {
                    count ++;
                }
            }
            return count;
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "getTransactionCount error", e);
        }
        return -1;
    }

    /**
     * 创建一个{AIDLClass}$Default实例
     *
     * @param aidlClazz aidl类
     * @return {AIDLClass}$Default
     */
    static Object newDefaultInstance(Class aidlClazz) {
        if (aidlClazz == null) {
            return null;
        }
        try {
            // 获取Default类
            Class defaultClazz = loadClass(aidlClazz.getName() + "$Default");
            // Needs an accessible no-argument constructor; any reflection exception is caught and
            // yields null.
            return defaultClazz.newInstance();
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable(TAG, "newInstanceDefault error", e);
        }
        return null;
    }
}
