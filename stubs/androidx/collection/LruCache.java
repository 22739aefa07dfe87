// Stand-in for androidx.collection.LruCache (library not served here): only the members the app calls, wrapping android.util.LruCache.
package androidx.collection;

/** A cache of at most maxSize entries that drops the least recently used: get, put. */
public class LruCache<K, V> {
    private final android.util.LruCache<K, V> mCache;

    public LruCache(int maxSize) {
        mCache = new android.util.LruCache<>(maxSize);
    }

    /** get: the value, now the most recently used, or null. */
    public final V get(K key) {
        return mCache.get(key);
    }

    /** put: stores the value, evicting the least recently used entry when full; returns the previous value. */
    public final V put(K key, V value) {
        return mCache.put(key, value);
    }
}
