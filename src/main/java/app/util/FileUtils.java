/*
 * File-system helpers: recursive deletion, available space for a path (-1 when StatFs fails), and
 * opening a content Uri as a stream through the context's ContentResolver.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;

import app.util2.MiShareLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class FileUtils {
    public static boolean deleteRecursive(File file) {
        // Null or missing files return false.
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return file.delete();
        }
        // Children are deleted first and their results ignored; if any child remains, the final
        // delete of the directory returns false.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    public static long getFreeSpaceBytes(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            MiShareLogger.errorWithThrowable("FileUtil", "getFreeSpaceBytes error", e);
            return -1L;
        }
    }

    public static InputStream openUriStream(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

}
