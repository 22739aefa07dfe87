/*
 * Runs the component initializers that are named in the metadata of InitializationProvider, and
 * caches each created object by its class. discoverMetadata reads the provider's metadata bundle.
 * parseMetadata keeps each key whose value matches a string resource and that names an Initializer
 * type, then initializes each one. doInitialize creates dependencies depth-first before the class
 * itself and detects cycles through a set of classes still in progress. getInstance lazily creates
 * one shared instance, and getOrCreate serializes on-demand creation on the same static lock.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import startup.Initializer;
import com.miui.mishare.connectivity.R;
import startup.StartupException;
import android.os.Trace;

public final class AppInitializer {

    /**
     * Guards creation of the shared instance and every getOrCreate call.
     */
    private static final Object sLock = new Object();

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile AppInitializer sInstance;

    final Context mContext;

    final Set mDiscovered;

    final Map mInitialized;

    AppInitializer(Context context) {
        // Keeps the application context rather than the caller's context, so a short-lived context
        // is not retained.
        this.mContext = context.getApplicationContext();
        this.mDiscovered = new HashSet();
        this.mInitialized = new HashMap();
    }

    private Object doInitialize(Class cls, Set initializing) {
        Object result;
        boolean isEnabled = Trace.isEnabled();
        try {
            if (isEnabled) {
                Trace.beginSection(cls.getSimpleName());
            }
            // A class found again while still in progress means the chain has looped back: if A
            // depends on B and B depends on A, initializing A adds A, then B, then B's dependency
            // A is found and this throws.
            if (initializing.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", new Object[]{cls.getName()}));
            } else if (this.mInitialized.containsKey(cls)) {
                result = this.mInitialized.get(cls);
                return result;
            } else {
                initializing.add(cls);
                try {
                    // Requires a no-argument constructor; any failure here, including a nested
                    // cycle error, is rethrown wrapped in StartupException.
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class dependency : (List<Class>) dependencies) {
                            if (!this.mInitialized.containsKey(dependency)) {
                                doInitialize(dependency, initializing);
                            }
                        }
                    }
                    result = initializer.create(this.mContext);
                    // A class leaves the in-progress set and is cached only after its create call
                    // succeeds.
                    initializing.remove(cls);
                    this.mInitialized.put(cls, result);
                    return result;
                } catch (Throwable t) {
                    throw new StartupException(t);
                }
            }
        } finally {
            Trace.endSection();
        }
    }

    public static AppInitializer getInstance(Context context) {
        // Double-checked locking: only the context from the first call is used.
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    void discoverMetadata() {
        Bundle bundle;
        try {
            Trace.beginSection("Startup");
            ComponentName componentName = new ComponentName(this.mContext.getPackageName(), InitializationProvider.class.getName());
            // Fails with StartupException if the provider component is not found in the package.
            bundle = this.mContext.getPackageManager().getProviderInfo(componentName, PackageManager.GET_META_DATA).metaData;
            parseMetadata(bundle);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * A null bundle discovers and initializes nothing. A single in-progress set is shared across
     * the loop, and classes already built as dependencies just return their cached result.
     */
    void parseMetadata(Bundle bundle) {
        String resourcesStr = this.mContext.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                Class component;
                HashSet initializing = new HashSet();
                for (String key : bundle.keySet()) {
                    if (resourcesStr.equals(bundle.getString(key, null))) {
                        component = Class.forName(key);
                        // Keys that name classes not implementing Initializer are skipped
                        // silently.
                        if (Initializer.class.isAssignableFrom(component)) {
                            this.mDiscovered.add(component);
                        }
                    }
                }
                for (Class cls : (Set<Class>) this.mDiscovered) {
                    doInitialize(cls, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    Object getOrCreate(Class cls) {
        Object result;
        synchronized (sLock) {
            result = this.mInitialized.get(cls);
            if (result == null) {
                result = doInitialize(cls, new HashSet());
            }
        }
        return result;
    }

    public Object getComponent(Class cls) {
        return getOrCreate(cls);
    }

    /**
     * Reflects only classes found in metadata, not those created on demand through getComponent.
     */
    public boolean isDiscovered(Class cls) {
        return this.mDiscovered.contains(cls);
    }
}
