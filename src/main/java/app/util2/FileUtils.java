/*
 * Static helpers for a file-sharing app that build localized share descriptions, read file
 * metadata, write text files and move legacy storage. Description methods turn a share state code
 * and file names, MIME types or tap data into a plural string resource, formatted with the item
 * count. getFileParams reads a file or content URI into FileParams, falling back to filesystem
 * attributes through extractFileParams when the provider has no modification date. Text-writing
 * methods share one lazily created text directory under the app's external files dir.
 * migrateLegacyFiles runs once in the background, guarded by a preference flag, and walks the old
 * folder through moveRecursively.
 */
package app.util2;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.mishare.util.ShareFileUtils;
import app.tap.TapDataUtil;
import app.task.ShareTaskState;

import com.miui.mishare.MiShareApplication;
import com.miui.mishare.MiShareTask;
import com.miui.mishare.connectivity.MiSharePrefs;
import com.miui.mishare.connectivity.R;
import com.miui.mishare.file.FileDirs;
import com.miui.mishare.file.FileInfo;
import com.miui.mishare.tap.TapData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class FileUtils {

    /**
     * Metadata holder filled by getFileParams and extractFileParams; both time fields are in
     * milliseconds and stay 0 when no source supplied them.
     */
    public static class FileParams {
        public String name;
        public long size;
        public long createTimeInMills;
        public long modifyTimeInMills;

        @Override
        public String toString() {
            return "FileParams{name='" + this.name + '\'' + ", size=" + this.size + ", createTimeInMills=" + this.createTimeInMills + ", modifyTimeInMills=" + this.modifyTimeInMills + '}';
        }
    }

    /**
     * Creates the missing parent directories of path; the mkdirs result is not checked.
     */
    public static void ensureParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Fills timestamps from the file's basic attributes; when params is null it first builds a new
     * one with name and length, so the caller gets name and size even if reading the attributes
     * then fails.
     */
    private static FileParams extractFileParams(File file, FileParams params) {
        // A null file returns params unchanged, which is null when the caller passed null.
        if (file == null) {
            return params;
        }
        try {
            // Only the null case sets name and size; a caller-supplied params keeps its own name
            // and size and gets only the two times overwritten.
            if (params == null) {
                FileParams newParams = new FileParams();
                try {
                    newParams.name = file.getName();
                    newParams.size = file.length();
                    params = newParams;
                } catch (Exception e) {
                    params = newParams;
                    MiShareLogger.warnWithThrowable("FileUtils", "extractFileParam fail ", e);
                    return params;
                }
            }
            // Any failure here is caught below, leaving both times at their prior values (0 for a
            // freshly built params).
            BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            params.createTimeInMills = attr.creationTime().toMillis();//毫秒
            params.modifyTimeInMills = attr.lastModifiedTime().toMillis();
            MiShareLogger.info("FileUtils", "extractFileParam of " + params.name + ", ts=" + params.modifyTimeInMills);
        } catch (Exception e) {
            MiShareLogger.warnWithThrowable("FileUtils", "extractFileParam fail ", e);
        }
        return params;
    }

    /**
     * Maps a tap-data kind and a state code to a plural string; the kinds are tested in a fixed
     * order (browser, wifi, contact, sound record, note) and the first match wins.
     */
    public static String getDescForTapShare(Context cntxt, int state, TapData data, int fileCount) {
        MiShareLogger.debug("FileUtils", "getDescForTapShare flag:" + state);
        String desc = "";
        int strId = 0;
        // Browser data always formats with a count of 1, whatever fileCount was passed.
        if (TapDataUtil.isBrowser(data)) {
            if (state == 9) {
                strId = R.plurals.tapshare_send_describe_link;
                fileCount = 1;
            } else if (state == 10) {
                strId = R.plurals.tapshare_describe_link;
                fileCount = 1;
            } else if (state == 11) {
                strId = R.plurals.tapshare_receive_describe_link;
                fileCount = 1;
            } else if (state == 12) {
                strId = R.plurals.tapshare_receiving_describe_link;
                fileCount = 1;
            } else if (state == 13) {
                strId = R.plurals.tapshare_sending_describe_link;
                fileCount = 1;
            }
        } else if (TapDataUtil.isWifi(data)) {
            if (state == 11) {
                desc = cntxt.getResources().getString(R.string.tapshare_receive_describe_wifi, new Object[]{TapDataUtil.getWifiName(data)});
            }
        } else if (TapDataUtil.isContact(data)) {
            fileCount = TapDataUtil.getContactCount(data);
            if (state == 9) {
                strId = R.plurals.tapshare_send_describe_contact;
            } else if (state == 10) {
                strId = R.plurals.tapshare_describe_contact;
            } else if (state == 11) {
                strId = R.plurals.tapshare_receive_describe_contact;
            } else if (state == 12) {
                strId = R.plurals.tapshare_receiving_describe_contact;
            } else if (state == 13) {
                strId = R.plurals.tapshare_sending_describe_contact;
            } else if (state == 14) {
                strId = R.plurals.tapshare_activity_send_describe_contact;
            }
        } else if (TapDataUtil.isSoundRecord(data)) {
            if (state == 9) {
                strId = R.plurals.tapshare_send_describe_soundrecord;
            } else if (state == 10) {
                strId = R.plurals.tapshare_describe_soundrecord;
            } else if (state == 11) {
                strId = R.plurals.tapshare_receive_describe_soundrecord;
            } else if (state == 12) {
                strId = R.plurals.tapshare_receiving_describe_soundrecord;
            } else if (state == 13) {
                strId = R.plurals.tapshare_sending_describe_soundrecord;
            } else if (state == 14) {
                strId = R.plurals.tapshare_activity_send_describe_soundrecord;
            }
        } else if (TapDataUtil.isNote(data)) {
            if (state == 9) {
                strId = R.plurals.tapshare_send_describe_note;
            } else if (state == 10) {
                strId = R.plurals.tapshare_describe_note;
            } else if (state == 11) {
                strId = R.plurals.tapshare_receive_describe_note;
            } else if (state == 12) {
                strId = R.plurals.tapshare_receiving_describe_note;
            } else if (state == 13) {
                strId = R.plurals.tapshare_sending_describe_note;
            } else if (state == 14) {
                strId = R.plurals.tapshare_activity_send_describe_note;
            }
        }
        // strId stays 0 when no kind and state pair matched, so the method returns the empty desc,
        // or the wifi text if that branch set it.
        if (strId != 0) {
            return cntxt.getResources().getQuantityString(strId, fileCount, new Object[]{Integer.valueOf(fileCount)});
        }
        return desc;
    }

    /**
     * Cached text directory, set on first use by getTextDir and never reset.
     */
    private static File textDir;

    /**
     * Resolves the "text" folder under the app's external files dir on first call and caches it
     * even when creation failed, so later calls skip the check and only the first logs a warning.
     */
    private static File getTextDir() {
        if (textDir == null) {
            File appDir = new File(MiShareApplication.getInstance().getExternalFilesDir(null), "text");
            // The warning fires when the folder neither existed nor could be made, or when the
            // path exists but is not a directory.
            if (!(appDir.exists() || appDir.mkdirs()) || !appDir.isDirectory()) {
                MiShareLogger.warn("FileUtils", "init text path failed");
            }
            textDir = appDir;
        }
        return textDir;
    }

    /**
     * Browser, contact and sound-record data go to getDescForTapShare with the list size as count;
     * every other kind, including notes, is described from the files' media categories.
     */
    public static String getFileDescForTapShare(Context context, List<FileInfo> fileList, int state, TapData data) {
        MiShareLogger.debug("FileUtils", "getFileDescForTapShare:" + state);
        if (TapDataUtil.isBrowser(data) || TapDataUtil.isContact(data) || TapDataUtil.isSoundRecord(data)) {
            return getDescForTapShare(context, state, data, fileList.size());
        }
        List<String> names = new ArrayList<>(fileList.size());
        List<String> mimeTypes = new ArrayList<>(fileList.size());
        for (FileInfo fileInfo : fileList) {
            names.add(fileInfo.name);
            mimeTypes.add(fileInfo.mimeType);
        }
        // An empty category set gives an empty description before any string lookup.
        Set<Integer> mediaCategories = ShareFileUtils.getCategoriesOf(names, mimeTypes);
        if (mediaCategories.isEmpty()) {
            return "";
        }
        // One pass over the distinct categories clears each flag on any mismatch: category 1 or 15
        // keeps all_image, only 2 keeps all_video, only 15 keeps all_live_photo; e.g. {1, 15}
        // leaves only all_image true.
        Iterator it = mediaCategories.iterator();
        boolean all_image = true;
        boolean all_video = true;
        boolean all_live_photo = true;

        while (it.hasNext()) {
            int category = ((Integer) it.next()).intValue();
            if (category != 1 && category != 15) {
                all_image = false;
            }
            if (category != 2) {
                all_video = false;
            }

            if (category != 15) {
                all_live_photo = false;
            }

        }
        // The count is the number of names, not the number of distinct categories.
        int fileCount = names.size();
        int strId = 0;
        // Only state 9 has strings here; any other state returns "". Live photo is tested before
        // image because a set of only 15 also leaves all_image true.
        if (state == 9) {
            if (all_live_photo) {
                strId = R.plurals.tapshare_send_describe_live_image;
            } else if (all_image) {
                strId = R.plurals.tapshare_send_describe_image;
            } else if (all_video) {
                strId = R.plurals.tapshare_send_describe_video;
            } else {
                strId = R.plurals.tapshare_send_describe_file;
            }
        }
        return strId != 0 ? context.getResources().getQuantityString(strId, fileCount, new Object[]{Integer.valueOf(fileCount)}) : "";
    }

    /**
     * Strips a fragment, then a query, then any leading path, and returns the text after the last
     * dot; e.g. "dir/photo.JPG?v=2#top" becomes "dir/photo.JPG?v=2", then "photo.JPG", giving
     * "JPG".
     */
    public static String getFileExtension(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            return "";
        }
        // 35 is the character code of '#'; the test is > 0, so a '#' at index 0 is not stripped.
        int hashIndex = fileUrl.lastIndexOf(35);
        if (hashIndex > 0) {
            fileUrl = fileUrl.substring(0, hashIndex);
        }
        // 63 is '?', cut after the fragment is gone so the last '?' found is in the query.
        int queryIndex = fileUrl.lastIndexOf(63);
        if (queryIndex > 0) {
            fileUrl = fileUrl.substring(0, queryIndex);
        }
        // 47 is '/'; everything up to and including the last slash is dropped, leaving the final
        // segment.
        int slashIndex = fileUrl.lastIndexOf(47);
        if (slashIndex >= 0) {
            fileUrl = fileUrl.substring(slashIndex + 1);
        }
        if (fileUrl.isEmpty() || !fileUrl.contains(".")) {
            return "";
        }
        // 46 is '.'; a name ending in a dot, such as "file.", returns "" because the dot is the
        // last character.
        int dotIndex = fileUrl.lastIndexOf(46);
        return (dotIndex >= 0 && dotIndex < fileUrl.length() + -1) ? fileUrl.substring(dotIndex + 1) : "";
    }

    /**
     * Picks an unused name "<millis>_<i>.txt" in the text directory, trying i from 0 to 99; it
     * only chooses the File and does not create it.
     */
    public static File createTextFile() {
        File file = null;
        long currentTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            String fileName = currentTimeMillis + "_" + i + ".txt";
            file = new File(getTextDir(), fileName);
            // If all 100 candidates exist the loop ends without a break and the last candidate,
            // which already exists, is returned.
            if (!file.exists()) {
                break;
            }
        }
        return file;
    }

    /**
     * Returns metadata for a "file" or "content" URI; a null URI, a file URI without a path, a
     * provider without name or size columns, an empty cursor, a SecurityException or any other
     * scheme all give null.
     */
    public static FileParams getFileParams(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        MiShareLogger.debug("FileUtils", "getFileParam uri:" + uri);
        if ("file".equals(uri.getScheme())) {
            if (uri.getPath() == null) {
                return null;
            }
            return extractFileParams(new File(uri.getPath()), null);
        } else if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Besides name and size, the dates and the "_data" path are requested so times can
                // come from the provider or, failing that, from the file on disk.
                cursor = context.getContentResolver().query(uri, new String[]{"_size", "_display_name", "date_added", "date_modified", "_data"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex("_display_name");
                    int sizeColumn = cursor.getColumnIndex("_size");
                    int addColumn = cursor.getColumnIndex("date_added");
                    int modifiedColumn = cursor.getColumnIndex("date_modified");
                    int pathColumn = cursor.getColumnIndex("_data");
                    // Name and size are mandatory; without either column the cursor is closed and
                    // null returned.
                    if (nameColumn == -1 || sizeColumn == -1) {
                        Log.e("FileUtils", "getFileParam error, nameIndex = " + nameColumn + ", sizeIndex = " + sizeColumn);
                        cursor.close();
                        return null;
                    }
                    FileParams params = new FileParams();
                    params.name = cursor.getString(nameColumn);
                    params.size = cursor.getLong(sizeColumn);
                    // Without a date_modified column, times are read from the file at the "_data"
                    // path through extractFileParams, which overwrites only the two times on the
                    // params built here.
                    if (modifiedColumn < 0) {
                        if (pathColumn >= 0) {
                            String path = cursor.getString(pathColumn);
                            if (!TextUtils.isEmpty(path)) {
                                extractFileParams(new File(path), params);
                            } else {
                                MiShareLogger.warn("FileUtils", "no valid path info");
                            }
                        } else {
                            MiShareLogger.warn("FileUtils", "no file path item in CP");
                        }
                    } else {
                        // Provider dates pass through toMillis because they may be in seconds; the
                        // creation time is taken from date_added only when that column exists.
                        params.modifyTimeInMills = toMillis(cursor.getLong(modifiedColumn));
                        if (addColumn >= 0) {
                            params.createTimeInMills = toMillis(cursor.getLong(addColumn));
                        }
                    }
                    MiShareLogger.debug("FileUtils", "getFileParam from CP, md time=" + params.modifyTimeInMills);
                    cursor.close();
                    return params;
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (SecurityException e) {
                MiShareLogger.errorWithThrowable("FileUtils", "getFileParam: error", e);
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable t) {
                if (cursor != null) {
                    cursor.close();
                }
                throw t;
            }
        }
        MiShareLogger.error("FileUtils", "getFileParam: error " + uri);
        return null;
    }

    // values below 3e9 are taken as seconds
    private static long toMillis(long time) {
        // Treats positive values under 3,000,000,000 as seconds; e.g. 1,700,000,000 becomes
        // 1,700,000,000,000, while 0, negatives and values of 3,000,000,000 or more are returned
        // as they are.
        return (time <= 0 || time >= 3000000000L) ? time : time * 1000;
    }

    /**
     * Collects the string form of each clip item URI in order, skipping null items and items
     * without a URI; a task with no clip data gives an empty list.
     */
    public static List<String> getClipUris(MiShareTask task) {
        ClipData clipData = task.clipData;
        List<String> uris = new ArrayList<>();
        int itemCount = clipData != null ? clipData.getItemCount() : 0;
        for (int index = 0; index < itemCount; index++) {
            ClipData.Item item = clipData.getItemAt(index);
            if (item != null && item.getUri() != null) {
                uris.add(item.getUri().toString());
            }
        }
        return uris;
    }

    /**
     * Flags 1 to 5 select the generic "file" variant of the sending, receive-confirm,
     * receiving-title, receiving-describe and status-bar strings in that order; any other flag
     * gives "".
     */
    public static String getReceivedFileDesc(Context context, int count, int flag) {
        return flag != 1 ? flag != 2 ? flag != 3 ?
                flag != 4 ? flag != 5 ? "" : context.getResources().getQuantityString(R.plurals.share_received_describe_for_aod_status_bar_file, count, new Object[]{Integer.valueOf(count)})
                : context.getResources().getQuantityString(R.plurals.share_receiving_describe_file, count, new Object[]{Integer.valueOf(count)})
                : context.getResources().getQuantityString(R.plurals.share_notification_receiving_title_file, count, new Object[]{Integer.valueOf(count)})
                : context.getResources().getQuantityString(R.plurals.share_notification_receive_confirm_title_file, count, new Object[]{Integer.valueOf(count)})
                : context.getResources().getQuantityString(R.plurals.share_notification_sending_title_file, count, new Object[]{Integer.valueOf(count)});
    }

    /**
     * Builds a notification string from the file names when available, else from the task; states
     * 1 to 6 pick the string group, with 4 and 6 sharing one, and other states return "".
     */
    public static String getFileDescForNotification(Context context, List<String> nameList, List<String> mimeList, int state, ShareTaskState taskState) {
        String desc = "";
        int count = 0;
        int strId = 0;
        int category;
        boolean all_image = true;
        boolean all_video = true;
        // Starts false and is set true only on the name-list path, so the task and null-task paths
        // never select a live-photo string.
        boolean all_live_photo = false;
        if (nameList != null && !nameList.isEmpty()) {
            MiShareLogger.info("FileUtils", "get file info from filename list!");
            // Same category pass as the tap-share method: 1 or 15 keeps all_image, 2 keeps
            // all_video, 15 keeps all_live_photo.
            Set categorys = ShareFileUtils.getCategoriesOf(nameList, mimeList);
            if (categorys.isEmpty()) {
                return "";
            }
            all_live_photo = true;
            Iterator it = categorys.iterator();

            while (it.hasNext()) {
                category = ((Integer) it.next()).intValue();
                if (category != 1 && category != 15) {
                    all_image = false;
                }
                if (category != 2) {
                    all_video = false;
                }
                if (category != 15) {
                    all_live_photo = false;
                }

            }
            count = nameList.size();
        } else {
            MiShareLogger.info("FileUtils", "filename list is null, get file info from task!");
            // Here the count comes from the task and the image and video flags from its single
            // MIME type.
            if (taskState != null) {
                MiShareTask task = taskState.getTask();
                count = task.count;
                all_image = ShareFileUtils.isImageMime(task.mimeType);
                all_video = ShareFileUtils.isVideoMime(task.mimeType);
            } else {
                // With no task state, count stays 0 and all_image stays true, so image strings are
                // chosen ahead of video ones, formatted with a count of 0.
                all_video = true;
            }
        }

        if (state == 1) {
            if (all_live_photo) {
                strId = R.plurals.share_notification_sending_title_live_photo;
            } else if (all_image) {
                strId = R.plurals.share_notification_sending_title_image;
            } else if (all_video) {
                strId = R.plurals.share_notification_sending_title_video;
            } else {
                strId = R.plurals.share_notification_sending_title_file;
            }
        } else if (state == 2) {
            if (all_live_photo) {
                strId = R.plurals.share_notification_receive_confirm_title_live_photo;
            } else if (all_image) {
                strId = R.plurals.share_notification_receive_confirm_title_image;
            } else if (all_video) {
                strId = R.plurals.share_notification_receive_confirm_title_video;
            } else {
                strId = R.plurals.share_notification_receive_confirm_title_file;
            }
        } else if (state == 3) {
            if (all_live_photo) {
                strId = R.plurals.share_notification_receiving_title_live_photo;
            } else if (all_image) {
                strId = R.plurals.share_notification_receiving_title_image;
            } else if (all_video) {
                strId = R.plurals.share_notification_receiving_title_video;
            } else {
                strId = R.plurals.share_notification_receiving_title_file;
            }
        } else if (state == 4 || state == 6) {
            if (all_live_photo) {
                strId = R.plurals.share_receiving_describe_live_photo;
            } else if (all_image) {
                strId = R.plurals.share_receiving_describe_image;
            } else if (all_video) {
                strId = R.plurals.share_receiving_describe_video;
            } else {
                strId = R.plurals.share_receiving_describe_file;
            }
        } else if (state == 5) {
            if (all_live_photo) {
                strId = R.plurals.share_received_describe_for_aod_status_bar_live_photo;
            } else if (all_image) {
                strId = R.plurals.share_received_describe_for_aod_status_bar_image;
            } else if (all_video) {
                strId = R.plurals.share_received_describe_for_aod_status_bar_video;
            } else {
                strId = R.plurals.share_received_describe_for_aod_status_bar_file;
            }
        }

        return strId != 0 ? context.getResources().getQuantityString(strId, count, new Object[]{Integer.valueOf(count)}) : desc;
    }

    /**
     * Describes files for the states 5 to 8 from their categories with the same live photo, image,
     * video, file precedence; an empty category set or any other state gives "".
     */
    public static String getFilesDescForOneHop(Context context, List<String> filenameList, List<String> mimeTypeList, int state) {
        MiShareLogger.debug("FileUtils", " getFilesDescForOneHop:" + state);
        Set categories = ShareFileUtils.getCategoriesOf(filenameList, mimeTypeList);

        if (categories.isEmpty()) {
            return "";
        }
        boolean all_image = true;
        boolean all_video = true;
        boolean all_live_photo = true;
        Iterator it = categories.iterator();

        while (it.hasNext()) {
            int category = ((Integer) it.next()).intValue();
            if (category != 1 && category != 15) {
                all_image = false;
            }
            if (category != 2) {
                all_video = false;
            }

            if (category != 15) {
                all_live_photo = false;
            }

        }
        // The count is the size of the name list, so filenameList must be non-null by this point.
        int fileCount = filenameList.size();
        int strId = 0;
        if (state == 5) {
            if (all_live_photo) {
                strId = R.plurals.onehop_receive_describe_live_image;
            } else if (all_image) {
                strId = R.plurals.onehop_receive_describe_image;
            } else if (all_video) {
                strId = R.plurals.onehop_receive_describe_video;
            } else {
                strId = R.plurals.onehop_receive_describe_file;
            }
        } else if (state == 6) {
            if (all_live_photo) {
                strId = R.plurals.onehop_receiving_describe_live_image;
            } else if (all_image) {
                strId = R.plurals.onehop_receiving_describe_image;
            } else if (all_video) {
                strId = R.plurals.onehop_receiving_describe_video;
            } else {
                strId = R.plurals.onehop_receiving_describe_file;
            }
        } else if (state == 7) {
            if (all_live_photo) {
                strId = R.plurals.onehop_send_describe_live_image;
            } else if (all_image) {
                strId = R.plurals.onehop_send_describe_image;
            } else if (all_video) {
                strId = R.plurals.onehop_send_describe_video;
            } else {
                strId = R.plurals.onehop_send_describe_file;
            }
        } else if (state == 8) {
            if (all_live_photo) {
                strId = R.plurals.onehop_sending_describe_live_image;
            } else if (all_image) {
                strId = R.plurals.onehop_sending_describe_image;
            } else if (all_video) {
                strId = R.plurals.onehop_sending_describe_video;
            } else {
                strId = R.plurals.onehop_sending_describe_file;
            }
        }
        return strId != 0 ? context.getResources().getQuantityString(strId, fileCount, new Object[]{Integer.valueOf(fileCount)}) : "";
    }

    /**
     * Moves the old MiShare folder at the external storage root into the public Downloads folder,
     * only on releases newer than Q, once per install.
     */
    public static void migrateLegacyFiles(final Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return;
        }
        // Work runs on AsyncTask's shared executor, so the caller returns before any file is
        // moved.
        AsyncTask.execute(() -> {
            try {
                // The migrated flag is checked inside the task, so every call before it is set
                // starts another pass.
                if (MiSharePrefs.isFileMigrated(context)) {
                    return;
                }
                File root = Environment.getExternalStorageDirectory();
                File legacyDir = new File(root, "MiShare");
                if (legacyDir.exists()) {
                    File publicDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File newDir = new File(publicDownload, "MiShare");
                    moveRecursively(legacyDir.getPath(), newDir.getPath(), legacyDir);
                }
                // Set even when no legacy folder existed; an exception skips this line, so a
                // failed pass is retried on the next call.
                MiSharePrefs.setFileMigrated(context);
            } catch (Exception e) {
                MiShareLogger.errorWithThrowable("migrate", "migrate failed.", e);
            }
        });
    }

    /**
     * Moves each file under src to the same relative path under destToken, then deletes each
     * directory once its children are handled; e.g. with srcToken "/root/MiShare" the file
     * "/root/MiShare/a/b.jpg" goes to destToken + "/a/b.jpg".
     */
    private static void moveRecursively(String srcToken, String destToken, File src) {
        if (src.isDirectory()) {
            File[] files = src.listFiles();
            // An empty or unreadable directory returns without being deleted.
            if (files == null || files.length == 0) {
                return;
            }
            for (File f : files) {
                moveRecursively(srcToken, destToken, f);
            }
            // File.delete removes only an empty directory, so a folder keeps existing if any child
            // failed to move.
            src.delete();
            return;
        }
        String path = src.getPath();
        // The relative part is everything after the first occurrence of srcToken in the path.
        String subPath = path.substring(path.indexOf(srcToken) + srcToken.length());
        String dstPath = destToken + subPath;
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent == null) {
            return;
        }
        // Parent folders are created on demand; the rename result is not checked, so a failed move
        // leaves the file in place.
        if (parent.exists() || parent.mkdirs()) {
            src.renameTo(dst);
        }
    }

    /**
     * Scans names in order and decides on the first one of category 1 (false) or category 2
     * (true); names of other categories are skipped, and a list with neither gives false.
     */
    public static boolean hasFileItem(List<String> filenameList) {
        if (filenameList == null || filenameList.isEmpty()) {
            return false;
        }
        for (String filename : filenameList) {
            if (ShareFileUtils.getCategoryOfName(filename) == 1) {
                return false;
            }
            if (ShareFileUtils.getCategoryOfName(filename) == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-match scan over MIME types, with image giving false and video giving true; a null
     * or empty MIME list falls back to the names.
     */
    public static boolean hasFileItemInList(List<String> filenameList, List<String> mimeTypeList) {
        if (mimeTypeList == null || mimeTypeList.isEmpty()) {
            return hasFileItem(filenameList);
        }
        for (String mime : mimeTypeList) {
            if (ShareFileUtils.isImageMime(mime)) {
                return false;
            }
            if (ShareFileUtils.isVideoMime(mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the whole string as UTF-8, replacing any existing content; returns true on success,
     * false on IOException, while other throwables still propagate.
     */
    public static boolean writeStringToFile(File file, String content) {
        try {
            OutputStream os = Files.newOutputStream(file.toPath());
            try {
                os.write(content.getBytes(StandardCharsets.UTF_8));
                if (os != null) {
                    os.close();
                }
                return true;
            } catch (Throwable t) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable suppressed) {
                        t.addSuppressed(suppressed);
                    }
                }
                throw t;
            }
        } catch (IOException e) {
            MiShareLogger.errorWithThrowable("FileUtils", "saveToExternalFile error", e);
            return false;
        }
    }

    /**
     * Writes UTF-8 text to the named file in the text directory and returns that File even when
     * writing failed, so a returned file may be missing or partly written.
     */
    public static File saveTextToFile(String content, String fileName) {
        File target = new File(getTextDir(), fileName);
        try {
            OutputStream os = Files.newOutputStream(target.toPath());
            try {
                os.write(content.getBytes(StandardCharsets.UTF_8));
                if (os != null) {
                    os.close();
                }
            } catch (Throwable t) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable suppressed) {
                        t.addSuppressed(suppressed);
                    }
                }
                throw t;
            }
        } catch (IOException e) {
            MiShareLogger.errorWithThrowable("FileUtils", "saveToExternalFile error", e);
        }
        return target;
    }

    /**
     * Saves text under a millisecond-stamped name in the shared file directory, using
     * uniqueFilePath so an existing file is not overwritten.
     */
    public static File saveTextToNewFile(String content) throws IOException {
        String filename = System.currentTimeMillis() + ".txt";
        File newFile = new File(ShareFileUtils.uniqueFilePath(FileDirs.getDirectory(), filename));
        try {
            OutputStream os = Files.newOutputStream(newFile.toPath());
            try {
                os.write(content.getBytes(StandardCharsets.UTF_8));
                if (os != null) {
                    os.close();
                }
                return newFile;
            } catch (Throwable t) {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable suppressed) {
                        t.addSuppressed(suppressed);
                    }
                }
                throw t;
            }
        } catch (IOException e) {
            // The rethrown IOException carries only the message; the original exception and its
            // stack trace are not attached.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Applies each time only when it is positive, so 0 from an unfilled FileParams leaves that
     * attribute as it is.
     */
    public static void updateFileTimes(File temp, long createtime, long modifytime) {
        if (temp == null) {
            return;
        }
        if (createtime > 0) {
            try {
                // A failure to set the creation time is logged and does not stop the modification
                // time from being set.
                Files.setAttribute(temp.toPath(), "creationTime", FileTime.fromMillis(createtime));
            } catch (Throwable e) {
                MiShareLogger.warnWithThrowable("FileUtils", "update file create time fail. ", e);
            }
        }
        if (modifytime > 0) {
            temp.setLastModified(modifytime);
        }
    }
}
