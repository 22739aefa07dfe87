/*
 * Decides which notification UI style to use and cancels notifications. The style, a value from 1
 * to 3, depends on the OS version, on whether the master switch and two notification channels are
 * enabled, on a focus permission read from a status-bar content provider, and on a system setting
 * cached once per process in focusProtocolCache. The permission query runs on a throwaway thread
 * and the caller waits up to one second for it, so the style methods can block that long. Delayed
 * cancellation is posted to the shared main-thread handler.
 */
package app.util2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.miui.mishare.MiShareApplication;

import app.mishare.util.MainHandler;
import app.mishare.util.MiuiOsVersion;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import miuix.core.util.SystemProperties;

public abstract class FocusNotificationHelper {
    public static final Handler handler = MainHandler.getMainHandler();
    
    public static final NotificationManager notificationManager = (NotificationManager) MiShareApplication.getInstance().getSystemService("notification");

    private static int focusProtocolCache = -1;

    /**
     * True only when the master switch is on and neither channel is set to importance 0
     * (IMPORTANCE_NONE); a channel that does not exist yet counts as allowed.
     */
    public static boolean areNotificationsAllowed(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        if (notificationManager.areNotificationsEnabled()) {
            boolean isHighChannelAllow = isChannelAllowed(notificationManager, "mishare_files_notification");
            boolean isLowChannelAllow = isChannelAllowed(notificationManager, "mishare_files_notification_low_priority");
            MiShareLogger.info("FocusNotificationUtil", "isHighChannelAllow: " + isHighChannelAllow + " isLowChannelAllow: " + isLowChannelAllow);
            return isHighChannelAllow && isLowChannelAllow;
        }
        MiShareLogger.error("FocusNotificationUtil", "master notification permission is disabled!");
        return false;
    }

    public static void dismissNotification(final int notificationId) {
        MiShareLogger.debug("FocusNotificationUtil", "dismissNotification notificationId: " + notificationId);
        notificationManager.cancel(notificationId);
    }

    public static void dismissNotificationDelayed(final int notificationId) {
        // 300000 ms is five minutes; the posted cancel is never removed, so it still runs if the
        // notification was dismissed or reposted under the same id in the meantime.
        handler.postDelayed(() -> cancelNotification(notificationId),  300000L); // milliseconds

    }

    private static void cancelNotification(final int notificationId) {
      notificationManager.cancel(notificationId);
    }

    /**
     * Any provider failure or a null reply yields FALSE, never null, which lets hasFocusPermission
     * unbox the result.
     */
    private static Boolean queryFocusPermission(Context context) {
        try {
            Uri uri = Uri.parse("content://miui.statusbar.notification.public");
            Bundle extras = new Bundle();
            extras.putString("package", context.getPackageName());
            Bundle call = context.getContentResolver().call(uri, "canShowFocus", (String) null, extras);
            return Boolean.valueOf(call != null && call.getBoolean("canShowFocus", false));
        } catch (final Exception e) {
            e.fillInStackTrace();
            return Boolean.FALSE;
        }
    }

    /**
     * Clamps the setting to 1..3: a stored 5 gives 3 and a stored 0 gives 1.
     */
    public static int getFocusProtocolLevel(Context context) {
        int focusLevel = getFocusProtocolSetting(context);
        if (focusLevel >= 3) {
            return 3;
        }
        if (focusLevel < 1) {
            return 1;
        }
        return focusLevel;
    }

    private static int getFocusProtocolSetting(Context context) {
        // -1 marks "not read yet"; the first read is kept for the life of the process, so later
        // changes to the setting are not seen, and a negative stored value is re-read on each
        // call.
        if (focusProtocolCache < 0) {
            focusProtocolCache = Settings.System.getInt(context.getContentResolver(), "notification_focus_protocol", 1);
            MiShareLogger.debug("FocusNotificationUtil", "has focus notification function: " + focusProtocolCache);
        }
        return focusProtocolCache;
    }

