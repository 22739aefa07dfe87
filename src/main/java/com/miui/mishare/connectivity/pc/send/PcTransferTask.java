/*
 * Describes one outgoing transfer to a PC. It turns a set of content or file URIs into FileMeta
 * records holding name, size, MIME type, a zero-based index and a task-scoped id, sums their
 * sizes, and can fill in each file's MD5. taskId must be assigned before either setFilesFrom
 * method runs, because the ids are built from it. loadFileMd5s and the lookups need the list those
 * methods store, and the session code finds files by id when the remote side reports on them.
 */
package com.miui.mishare.connectivity.pc.send;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.util2.FileUtils;

import app.util.CryptoUtils;

import com.miui.mishare.connectivity.pc.model.FileMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PcTransferTask {
    /**
     * Raw list of FileMeta. It stays null until setFilesFromUris or setFilesFromClipData stores a
     * fresh list, so getFileMetaInfos and the lookups below need one of those to have run.
     */
    private List fileMetaInfos;
    public String remoteUserId;
    public long totalSize;
    public String taskId;
    public long createTime;

    public List getFileMetaInfos() {
        return fileMetaInfos;
    }

    /**
     * Linear scan that returns the first entry whose id equals fileId, or null when none matches.
     * TextUtils.equals also lets a null fileId match an entry whose id is null.
     */
    public FileMeta findFileMetaInfo(String fileId) {
        for (FileMeta info : (List<FileMeta>) fileMetaInfos) {
            if (TextUtils.equals(fileId, info.id)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Hashes each file by reading it through its URI. A file that can no longer be opened gets a
     * null md5 instead of aborting the loop, and the session's verify step then treats that file
     * as a mismatch.
     */
    public void loadFileMd5s(Context context) {
        for (FileMeta metaInfo : (List<FileMeta>) fileMetaInfos) {
            try {
                metaInfo.md5 = CryptoUtils.md5(app.util.FileUtils.openUriStream(context, metaInfo.uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                metaInfo.md5 = null;
            }
        }
    }

    /**
     * Every URI must resolve, or the method throws FileNotFoundException. The new list and total
     * are assigned only after the loop, so a failure leaves any earlier list and total in place.
     */
    public void setFilesFromUris(Context context, Uri[] uris) throws FileNotFoundException {
        ArrayList fileInfoList = new ArrayList();
        long totalSize = 0;
        String scheme;
        int fileIndex = 0;
        ContentResolver contentResolver = context.getContentResolver();
        for (Uri uri : uris) {
            scheme = uri.getScheme();
            long length;
            String fileName, fileType;
            // Content URIs get their name and size from a provider query for DISPLAY_NAME and
            // SIZE, and their MIME type from the resolver. A null or empty cursor counts as a
            // missing file.
            if (scheme.startsWith(ContentResolver.SCHEME_CONTENT)) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE,
                            OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (cursor == null || !cursor.moveToNext()) {
                        throw new FileNotFoundException("by_album_uri_notfound_file");
                    }
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    length = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                    fileType = contentResolver.getType(uri);
                } finally {
                    // Closing in finally releases the cursor even when the missing-row check
                    // throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // Only content and file schemes are accepted; any other scheme is treated as a
                // missing file.
                if (!scheme.startsWith(ContentResolver.SCHEME_FILE)) {
                    throw new FileNotFoundException("by_album_uri_notfound_file");
                }
                File file = new File(uri.getPath());
                if (file.exists()) {
                    fileName = file.getName();
                    length = file.length();
                    // The extension taken from the URI string is lowercased before the MIME
                    // lookup.
                    fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(uri.toString()).toLowerCase());
                } else {
                    throw new FileNotFoundException();
                }
            }

            FileMeta fileMeta = new FileMeta();
            fileMeta.uri = uri;
            int nextIndex = fileIndex + 1;
            fileMeta.index = fileIndex;
            fileMeta.name = fileName;
            fileMeta.size = length;
            fileMeta.type = 0;
            // absolutePath holds the MIME type, not a path; TaskSession passes it as the content
            // type when streaming the file.
            fileMeta.absolutePath = fileType;
            // The index is zero-based but the id suffix is one-based. For taskId t and three URIs,
            // indices 0, 1, 2 pair with ids t_1, t_2, t_3.
            fileMeta.id = taskId + "_" + nextIndex;
            fileInfoList.add(fileMeta);
            totalSize += length;
            fileIndex = nextIndex;
        }
        this.fileMetaInfos = fileInfoList;
        this.totalSize = totalSize;
    }

    /**
     * Applies the same resolution rules as setFilesFromUris to each ClipData item. Items whose URI
     * is null or has an empty scheme are skipped without consuming an index, so indices and ids
     * stay contiguous. For example, items [a, null, b] yield indices 0 and 1.
     */
    public void setFilesFromClipData(Context context, ClipData data) throws FileNotFoundException {
        ArrayList fileInfoList = new ArrayList();
        long totalSize = 0;
        String scheme;
        int fileIndex = 0;
        ContentResolver contentResolver = context.getContentResolver();
        for (int i = 0; i < data.getItemCount(); i++) {
            ClipData.Item item = data.getItemAt(i);
            Uri uri = item.getUri();
            if (uri != null && !TextUtils.isEmpty(uri.getScheme())) {
                scheme = uri.getScheme();
                long length;
                String fileName, fileType;
                if (scheme.startsWith(ContentResolver.SCHEME_CONTENT)) {
                    Cursor cursor = null;
                    try {
                        cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE,
                                OpenableColumns.DISPLAY_NAME}, null, null, null);
                        if (cursor == null || !cursor.moveToNext()) {
                            throw new FileNotFoundException("by_album_uri_notfound_file");
                        }
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        length = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                        fileType = contentResolver.getType(uri);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else {
                    if (!scheme.startsWith(ContentResolver.SCHEME_FILE)) {
                        throw new FileNotFoundException("by_album_uri_notfound_file");
                    }
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        fileName = file.getName();
                        length = file.length();
                        fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(uri.toString()).toLowerCase());
                    } else {
                        throw new FileNotFoundException();
                    }
                }

                FileMeta fileMeta = new FileMeta();
                fileMeta.uri = uri;
                int nextIndex = fileIndex + 1;
                fileMeta.index = fileIndex;
                fileMeta.name = fileName;
                fileMeta.size = length;
                fileMeta.type = 0;
                fileMeta.absolutePath = fileType;
                fileMeta.id = taskId + "_" + nextIndex;
                fileInfoList.add(fileMeta);
                totalSize += length;
                fileIndex = nextIndex;
            }
        }
        this.fileMetaInfos = fileInfoList;
        this.totalSize = totalSize;
    }

    @Override
    public String toString() {
        // Leaves out totalSize; the list part prints each FileMeta through its own toString.
        return "PCTransferTask{, fileMetaInfos=" + this.fileMetaInfos + ", taskId='" + this.taskId + '\'' + ", remoteUserId='" + this.remoteUserId + '\'' + ", createTime=" + this.createTime + '}';
    }
}
