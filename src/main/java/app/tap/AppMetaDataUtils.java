/*
 * Reads manifest meta-data for an installed package and uses it to answer one gallery capability
 * question. getAppMetaData queries PackageManager with flag 128 (GET_META_DATA) and returns null
 * when the package is missing or has no meta-data. In those cases, or when the key is absent,
 * isGallerySupportCustomOrder returns false.
 */
package app.tap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public abstract class AppMetaDataUtils {
    public static Bundle getAppMetaData(Context context, String packageName) {
        ApplicationInfo info;
        PackageManager pm = context.getPackageManager();
        try {
            info = pm.getApplicationInfo(packageName, 128);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        if (info != null) {
            return info.metaData;
        }
        return null;
    }

    public static boolean isGallerySupportCustomOrder(Context context) {
        Bundle appMetaData = getAppMetaData(context, "com.miui.gallery");
        return appMetaData != null && appMetaData.getBoolean("is_gallery_support_custom_order");
    }
}
