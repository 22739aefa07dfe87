/*
 * Sorts shared files into numbered categories, judging by the lowercase file extension taken from
 * a URI or name, or by MIME type, and turns those categories into a file-category id or a
 * localized summary line. Categories run 1 image, 2 video, 3 audio, 4 doc, 5 spreadsheet, 6
 * presentation, 7 pdf, 8 wps, 9 archive, 10 install, 11 text, 12 exe, 13 ps and 14 unknown; 15,
 * live image, comes only from MIME types. For summaries, buildSummary or buildTaskSummary collects
 * a category set and hands it to formatSummary, which looks up a string through toCategoryIndex,
 * stringResIds and buildFormatArgs. Separate helpers sanitize file names and pick a free path for
 * one.
 */
package app.mishare.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mishare.connectivity.R;
import com.miui.mishare.MiShareTask;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import app.mishare.category.FileCategoryIds;

public abstract class ShareFileUtils {
    // Indexed by category index, then 0 for plurals or 1 for a single non-media file, then by sendingCount.
    public static final int[][][] stringResIds;
    // Layout of the format arguments per category index, see buildFormatArgs.
    public static final int[] argStyles = new int[7];

    static {
        // Seven rows, one for each toCategoryIndex result: 0 image, 1 video, 2 archive, 3 audio, 4
        // install, 5 any other file, 6 live image. Slot 0 of each inner array stays 0, so
        // sendingCount must be 1 to 3; 4 or more throws.
        int[][][] table = new int[7][][];
        // For image, video and live image, both rows hold the same plurals ids, because
        // formatSummary never takes the single-file row for those categories.
        table[0] = new int[][]{new int[4], new int[]{0, R.plurals.image_pic, R.plurals.image_title, R.plurals.image_content}};
        table[0][0][1] = R.plurals.image_pic;
        table[0][0][2] = R.plurals.image_title;
        table[0][0][3] = R.plurals.image_content;
        table[1] = new int[][]{new int[4], new int[]{0, R.plurals.video_pic, R.plurals.video_title, R.plurals.video_content}};
        table[1][0][1] = R.plurals.video_pic;
        table[1][0][2] = R.plurals.video_title;
        table[1][0][3] = R.plurals.video_content;
        // For archive, audio, install and other files, row 1 holds plain string ids used with
        // getString for one file, while row 0 holds plurals used with getQuantityString.
        table[2] = new int[][]{new int[4], new int[]{0, R.string.archive_pic, R.string.archive_title, R.string.archive_content}};
        table[2][0][1] = R.plurals.archive_pic;
        table[2][0][2] = R.plurals.archive_title;
        table[2][0][3] = R.plurals.archive_content;
        table[3] = new int[][]{new int[4], new int[]{0, R.string.audio_pic, R.string.audio_title, R.string.audio_content}};
        table[3][0][1] = R.plurals.audio_pic;
        table[3][0][2] = R.plurals.audio_title;
        table[3][0][3] = R.plurals.audio_content;
        table[4] = new int[][]{new int[4], new int[]{0, R.string.apk_pic, R.string.apk_title, R.string.apk_content}};
        table[4][0][1] = R.plurals.apk_pic;
        table[4][0][2] = R.plurals.apk_title;
        table[4][0][3] = R.plurals.apk_content;
        table[5] = new int[][]{new int[4], new int[]{0, R.string.file_pic, R.string.file_title, R.string.file_content}};
        table[5][0][1] = R.plurals.file_pic;
        table[5][0][2] = R.plurals.file_title;
        table[5][0][3] = R.plurals.file_content;
        table[6] = new int[][]{new int[4], new int[]{0, R.plurals.live_image_pic, R.plurals.live_image_title, R.plurals.live_image_content}};
        table[6][0][1] = R.plurals.live_image_pic;
        table[6][0][2] = R.plurals.live_image_title;
        table[6][0][3] = R.plurals.live_image_content;
        stringResIds = table;
        // Image, video and live image use style 0 (count only); archive, audio and install use
        // style 1 (adds the file name); other files use style 2 (adds a type label as well).
        argStyles[0] = 0;
        argStyles[1] = 0;
        argStyles[2] = 1;
        argStyles[3] = 1;
        argStyles[4] = 1;
        argStyles[5] = 2;
        argStyles[6] = 0;
    }

