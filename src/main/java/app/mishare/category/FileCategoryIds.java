package app.mishare.category;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.miui.mishare.connectivity.R;

import app.mishare.util.ShareFileUtils;

/**
 * Icons for file kinds. A kind is the short name ShareFileUtils uses for a category ("audio",
 * "doc", "xls", "ppt", "pdf", "wps", "zip", "apk", "txt", "exe", "psd"); anything else gets the
 * generic file icon.
 */
public final class FileCategoryIds {

    private FileCategoryIds() {
    }

    /**
     * Drawable id of the icon for a file kind. Never 0, so callers can use the result as an
     * image resource directly.
     */
    public static int getCategoryId(String kind) {
        if (kind == null) {
            return R.drawable.file_icon_default;
        }
        switch (kind) {
            case "audio":
                return R.drawable.file_icon_audio;
            case "doc":
                return R.drawable.file_icon_doc;
            case "xls":
                return R.drawable.file_icon_xls;
            case "ppt":
                return R.drawable.file_icon_ppt;
            case "pdf":
                return R.drawable.file_icon_pdf;
            case "wps":
                return R.drawable.file_icon_wps;
            case "zip":
                return R.drawable.file_icon_zip;
            case "apk":
                return R.drawable.file_icon_apk;
            case "txt":
                return R.drawable.file_icon_txt;
            case "exe":
                return R.drawable.file_icon_exe;
            case "psd":
                return R.drawable.file_icon_psd;
            case "image":
                return R.drawable.file_icon_image;
            case "video":
                return R.drawable.file_icon_video;
            default:
                return R.drawable.file_icon_default;
        }
    }

    /**
     * Icon for a file name, chosen by its extension. A null or extensionless name gets the generic
     * file icon.
     */
    public static Drawable getIcon(Context context, String fileName) {
        int category = fileName == null ? 14 : ShareFileUtils.getCategoryOfName(fileName);
        return context.getDrawable(getCategoryId(kindOf(category)));
    }

    /**
     * Category numbers as ShareFileUtils.getCategoryOfName returns them.
     */
    private static String kindOf(int category) {
        switch (category) {
            case 1:
            case 15:
                return "image";
            case 2:
                return "video";
            case 3:
                return "audio";
            case 4:
                return "doc";
            case 5:
                return "xls";
            case 6:
                return "ppt";
            case 7:
                return "pdf";
            case 8:
                return "wps";
            case 9:
                return "zip";
            case 10:
                return "apk";
            case 11:
                return "txt";
            case 12:
                return "exe";
            case 13:
                return "psd";
            default:
                return null;
        }
    }
}
