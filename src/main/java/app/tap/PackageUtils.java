/*
 * Packs an installed package's name, versionName and versionCode into a JSON string. A missing
 * package or a JSON error is logged and returns null, and a successful result is logged at debug
 * level.
 */
package app.tap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PackageUtils {
    private static String TAG = "PackageUtils";

    public static String getAppData(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            String verName = packageInfo.versionName;
            // This reads the int versionCode field of PackageInfo, so only a 32-bit value is
            // stored.
            int verCode = packageInfo.versionCode;
            JSONObject jsonOut = new JSONObject();
            jsonOut.put("package", packageName);
            jsonOut.put("verName", verName);
            jsonOut.put("verCode", verCode);
            Log.d(TAG, "getAppData:" + jsonOut);
            return jsonOut.toString();
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Log.e(TAG, "getAppData", e);
            return null;
        }
    }
}
