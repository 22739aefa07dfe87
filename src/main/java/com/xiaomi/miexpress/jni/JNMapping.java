/*
 * Keeps two thread-safe tables that link Java objects to native pointer values held as longs: one
 * maps an object to its shared pointer, the other maps a raw pointer to the object paired with its
 * shared pointer. The add methods refuse zero pointers, null objects and keys already present, and
 * return false in those cases. The remove and lookup methods return null or 0 when nothing is
 * mapped, so 0 doubles as the "no pointer" value. Both add paths share one timestamp and log both
 * map sizes at most once per minute.
 */
package com.xiaomi.miexpress.jni;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.concurrent.ConcurrentHashMap;

final class JNMapping {
    private static final String TAG = "miexpress-jni";
    /**
     * 1000 * 60 = 60,000 ms, the minimum gap between two size log lines.
     */
    private static final int LOG_SIZE_INTERVAL = 1000 * 60;

    /**
     * Bundles an object with its shared pointer so a single raw-pointer lookup yields both.
     */
    public static final class ObjectWithSharedPtr {
        ObjectWithSharedPtr(Object object, long sharedPtr) {
            this.object = object;
            this.sharedPtr = sharedPtr;
        }

        public final Object object;
        public final Long sharedPtr;
    }

    /**
     * Keys are matched by the object's equals and hashCode, as ConcurrentHashMap does.
     */
    private ConcurrentHashMap<Object, Long> mObj2SharedPtrMap = new ConcurrentHashMap<>();

    private ConcurrentHashMap<Long, ObjectWithSharedPtr> mRawPtr2ObjWithSharedPtrMap
            = new ConcurrentHashMap<>();

    /**
     * Holds the time of the last size log and is shared by both add methods; it starts at
     * construction, so the first size log can only come after a minute.
     */
    private long mLastLogSizeTime = System.currentTimeMillis();

    private static long getSharedPtr(ObjectWithSharedPtr objWithSharedPtr) {
        return objWithSharedPtr.sharedPtr;
    }

    private static Object getObject(ObjectWithSharedPtr objWithSharedPtr) {
        return objWithSharedPtr.object;
    }

    private Object getObject(long rawPtr) {
        // A raw pointer with no entry logs a warning and yields null.
        ObjectWithSharedPtr objWithSharedPtr =
                mRawPtr2ObjWithSharedPtrMap.getOrDefault(rawPtr, null);
        if (objWithSharedPtr == null) {
            Log.w(TAG, String.format(
                    "JNMappingGet: no objWithSharedPtrMapping exists! [raw=%d]", rawPtr));
            return null;
        }
        return getObject(objWithSharedPtr);
    }

    private long getSharedPtr(Object object) {
        Long shared = mObj2SharedPtrMap.getOrDefault(object, null);
        if (shared == null) {
            Log.w(TAG, String.format(
                    "JNMappingRemove: no sharedPtrMapping exists! [obj=%s]", object));
            // Returns 0 for an unmapped object, a value addSharedPtrMapping never stores, so
            // callers can tell it apart from a real pointer.
            return 0;
        }
        return shared;
    }

    private boolean addObjectWithSharedPtrMapping(long rawPtr, long sharedPtr, Object object) {
        if (rawPtr == 0 || sharedPtr == 0 || object == null) {
            Log.e(TAG, String.format(
                    "JNMappingAdd: invalid objWithSharedPtrMapping! [raw=%d, shared=%d, obj=%s]",
                    rawPtr, sharedPtr, object));
            return false;
        }
        // putIfAbsent checks and inserts in one atomic step; an existing entry is kept unchanged
        // and the call returns false.
        ObjectWithSharedPtr ret = mRawPtr2ObjWithSharedPtrMap.putIfAbsent(
                rawPtr, new ObjectWithSharedPtr(object, sharedPtr));
        if (ret != null) {
            Log.e(TAG, String.format(
                    "JNMappingAdd: objWithSharedPtrMapping exists! [raw=%d, shared=%d, obj=%s]",
                    rawPtr, sharedPtr, object));
            return false;
        }
        long curTime = System.currentTimeMillis();
        long duration = curTime - mLastLogSizeTime;
        // The comparison is strict: with the last log at t=0, an add at t=60,001 ms logs and
        // resets the time, while an add at t=60,000 does not.
        if (duration > LOG_SIZE_INTERVAL) {
            mLastLogSizeTime = curTime;
            Log.i(TAG, String.format(
                    "JNMappingAdd: map sizes [sharedPtrMap=%d, objWithSharedPtrMap=%d]",
                    mObj2SharedPtrMap.size(), mRawPtr2ObjWithSharedPtrMap.size()));
        }
        return true;
    }

    private boolean addSharedPtrMapping(Object object, long sharedPtr) {
        if (object == null || sharedPtr == 0) {
            Log.e(TAG, String.format(
                    "JNMappingAdd: invalid sharedPtrMapping! [obj=%s, shared=%d]",
                    object, sharedPtr));
            return false;
        }
        // The same atomic insert applies here: a second mapping for an equal object is refused and
        // the first shared pointer stays.
        Long ret = mObj2SharedPtrMap.putIfAbsent(object, sharedPtr);
        if (ret != null) {
            Log.e(TAG, String.format(
                    "JNMappingAdd: sharedPtrMapping exists! [obj=%s, shared=%d]",
                    object, sharedPtr));
            return false;
        }
        long curTime = System.currentTimeMillis();
        long duration = curTime - mLastLogSizeTime;
        if (duration > LOG_SIZE_INTERVAL) {
            mLastLogSizeTime = curTime;
            Log.i(TAG, String.format(
                    "JNMappingAdd: map sizes [sharedPtrMap=%d, objWithSharedPtrMap=%d]",
                    mObj2SharedPtrMap.size(), mRawPtr2ObjWithSharedPtrMap.size()));
        }
        return true;
    }

    private ObjectWithSharedPtr removeObjectWithSharedPtrMapping(long rawPtr) {
        if (rawPtr == 0) {
            Log.e(TAG, "JNMappingRemove: invalid key!");
            return null;
        }
        // The removed pair is returned whole, so the caller gets both the object and its shared
        // pointer from one removal.
        ObjectWithSharedPtr objWithSharedPtr = mRawPtr2ObjWithSharedPtrMap.remove(rawPtr);
        if (objWithSharedPtr == null) {
            Log.e(TAG, String.format(
                    "JNMappingRemove: no objWithSharedPtrMapping exists! [raw=%d]", rawPtr));
            return null;
        }
        return objWithSharedPtr;
    }

    private long removeSharedPtrMapping(Object object) {
        if (object == null) {
            Log.e(TAG, "JNMappingRemove: invalid key!");
            return 0;
        }
        Long ret = mObj2SharedPtrMap.remove(object);
        if (ret == null) {
            Log.e(TAG, String.format(
                    "JNMappingRemove: no sharedPtrMapping exists! [obj=%s]", object));
            return 0;
        }
        return ret;
    }
}