    /**
     * Each extension check compares exact strings, so it expects a lowercase extension without the
     * dot, as getFileExtension and getCategoryOfName produce; null gives false.
     */
    public static boolean isWpsExt(String ext) {
        if (ext == null) {
            return false;
        }
        return ext.equals("wps");
    }

    public static boolean isPdfExt(String ext) {
        if (ext == null) {
            return false;
        }
        return ext.equals("pdf");
    }

    public static boolean isPsExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("ps") || ext.equals("psd")) {
            return true;
        }
        return false;
    }

    public static boolean isInstallExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("apk") || ext.equals("pkg")) {
            return true;
        }
        return false;
    }

    public static boolean isTextExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("txt") || ext.equals("text") || ext.equals("html")) {
            return true;
        }
        return false;
    }

    public static boolean isArchiveExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("rar") || ext.equals("zip") || ext.equals("7z") || ext.equals("tar") || ext.equals("gz")) {
            return true;
        }
        return false;
    }

    public static boolean isExeExt(String ext) {
        if (ext == null) {
            return false;
        }
        return ext.equals("exe");
    }

    public static boolean isAudioExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("mp3") || ext.equals("wma") || ext.equals("aac") || ext.equals("flac") || ext.equals("wav") || ext.equals("m4a") || ext.equals("ape") || ext.equals("amr")) {
            return true;
        }
        return false;
    }

    public static boolean isPresentationExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("ppt") || ext.equals("pptx")) {
            return true;
        }
        return false;
    }

    public static boolean isSpreadsheetExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("csv")) {
            return true;
        }
        return false;
    }

    public static boolean isDocExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("doc") || ext.equals("docx") || ext.equals("rtf")) {
            return true;
        }
        return false;
    }

    public static boolean isImageExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp") || ext.equals("webp") || ext.equals("wbmp") || ext.equals("tif") || ext.equals("raw")) {
            return true;
        }
        return false;
    }

    public static boolean isPhotoExt(String ext) {
        return isImageExt(ext);
    }

    /**
     * Each URI check goes through getFileExtension, which returns an empty string for names it
     * cannot read, so every check is false for them.
     */
    public static boolean isTextUri(Uri uri) {
        return isTextExt(getFileExtension(uri));
    }

    public static boolean isExeUri(Uri uri) {
        return isExeExt(getFileExtension(uri));
    }

    public static boolean isPsUri(Uri uri) {
        return isPsExt(getFileExtension(uri));
    }

    public static boolean isInstallUri(Uri uri) {
        return isInstallExt(getFileExtension(uri));
    }

    public static boolean isArchiveUri(Uri uri) {
        return isArchiveExt(getFileExtension(uri));
    }

    public static boolean isWpsUri(Uri uri) {
        return isWpsExt(getFileExtension(uri));
    }

    public static boolean isPdfUri(Uri uri) {
        return isPdfExt(getFileExtension(uri));
    }

    public static boolean isAudioUri(Uri uri) {
        return isAudioExt(getFileExtension(uri));
    }

    public static boolean isVideoExt(String ext) {
        if (ext == null) {
            return false;
        }
        if (ext.equals("3gp") || ext.equals("mp4") || ext.equals("mov") || ext.equals("avi") || ext.equals("wmv") || ext.equals("flv") || ext.equals("mkv") || ext.equals("ts") || ext.equals("rmvb") || ext.equals("webm")) {
            return true;
        }
        return false;
    }

    public static boolean isVideoUri(Uri uri) {
        return isVideoExt(getFileExtension(uri));
    }

    public static boolean isPresentationUri(Uri uri) {
        return isPresentationExt(getFileExtension(uri));
    }

    public static boolean isSpreadsheetUri(Uri uri) {
        return isSpreadsheetExt(getFileExtension(uri));
    }

    public static boolean isDocUri(Uri uri) {
        return isDocExt(getFileExtension(uri));
    }

    public static boolean isImageUri(Uri uri) {
        return isImageExt(getFileExtension(uri));
    }

    public static boolean isPhotoUri(Uri uri) {
        return isImageUri(uri);
    }

    /**
     * Null entries after the first are skipped, so the clip can hold fewer items than the list.
     * Returns null for a null or empty list.
     */
    public static ClipData buildClipData(List<Uri> uriList) {
        if (uriList == null || uriList.size() <= 0) {
            return null;
        }
        ClipData.Item firstUri = new ClipData.Item(uriList.get(0));
        // The description has the label "mishare data" and a single empty MIME type.
        ClipData clipData = new ClipData(new ClipDescription("mishare data", new String[]{""}), firstUri);
        int size = uriList.size();
        for (int i = 1; i < size; i++) {
            Uri nextUri = uriList.get(i);
            if (nextUri != null) {
                clipData.addItem(new ClipData.Item(nextUri));
            }
        }
        return clipData;
    }

    public static ClipData buildClipDataFromArray(Uri[] uriArr) {
        if (uriArr == null || uriArr.length <= 0) {
            return null;
        }
        return buildClipData(Arrays.asList(uriArr));
    }

    /**
     * Sanitizes the name, then, if the file already exists, inserts "(n)" before the last dot and
     * raises n until the name is free. For example, with "a.txt" and "a(1).txt" taken, the result
     * is the absolute path of "a(2).txt".
     */
    public static String uniqueFilePath(String directory, String fileName) {
        String safe = sanitizeFileName(fileName);
        File file = new File(directory, safe);
        if (file.exists()) {
            // 46 is the '.' character. With no dot, the whole name is the base and the suffix is
            // empty; ".rc" splits into an empty base and ".rc", giving "(1).rc".
            boolean hasExt = safe.lastIndexOf(46) >= 0;
            String name = hasExt ? safe.substring(0, safe.lastIndexOf(46)) : safe;
            String ext = hasExt ? safe.substring(safe.lastIndexOf(46)) : "";
            int i = 1;
            file = new File(directory, name + "(1)" + ext);
            while (file.exists()) {
                i++;
                file = new File(directory, name + "(" + i + ")" + ext);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Works in UTF-8 bytes, not characters, since a multibyte character can count for up to four
     * bytes. Characters are removed from the middle until the bytes fit maxBytes - 3, then the
     * three-byte "..." goes in, so the result is at most maxBytes.
     */
    private static void truncateMiddle(StringBuilder name, int maxBytes) {
        byte[] bytes = name.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxBytes) {
            // With maxBytes 255 and a 300-character ASCII name, 48 middle characters go, leaving
            // 252, and the "..." brings it to 255.
            int targetLength = maxBytes - 3;
            while (bytes.length > targetLength) {
                name.deleteCharAt(name.length() / 2);
                bytes = name.toString().getBytes(StandardCharsets.UTF_8);
            }
            name.insert(name.length() / 2, "...");
        }
    }

    /**
     * A null name in the list throws, because getCategoryOfName dereferences it.
     */
    public static int getCategoryOfFileNames(List<String> fileNames) {
        if (fileNames == null || fileNames.size() == 0) {
            return -1;
        }
        Set<Integer> set = new HashSet<>();
        for (String fileName : fileNames) {
            set.add(getCategoryOfName(fileName));
        }
        if (set.isEmpty()) {
            return -1;
        }
        return resolveCategory(set);
    }

    /**
     * Needs a positive task.count and clip data; items that are null are skipped, and if no item
     * is left the result is -1.
     */
    public static int getCategoryOfTask(MiShareTask task) {
        if (task == null || task.count <= 0 || task.clipData == null) {
            return -1;
        }
        int count = task.clipData.getItemCount();
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ClipData.Item item = task.clipData.getItemAt(i);
            if (item != null) {
                set.add(getCategoryOfUri(item.getUri()));
            }
        }
        if (set.isEmpty()) {
            return -1;
        }
        return resolveCategory(set);
    }

    /**
     * A single category 1 or 2 gives 0; each of 3 to 13 maps to a config key that FileCategoryIds
     * turns into an id; 14, 15 or anything else gives -1. A set of several categories gives 0 only
     * when all of them are image or video, e.g. {1, 2} gives 0 and {1, 3} gives -1.
     */
    private static int resolveCategory(Set<Integer> categories) {
        String config = null;
        if (categories.size() == 1) {
            switch (categories.iterator().next()) {
                case 1:
                case 2:
                    return 0;
                case 3:
                    config = "audio";
                    break;
                case 4:
                    config = "doc";
                    break;
                case 5:
                    config = "xls";
                    break;
                case 6:
                    config = "ppt";
                    break;
                case 7:
                    config = "pdf";
                    break;
                case 8:
                    config = "wps";
                    break;
                case 9:
                    config = "zip";
                    break;
                case 10:
                    config = "apk";
                    break;
                case 11:
                    config = "txt";
                    break;
                case 12:
                    config = "exe";
                    break;
                case 13:
                    config = "psd";
                    break;
                default:
                    return -1;
            }
            return FileCategoryIds.getCategoryId(config);
        }
        // Stops at the first category other than image or video.
        boolean hasOther = false;
        Iterator<Integer> it = categories.iterator();
        while (true) {
            if (it.hasNext()) {
                Integer cat = it.next();
                if (cat != 1 && cat != 2) {
                    hasOther = true;
                    break;
                }
            } else {
                hasOther = false;
                break;
            }
        }
        if (hasOther) {
            return -1;
        }
        return 0;
    }

    /**
     * Divides and truncates toward zero, so 2047 bytes give 1; the cast to int caps very large
     * sizes at Integer.MAX_VALUE.
     */
    public static int bytesToKb(long bytes) {
        return (int) (((double) bytes) / 1024.0d);
    }

    /**
     * A null URI, or an extension in no known set, gives 14. The extension sets do not overlap, so
     * the order of checks does not change the result.
     */
    public static int getCategoryOfUri(Uri uri) {
        if (uri == null) {
            return 14;
        }
        if (isPhotoUri(uri)) {
            return 1;
        }
        if (isVideoUri(uri)) {
            return 2;
        }
        if (isAudioUri(uri)) {
            return 3;
        }
        if (isDocUri(uri)) {
            return 4;
        }
        if (isSpreadsheetUri(uri)) {
            return 5;
        }
        if (isPdfUri(uri)) {
            return 7;
        }
        if (isPresentationUri(uri)) {
            return 6;
        }
        if (isWpsUri(uri)) {
            return 8;
        }
        if (isArchiveUri(uri)) {
            return 9;
        }
        if (isInstallUri(uri)) {
            return 10;
        }
        if (isTextUri(uri)) {
            return 11;
        }
        if (isExeUri(uri)) {
            return 12;
        }
        return isPsUri(uri) ? 13 : 14;
    }

    /**
     * Takes the text after the last dot and lowercases it, so "x.tar.GZ" gives "gz" and category
     * 9. A name with no dot gives 14, a trailing dot gives an empty extension and also 14, and a
     * null name throws.
     */
    public static int getCategoryOfName(String fileName) {
        String ext = null;
        int dotIndex = fileName.lastIndexOf(46);
        if (dotIndex >= 0) {
            ext = fileName.substring(dotIndex + 1).toLowerCase();
        }
        if (ext == null) {
            return 14;
        }
        if (isPhotoExt(ext)) {
            return 1;
        }
        if (isVideoExt(ext)) {
            return 2;
        }
        if (isAudioExt(ext)) {
            return 3;
        }
        if (isDocExt(ext)) {
            return 4;
        }
        if (isSpreadsheetExt(ext)) {
            return 5;
        }
        if (isPdfExt(ext)) {
            return 7;
        }
        if (isPresentationExt(ext)) {
            return 6;
        }
        if (isWpsExt(ext)) {
            return 8;
        }
        if (isArchiveExt(ext)) {
            return 9;
        }
        if (isInstallExt(ext)) {
            return 10;
        }
        if (isTextExt(ext)) {
            return 11;
        }
        if (isExeExt(ext)) {
            return 12;
        }
        return isPsExt(ext) ? 13 : 14;
    }

    /**
     * Empty, ".", and ".." become "(invalid)". Otherwise each disallowed character becomes '_' and
     * the result is cut to 255 UTF-8 bytes, e.g. "a:b?.txt" becomes "a_b_.txt".
     */
    public static String sanitizeFileName(String fileName) {
        if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
            return "(invalid)";
        }
        StringBuilder sb = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (!isValidFileNameChar(c)) {
                c = '_';
            }
            sb.append(c);
        }
        truncateMiddle(sb, 255);
        return sb.toString();
    }

    /**
     * Rejects control characters 0 to 31, DEL (127) and the characters " * / : < \ | > ?.
     */
    private static boolean isValidFileNameChar(char c) {
        if (c >= 0 && c <= 31 || c == '\"' || c == '*' || c == '/' || c == ':' || c == '<' || c == '\\' || c == '|' || c == 127 || c == '>' || c == '?') {
            return false;
        }
        return true;
    }

    public static String getFileNameFromUri(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return "";
        }
        String url = "";
        try {
            url = URLDecoder.decode(uri.toString(), "utf-8");
            int hashIndex = url.lastIndexOf('#');
            // A '#' or '?' at index 0 is left alone; only later ones cut the string.
            if (hashIndex > 0) {
                url = url.substring(0, hashIndex);
            }
            int queryIndex = url.lastIndexOf('?');
            if (queryIndex > 0) {
                url = url.substring(0, queryIndex);
            }
            int slashIndex = url.lastIndexOf('/');
            if (slashIndex >= 0) {
                url = url.substring(slashIndex + 1);
            }
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getFileExtension(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return "";
        }
        String url = uri.toString();
        int hashIndex = url.lastIndexOf('#');
        if (hashIndex > 0) {
            url = url.substring(0, hashIndex);
        }
        int queryIndex = url.lastIndexOf('?');
        if (queryIndex > 0) {
            url = url.substring(0, queryIndex);
        }
        int slashIndex = url.lastIndexOf('/');
        if (slashIndex >= 0) {
            url = url.substring(slashIndex + 1);
        }
        if (!url.isEmpty() && Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%]+", url)) {
            int dotIndex = url.lastIndexOf(46);
            if (dotIndex >= 0) {
                return url.substring(dotIndex + 1).toLowerCase();
            }
            return "";
        }
        return "";
    }

    /**
     * Returns the extension, not a name: that of the first item whose URI yields a non-empty one.
     * For example, items "a" and "b.PDF" give "pdf".
     */
    public static String getFirstFileName(MiShareTask task) {
        if (task == null || task.clipData == null || task.clipData.getItemCount() == 0) {
            return "";
        }
        for (int i = 0; i < task.clipData.getItemCount(); i++) {
            ClipData.Item item = task.clipData.getItemAt(i);
            if (!(item == null || item.getUri() == null)) {
                String name = getFileExtension(item.getUri());
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        return "";
    }

    /**
     * Matches by prefix, so the live-image MIME type also counts as an image here.
     */
    public static boolean isImageMime(String mimeType) {
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("image");
    }

    /**
     * Case-insensitive; null gives false.
     */
    public static boolean isLiveImageMime(String mimeType) {
        return "image/xiaomi-live-v1".equalsIgnoreCase(mimeType);
    }

    public static boolean isVideoMime(String mimeType) {
        return !TextUtils.isEmpty(mimeType) && mimeType.startsWith("video");
    }

    /**
     * The live-image check must come before the image check, because that MIME type also starts
     * with "image". A result of -1 tells the caller to fall back to the file name.
     */
    private static int getCategoryOfMime(String mimeType) {
        if (isLiveImageMime(mimeType)) {
            return 15;
        }
        if (isImageMime(mimeType)) {
            return 1;
        }
        return isVideoMime(mimeType) ? 2 : -1;
    }

    /**
     * MIME types are used only when the types list is the same length as the names list, pairing
     * them by index; otherwise every category comes from the name. A MIME hit wins, e.g. "a.bin"
     * with "video/mp4" gives 2.
     */
    public static Set<Integer> getCategoriesOf(List<String> names, List<String> types) {
        Set<Integer> set = new HashSet<>();
        if (names == null) {
            return set;
        }
        int len = names.size();
        int typesCount = types == null ? 0 : types.size();
        boolean check = types != null && typesCount == len;
        for (int i = 0; i < len; i++) {
            int cat = -1;
            if (check) {
                cat = getCategoryOfMime(types.get(i));
            }
            if (cat == -1) {
                cat = getCategoryOfName(names.get(i));
            }
            set.add(cat);
        }
        return set;
    }

    /**
     * Empty when the task is null, its count is not positive or it has no clip data; items or URIs
     * that are null are skipped.
     */
    public static List<String> getUriStrings(MiShareTask task) {
        List<String> uriStrings = new ArrayList<>();
        if (task != null && task.count > 0 && task.clipData != null) {
            int count = task.clipData.getItemCount();
            for (int i = 0; i < count; i++) {
                ClipData.Item item = task.clipData.getItemAt(i);
                if (!(item == null || item.getUri() == null)) {
                    uriStrings.add(item.getUri().toString());
                }
            }
        }
        return uriStrings;
    }

    public static String buildSummary(Context context, List<String> names, List<String> types, int sendingCount, String appType) {
        if (names == null || names.isEmpty()) {
            return "";
        }
        Set<Integer> categories = getCategoriesOf(names, types);
        if (categories.isEmpty()) {
            return "";
        }
        // A mix of live and still images is shown as plain images, so the set collapses to {1}.
        if (categories.size() == 2 && categories.contains(15) && categories.contains(1)) {
            categories.remove(15);
        }
        // The total is the number of names, and only the first name can appear in the text.
        return formatSummary(context, categories, names.size(), names.get(0), appType, sendingCount);
    }

    /**
     * With one category, a single non-media file uses the row-1 string with its name, and anything
     * else uses the row-0 plural with an empty name. With several categories, it uses the
     * mixed-media plural if all are image or video and the mixed-files plural otherwise, e.g. {15,
     * 2} counts as mixed files. In the mixed case sendingCount 1 picks pic, 2 picks title and any
     * other value picks content.
     */
    private static String formatSummary(Context context, Set<Integer> categories, int total, String name, String appType, int sendingCount) {
        String summary;
        String empty = "";
        if (categories.size() == 1) {
            int category = categories.iterator().next();
            int index = toCategoryIndex(category);
            if (total == 1 && category != 1 && category != 2 && category != 15) {
                // For one "a.pdf" with sendingCount 2: category 7 maps to index 5, style 2, giving
                // getString(stringResIds[5][1][2], appType, 1, "PDF", "a.pdf").
                summary = context.getResources().getString(stringResIds[index][1][sendingCount], buildFormatArgs(category, total, name, appType));
            } else {
                summary = context.getResources().getQuantityString(stringResIds[index][0][sendingCount], total, buildFormatArgs(category, total, empty, appType));
            }
        } else {
            boolean other = false;
            Iterator<Integer> it = categories.iterator();
            while (true) {
                if (it.hasNext()) {
                    int value = it.next().intValue();
                    if (value != 1 && value != 2) {
                        other = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (other) {
                // Mixed strings get just appType and the total as format arguments.
                summary = context.getResources().getQuantityString(sendingCount == 1 ? R.plurals.mixed_files_pic : sendingCount == 2 ? R.plurals.mixed_files_title : R.plurals.mixed_files_content, total, appType, Integer.valueOf(total));
            } else {
                summary = context.getResources().getQuantityString(sendingCount == 1 ? R.plurals.mixed_media_pic : sendingCount == 2 ? R.plurals.mixed_media_title : R.plurals.mixed_media_content, total, appType, Integer.valueOf(total));
            }
        }
        return summary;
    }

    /**
     * 1 maps to 0, 2 to 1, 9 to 2, 3 to 3, 10 to 4 and 15 to 6; every other value, including 4 to
     * 8 and 11 to 14, maps to 5.
     */
    public static int toCategoryIndex(int category) {
        if (category != 1) {
            if (category != 2) {
                if (category == 3) {
                    return 3;
                }
                if (category != 9) {
                    if (category == 10) {
                        return 4;
                    }
                    return category != 15 ? 5 : 6;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Every array starts with appType and then the count. For example, style 2 gives
     * {appType, 3, "PDF", "a.pdf"}.
     * Any style other than 0, 1 or 2 yields null.
     */
    private static Object[] buildFormatArgs(int category, int count, String fileName, String appType) {
        // Categories 4 to 8 and 11 to 14 share index 5 and style 2, so typeLabel gives "DOC" and
        // so on for 4 to 8 and an empty label for the rest.
        int catIndex = toCategoryIndex(category);
        int style = argStyles[catIndex];
        return style != 0 ? style != 1 ? style != 2 ? null : new Object[]{appType, Integer.valueOf(count), typeLabel(category), fileName} : new Object[]{appType, Integer.valueOf(count), fileName} : new Object[]{appType, Integer.valueOf(count)};
    }

    /**
     * Only categories 4 to 8 have a label; every other value gives an empty string.
     */
    public static String typeLabel(int category) {
        switch (category) {
            case 4:
                return "DOC";
            case 5:
                return "XLS";
            case 6:
                return "PPT";
            case 7:
                return "PDF";
            case 8:
                return "WPS";
            default:
                return "";
        }
    }

    /**
     * The task must not be null. With no clip data or no items the answer is true; a null item or
     * a URI without an image extension gives false.
     */
    public static boolean isAllImages(MiShareTask task) {
        ClipData clip = task.clipData;
        int count = clip == null ? 0 : clip.getItemCount();
        for (int i = 0; i < count; i++) {
            ClipData.Item clipDataItem = clip.getItemAt(i);
            if (clipDataItem == null || !isImageUri(clipDataItem.getUri())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllImagesOrTask(MiShareTask task, List<String> mimeTypes) {
        // A non-empty MIME list decides alone, with no fallback to URIs, and live images count as
        // images.
        if (mimeTypes != null && !mimeTypes.isEmpty()) {
            for (String mimeType : mimeTypes) {
                if (!isImageMime(mimeType)) {
                    return false;
                }
            }
            return true;
        }
        return isAllImages(task);
    }

    /**
     * A null or empty list gives false, unlike isAllImages, which gives true for an empty clip.
     */
    public static boolean isAllLiveImages(List<String> mimeTypes) {
        boolean found = mimeTypes != null && !mimeTypes.isEmpty();
        if (found) {
            for (String mimeType : mimeTypes) {
                if (!isLiveImageMime(mimeType)) {
                    return false;
                }
            }
        }
        return found;
    }

    /**
     * Categories come only from URI extensions, so 15 never appears here and live images are not
     * merged as in buildSummary. Items that are null are skipped.
     */
    public static String buildTaskSummary(Context context, MiShareTask task, int sendingCount, String appType) {
        if (task == null || task.count <= 0 || task.clipData == null) {
            return "";
        }
        // The total shown is the clip's item count, not task.count.
        int count = task.clipData.getItemCount();
        Set<Integer> categories = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ClipData.Item item = task.clipData.getItemAt(i);
            if (item != null) {
                categories.add(getCategoryOfUri(item.getUri()));
            }
        }
        if (categories.isEmpty()) {
            return "";
        }
        // The decoded file name of item 0 is what a single-file string displays.
        return formatSummary(context, categories, count, getFileNameFromUri(task.clipData.getItemAt(0).getUri()), appType, sendingCount);
    }
}
