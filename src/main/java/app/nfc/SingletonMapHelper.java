/*
 * Produces an immutable one-entry map; Map.ofEntries throws on a null key or value.
 */
package app.nfc;

import java.util.AbstractMap;
import java.util.Map;

public abstract class SingletonMapHelper {
    public static Map singletonMap(Object key, Object value) {
        return Map.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key, value)});
    }
}
