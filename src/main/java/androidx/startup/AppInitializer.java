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

/**
 * Runs Initializer classes once each, dependencies first, and caches their results by class.
 */
public final class AppInitializer {

    private static final Object sLock = new Object();

    private static volatile AppInitializer sInstance;

    final Context mContext;

    final Set mDiscovered;

    final Map mInitialized;

    AppInitializer(Context context) {
        // Keeps the application context, so no shorter-lived context is retained.
        this.mContext = context.getApplicationContext();
        this.mDiscovered = new HashSet();
        this.mInitialized = new HashMap();
    }

    private Object doInitialize(Class cls, Set set) {
        Object create;
        boolean isEnabled = Trace.isEnabled();
        try {
            if (isEnabled) {
                Trace.beginSection(cls.getSimpleName());
            }
            // The set holds classes on the current dependency path; meeting one again means a
            // cycle.
            if (set.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", new Object[]{cls.getName()}));
            } else if (this.mInitialized.containsKey(cls)) {
                create = this.mInitialized.get(cls);
                return create;
            } else {
                set.add(cls);
                try {
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        // Dependencies are created first so create() can rely on them.
                        for (Class dependency : (List<Class>) dependencies) {
                            if (!this.mInitialized.containsKey(dependency)) {
                                doInitialize(dependency, set);
                            }
                        }
                    }
                    create = initializer.create(this.mContext);
                    // Removed after success so a class reached by another path is not mistaken for
                    // a cycle.
                    set.remove(cls);
                    this.mInitialized.put(cls, create);
                    return create;
                } catch (Throwable th) {
                    // Any failure, including a cycle found in a dependency, surfaces as
                    // StartupException.
                    throw new StartupException(th);
                }
            }
        } finally {
            Trace.endSection();
        }
    }

    public static AppInitializer getInstance(Context context) {
        // Double-checked locking; volatile ensures other threads see a fully built instance.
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
            bundle = this.mContext.getPackageManager().getProviderInfo(componentName, PackageManager.GET_META_DATA).metaData;
            parseMetadata(bundle);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }
    }

    void parseMetadata(Bundle bundle) {
        String resourcesStr = this.mContext.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                Class startsCls;
                HashSet hashSet = new HashSet();
                for (String str : bundle.keySet()) {
                    // Only meta-data entries whose value equals the marker string name
                    // initializers.
                    if (resourcesStr.equals(bundle.getString(str, null))) {
                        startsCls = Class.forName(str);
                        // Classes that are not Initializers are skipped.
                        if (Initializer.class.isAssignableFrom(startsCls)) {
                            this.mDiscovered.add(startsCls);
                        }
                    }
                }
                for (Class cls : (Set<Class>) this.mDiscovered) {
                    doInitialize(cls, hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    Object getOrCreate(Class cls) {
        Object obj;
        // Holding the lock keeps two threads from creating the same component.
        synchronized (sLock) {
            obj = this.mInitialized.get(cls);
            if (obj == null) {
                obj = doInitialize(cls, new HashSet());
            }
        }
        return obj;
    }

    public Object getComponent(Class cls) {
        return getOrCreate(cls);
    }

    public boolean isDiscovered(Class cls) {
        return this.mDiscovered.contains(cls);
    }
}
