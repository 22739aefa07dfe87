// Stand-in for k.f_2 (library not served here): the obfuscated name of androidx.collection.LruCache, wrapping android.util.LruCache.
package k;

import android.util.LruCache;

/** A cache of at most maxSize entries that drops the least recently used: c get, d put. */
public class f_2 {
    private final LruCache<Object, Object> mCache;

    public f_2(int maxSize) {
        mCache = new LruCache<>(maxSize);
    }

    /** get: the value, now the most recently used, or null. */
    public final Object c(Object key) {
        return mCache.get(key);
    }

    /** put: stores the value, evicting the least recently used entry when full; returns the previous value. */
    public final Object d(Object key, Object value) {
        return mCache.put(key, value);
    }
}
