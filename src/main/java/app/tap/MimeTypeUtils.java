package app.tap;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.MimeTypeFilter;

import app.util2.FileUtils;
import app.util2.LivePhotoUtil;

import java.io.File;

public abstract class MimeTypeUtils {
    public static String getMimeType(Context context, Uri uri) {
        String type = null;
        // A null URI or one without a scheme returns null. Schemes that start with neither content
        // nor file also leave the type null.
        if (!(uri == null || TextUtils.isEmpty(uri.getScheme()))) {
            if (uri.getScheme().startsWith("content")) {
                type = context.getContentResolver().getType(uri);
            } else if (uri.getScheme().startsWith("file")) {
                // A file URI that points at a missing file returns null before any extension
                // lookup.
                if (!new File(uri.getPath()).exists()) {
                    return null;
                }
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(uri.toString()).toLowerCase());
            }
            if (isImageType(type) && !isHeicType(type) && LivePhotoUtil.isLivePhoto(context, uri)) {
                type = "image/xiaomi-live-v1";
            }
        }
        return type;
    }

    public static boolean isHeicType(String mimeType) {
        return "image/heic".equalsIgnoreCase(mimeType);
    }

    public static boolean isImageType(String mimeTypeName) {
        if ("*/*".equalsIgnoreCase(mimeTypeName)) {
            return false;
        }
        return MimeTypeFilter.matches(mimeTypeName, "image/*");
    }

    public static boolean isImageOrVideoType(String mimeTypeName) {
        return !"*/*".equalsIgnoreCase(mimeTypeName) && (MimeTypeFilter.matches(mimeTypeName, "image/*") || MimeTypeFilter.matches(mimeTypeName, "video/*"));
    }

    public static boolean isVideoType(String mimeTypeName) {
        if ("*/*".equalsIgnoreCase(mimeTypeName)) {
            return false;
        }
        return MimeTypeFilter.matches(mimeTypeName, "video/*");
    }

    public static String getPackageMimeFilter(String packageName) {
        if ("com.android.settings.wifi.list".equals(packageName) || "com.android.settings.wifi.dialog".equals(packageName)) {
            return "wifi/*";
        }
        if ("com.android.browser".equals(packageName) || "com.mi.globalbrowser".equals(packageName)) {
            return "browser/*";
        }
        return "com.android.contacts".equals(packageName) ? "contacts/*" : "";
    }
}
