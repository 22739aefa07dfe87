// Stand-in for android.provider.SystemSettings (vendor framework addition, not in android-all): the device name, read from Android's Settings.
package android.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public class SystemSettings {

    public static class System {
        private static final String DEVICE_NAME = "device_name";

        /**
         * The user-set device name: the global setting, then the system setting, and the model
         * name when neither is set.
         */
        public static String getDeviceName(Context context) {
            ContentResolver resolver = context.getContentResolver();
            String name = Settings.Global.getString(resolver, DEVICE_NAME);
            if (TextUtils.isEmpty(name)) {
                name = Settings.System.getString(resolver, DEVICE_NAME);
            }
            if (TextUtils.isEmpty(name)) {
                name = Build.MODEL;
            }
            return name;
        }
    }
}
