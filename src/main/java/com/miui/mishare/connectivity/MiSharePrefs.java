/*
 * Wraps the "MiShare" SharedPreferences with in-memory caches for booleans and ints and commits
 * writes on a single background thread. A put updates the cache first, so a read right after it
 * sees the new value before the commit lands. Reads of uncached keys go to the preferences with
 * defaults of false and 0.
 */
package com.miui.mishare.connectivity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MiSharePrefs {
    /**
     * One thread, so commits run in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled only by putInt and putBoolean, never by reads from disk. Removals do not touch these
     * caches.
     */
    private static final Map intCache = new ConcurrentHashMap();
    private static final Map boolCache = new ConcurrentHashMap();
    private static SharedPreferences prefs = null;

    public static boolean getBoolean(Context context, String key) {
        // On a cache hit, prefs is never touched, so context may be null. On a miss, a null
        // context throws while prefs is still unset.
        return boolCache.containsKey(key) ? ((Boolean) boolCache.get(key)).booleanValue() : getPrefs(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {
        return intCache.containsKey(key) ? ((Integer) intCache.get(key)).intValue() : getPrefs(context).getInt(key, 0);
    }

    /**
     * Created once; the first non-null context to arrive wins. A null context throws only while
     * prefs has not been created yet.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            if (context != null) {
                synchronized (MiSharePrefs.class) {
                    if (prefs == null) {
                        prefs = context.getSharedPreferences("MiShare", 0);
                    }
                }
            } else {
                throw new NullPointerException("null context");
            }
        }
        return prefs;
    }

    public static boolean isFileMigrated(Context context) {
        return getBoolean(context, "file_migrate");
    }

    public static boolean isCtaAgreed(Context context) {
        return getBoolean(context, "cta_agree");
    }

    public static boolean isSecurityAgreed(Context context) {
        return getBoolean(context, "security_agree");
    }

    public static boolean isPrivacyAgreed(Context context) {
        return getBoolean(context, "privacy_agree");
    }

    public static void setSecurityAgreed(Context context) {
        putBoolean(context, "security_agree", true);
    }

    /**
     * The commit runs off the caller's thread, and its boolean result is dropped.
     */
    private static void commitAsync(final SharedPreferences.Editor editor) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                editor.commit();
            }
        });
    }

    public static void putBoolean(Context context, String key, boolean value) {
        boolCache.put(key, Boolean.valueOf(value));
        commitAsync(getPrefs(context).edit().putBoolean(key, value));
    }

    public static void putInt(Context context, String key, int value) {
        intCache.put(key, Integer.valueOf(value));
        commitAsync(getPrefs(context).edit().putInt(key, value));
    }

    /**
     * Removes only the stored value. A value cached by an earlier putBoolean in this process is
     * still returned by isCtaAgreed.
     */
    public static void clearCtaAgree(Context context) {
        commitAsync(getPrefs(context).edit().remove("cta_agree"));
    }

    public static void clearPrivacyAgree(Context context) {
        commitAsync(getPrefs(context).edit().remove("privacy_agree"));
    }

    public static void setFileMigrated(Context context) {
        putBoolean(context, "file_migrate", true);
    }
}
