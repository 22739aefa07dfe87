// Stand-in for androidx.startup.InitializationProvider (library not served here): the provider whose meta-data names the initializers AppInitializer runs.
package androidx.startup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Runs the app's initializers when the process starts; it serves no data. */
public class InitializationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Context cannot be null");
        }
        // AppInitializer is the app's own copy in src/main/java; it is reached by reflection so that
        // this stand-in compiles whether or not that copy is in the compile set.
        try {
            Class<?> cls = Class.forName("androidx.startup.AppInitializer");
            Object initializer = cls.getMethod("getInstance", Context.class).invoke(null, context);
            java.lang.reflect.Method discover = cls.getDeclaredMethod("discoverMetadata");
            discover.setAccessible(true);
            discover.invoke(initializer);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("AppInitializer is not available", e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }
}
