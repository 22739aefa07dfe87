/*
 * Reads the display name, size, MIME type and content stream of a Uri through the ContentResolver
 * of the process's Application, so callers need no Context. That Application is found by
 * reflection, first through ActivityThread.currentApplication and then through
 * AppGlobals.getInitialApplication, and is cached in sContext. parseFileSizeByUri and
 * uriToInputStream always use it. parseFileNameByUri and parseMimeTypeByUri use it only for
 * content: URIs and otherwise work from the last path segment.
 */
package com.xiaomi.continuity.util;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.xiaomi.continuity.netbus.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class UriUtils {
    static final String TAG = "UriUtils";
    /**
     * Cache for the Application found. If both lookups fail it stays null and the next call tries
     * again.
     */
    private static Context sContext;

    private static Context getCurApplication() {
        if (sContext != null) {
            return sContext;
        }
        Context application = null;
        try {
            Class localClass = Class.forName("android.app.ActivityThread");
            Method getApplication = localClass.getDeclaredMethod("currentApplication", new Class[0]);
            // These are hidden framework methods, so setAccessible is needed to call them; any
            // reflection failure is logged and leaves application null.
            getApplication.setAccessible(true);
            application = (Application) getApplication.invoke(null, new Object[0]);
        } catch (Exception e) {
            Log.e(TAG,"getCurApplication reflect ActivityThread exception : " + e.getMessage());
        }
        if (application != null) {
            sContext = application;
            Log.i(TAG,"application from ActivityThread");
            return sContext;
        }

        // Second attempt, reached only when ActivityThread gave no Application.
        try {
            Class localClass = Class.forName("android.app.AppGlobals");
            Method getInitialApplication = localClass.getDeclaredMethod("getInitialApplication", new Class[0]);
            getInitialApplication.setAccessible(true);
            application = (Application) getInitialApplication.invoke(null, new Object[0]);
        } catch (Exception e) {
            Log.e(TAG,"getCurApplication reflect AppGlobals exception : " + e.getMessage());
        }
        // This can store null. Callers then throw NullPointerException when they call
        // getContentResolver on it.
        sContext = application;
        Log.i(TAG,"application from AppGlobals");
        return sContext;
    }

    private static InputStream getInputStreamFromUri(Context context,Uri uri) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = contentResolver.openInputStream(uri);
        return inputStream;
    }


    public static String parseFileNameByUri(Uri uri){
        String result = "";
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = getCurApplication().getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider omits
                    // the column; the finally block still closes the cursor.
                    result = cursor.getString(cursor.
                            getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // An empty display name from the provider also falls back to the last path segment.
        if (TextUtils.isEmpty(result)) {
            result = uri.getLastPathSegment();
        }
        //result可能是null
        Log.i(TAG,"parseFileNameByUri:scheme = " + uri.getScheme() + " ,result = " + result);
        return result;
    }

    public static long parseFileSizeByUri(Uri uri) {
        // -1 means the size is unknown: the descriptor is null or opening it threw an IOException,
        // including FileNotFoundException. getStatSize also returns -1 when the descriptor is not
        // a regular file.
        long size = -1;
        Context context = getCurApplication();
        // try-with-resources closes the descriptor on every path, including the early return.
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r")){
            if (fd == null) return -1;
            size = fd.getStatSize();
        } catch (IOException e) {
            Log.i(TAG,"parseFileSizeByUri size failed " + e);
        }
        return size;
    }

    public static String parseMimeTypeByUri(Uri uri){
        String mimeType = "";
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The provider may return null here; the check at the end turns that into "".
            mimeType = getCurApplication().getContentResolver().getType(uri);
        } else {
            String lastPathName = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastPathName)) {
                // The extension is the text after the last dot: "backup.tar.gz" gives "gz".
                // "README" and "a." each split into one piece, since split drops trailing empty
                // strings, so no lookup is done.
                String[] subStrings = lastPathName.split("\\.");
                if (subStrings.length >= 2
                        && !TextUtils.isEmpty(subStrings[subStrings.length - 1])) {
                    mimeType = MimeTypeMap.getSingleton().
                            getMimeTypeFromExtension(subStrings[subStrings.length - 1]);
                }
            }
        }
        Log.i(TAG,"parseMimeTypeByUri:scheme = " + uri.getScheme() + " ,mimeType = " + mimeType);
        // Both null and empty results become "", so callers never receive null.
        if (!TextUtils.isEmpty(mimeType)) {
            return mimeType;
        }
        return "";
    }

    /**
     * The caller owns the returned stream and must close it. A missing target throws
     * FileNotFoundException from openInputStream.
     */
    public static InputStream uriToInputStream(Uri uri) throws FileNotFoundException {
        Context context = getCurApplication();
        return getInputStreamFromUri(context, uri);
    }

}