    /**
     * OS2 and later use the clamped protocol level when notifications and focus permission are
     * both allowed, otherwise 1; OS1 gets 2 when notifications are allowed and the device
     * notification style is off; anything else stays at 1.
     */
    public static int getNotificationUiStyle(Context context) {
        int value = 1;
        if (MiuiOsVersion.isOsVersionAtLeastTwo()) {
            if (areNotificationsAllowed(context) && hasFocusPermission(context)) {
                value = getFocusProtocolLevel(context);
            }
            MiShareLogger.info("FocusNotificationUtil", "over os2, is support new notification ui: " + value);
        } else if (!MiuiOsVersion.isOsVersionOne()) {
            MiShareLogger.info("FocusNotificationUtil", "lower os1, use old ui!");
        } else {
            if (areNotificationsAllowed(context) && !DeviceUtil.isNotificationStyleOn(context)) {
                value = 2;
            }
            MiShareLogger.info("FocusNotificationUtil", "os1, is support new notification ui: " + value);
        }
        return value;
    }

    public static int getFocusUiStyle(Context context) {
        // Uses the raw cached setting, not the clamped level, so only a setting of 3 or more
        // together with focus permission gives 3.
        if (!hasFocusPermission(context) || getFocusProtocolSetting(context) < 3) {
            return 2;
        }
        return 3;
    }

    public static boolean hasFocusPermission(Context context) {
        // The query runs on a fresh single-thread executor; shutdown right after execute lets that
        // thread end once the task finishes, and get waits at most 1000 ms, with timeout,
        // interruption or failure all reported as false.
        FutureTask<Boolean> futureTask = new FutureTask<>(() -> queryFocusPermission(context));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(futureTask);
        executor.shutdown();
        boolean needCheck = false;
        try {
            Boolean result = futureTask.get(1000, TimeUnit.MILLISECONDS);
            needCheck = result;
        } catch (final Exception e) {
            e.fillInStackTrace();
        }
        MiShareLogger.debug("FocusNotificationUtil", "has focus permission: " + needCheck);
        return needCheck;
    }

    private static boolean isChannelAllowed(NotificationManager notificationManager, String channelId) {
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        boolean allowed = (channel == null || channel.getImportance() != 0) ? true : false;
        if (!allowed) {
            MiShareLogger.warn("FocusNotificationUtil", "isChannelAllow|channelId: " + channelId + " not allow");
        }
        return allowed;
    }

    public static boolean isIslandFeatureEnabled() {
        return SystemProperties.getBoolean("persist.sys.feature.island", false);
    }

    /**
     * Style for a receive that may show on the island: 3 (island) when the island feature is on,
     * notifications are allowed and focus permission is granted; otherwise the regular style of
     * getNotificationUiStyle.
     */
    public static int getIslandNotificationUiStyle(Context context) {
        // When the island feature is on but either check fails, getNotificationUiStyle repeats
        // both checks, so the caller can wait through two one-second permission queries.
        if (isIslandFeatureEnabled() && areNotificationsAllowed(context) && hasFocusPermission(context)) {
            MiShareLogger.info("FocusNotificationUtil", "island notification ui");
            return 3;
        }
        return getNotificationUiStyle(context);
    }

    public static boolean isNewNotificationUi(Context context) {
        // True for style 2 or 3.
        return getNotificationUiStyle(context) > 1;
    }

    public static void addProgressExtra(Notification.Builder builder) {
        Bundle extras = new Bundle();
        extras.putBoolean("isProgressing", true);
        // addExtras merges the flag into the builder's existing extras rather than replacing them.
        builder.addExtras(extras);
    }

    public static boolean useNormalStyle() {
      // True for OS version codes of 2 and above.
      boolean isAvailable = MiuiOsVersion.getOsVersionCode() >= 2;
      MiShareLogger.debug("FocusNotificationUtil", "use normal style: " + isAvailable);
      return isAvailable;
    }
}
