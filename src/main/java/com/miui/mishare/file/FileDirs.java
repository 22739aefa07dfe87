package com.miui.mishare.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.miui.mishare.MiShareApplication;

import app.mishare.util.ShareFileUtils;
import app.util2.MiShareLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file being received, and the static helpers for where received files go. Received files land
 * in the MiShare folder: Download/MiShare from Android 11 on (FileUtils.migrateLegacyFiles moves
 * older ones there), the MiShare folder at the storage root before. A target is written under a
 * temporary name while pending, then renamed to its final name, which also hands it to the media
 * scanner so galleries and file managers see it.
 */
public class FileDirs {
    private static final String TAG = "FileDirs";
    private static final String FOLDER_NAME = "MiShare";

    private final Context context;
    private final String mimeType;
    private File file;
    private volatile boolean pending;
    private volatile boolean verified;

    /**
     * A null or empty dir puts the file straight in the receive folder. An absolute dir is used as
     * it is; a relative one (a PC's folder path) is taken under the receive folder.
     */
    public FileDirs(Context context, String dir, String name, String mimeType) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.mimeType = mimeType;
        File parent;
        if (TextUtils.isEmpty(dir)) {
            parent = new File(getReceiveDir());
        } else if (dir.startsWith(File.separator)) {
            parent = new File(dir);
        } else {
            parent = new File(getReceiveDir(), dir);
        }
        this.file = new File(parent, name);
    }

    /**
     * The MiShare folder that received files are saved to.
     */
    public static String getMishareDirectory() {
        File root;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            root = Environment.getExternalStorageDirectory();
        }
        return new File(root, FOLDER_NAME).getAbsolutePath();
    }

    public static String getReceiveDir() {
        return getMishareDirectory();
    }

    /**
     * Where the app saves files it creates itself, such as shared text turned into a .txt file:
     * the same MiShare folder, created when missing.
     */
    public static String getDirectory() {
        File dir = new File(getMishareDirectory());
        if (!dir.exists() && !dir.mkdirs()) {
            MiShareLogger.warn(TAG, "mkdirs failed: " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Scratch folder for partial transfers, inside the app's private cache. It is not created
     * here; callers make it when they need it.
     */
    public static String getCacheDir() {
        MiShareApplication app = MiShareApplication.getInstance();
        File base = app != null ? app.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, FOLDER_NAME).getAbsolutePath();
    }

    public boolean exists() {
        return this.file.exists();
    }

    public boolean delete() {
        return this.file.delete();
    }

    public String getPath() {
        return this.file.getAbsolutePath();
    }

    /**
     * 0 when the file does not exist.
     */
    public long getSize() {
        return this.file.length();
    }

    /**
     * Creates the parent folders when missing, and truncates an existing file.
     */
    public OutputStream openOutputStream() throws FileNotFoundException {
        File parent = this.file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            MiShareLogger.warn(TAG, "mkdirs failed: " + parent);
        }
        return new FileOutputStream(this.file);
    }

    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(this.file);
    }

    /**
     * Marks the file as still being written. A pending file keeps its temporary name and is not
     * shown to the media scanner.
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Records that the content was checked against the sender's digest.
     */
    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Gives the file its final name in the same folder. When the name is taken, a free one is
     * chosen as "name(1).ext", "name(2).ext", ..., and the result carries the name actually used.
     * A successful rename ends the pending state and hands the file to the media scanner.
     */
    public RenameResult renameTo(String name) {
        File parent = this.file.getParentFile();
        String parentPath = parent != null ? parent.getAbsolutePath() : getReceiveDir();
        File target = new File(ShareFileUtils.uniqueFilePath(parentPath, name));
        boolean success = this.file.renameTo(target);
        if (!success) {
            MiShareLogger.warn(TAG, "rename failed: " + this.file + " -> " + target);
            return new RenameResult(false, target.getName());
        }
        this.file = target;
        this.pending = false;
        scan();
        return new RenameResult(true, target.getName());
    }

    private void scan() {
        if (this.context == null) {
            return;
        }
        MediaScannerConnection.scanFile(this.context, new String[]{this.file.getAbsolutePath()},
                this.mimeType != null ? new String[]{this.mimeType} : null, null);
    }

    /**
     * Describes the file for the receive result: path, mime type, name, size and folder.
     */
    public FileInfo toFileInfo() {
        File parent = this.file.getParentFile();
        FileInfo info = new FileInfo(this.file.getAbsolutePath(), this.mimeType, FileInfo.TYPE_FILE,
                parent != null ? parent.getAbsolutePath() : null);
        info.name = this.file.getName();
        info.size = this.file.length();
        info.modifyTime = this.file.lastModified();
        return info;
    }

    @Override
    public String toString() {
        return "FileDirs{path=" + this.file.getAbsolutePath() + ", mimeType=" + this.mimeType + ", pending="
                + this.pending + ", verified=" + this.verified + "}";
    }

    /**
     * Outcome of renameTo: whether the move worked, and the final (or attempted) file name.
     */
    public static final class RenameResult {
        private final boolean success;
        private final String name;

        RenameResult(boolean success, String name) {
            this.success = success;
            this.name = name;
        }

        public boolean isSuccess() {
            return this.success;
        }

        public String getName() {
            return this.name;
        }
    }
}
