/*
 * Opens the system bug-report feedback screen for this app with log upload requested, logging
 * instead of throwing when it cannot be started.
 */
package app.util2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.miui.mishare.connectivity.R;

public abstract class FeedbackLauncher {
  public static void startFeedback(final Context context) {
    final Intent intent = new Intent("miui.intent.action.BUGREPORT");
    intent.setComponent(new ComponentName("com.miui.bugreport", "com.miui.bugreport.ui.FeedbackActivity"));
    intent.putExtra("packageName", context.getPackageName());
    intent.putExtra("appTitle", context.getResources().getString(R.string.error_has_occurred));
    intent.putExtra("extra_category", 1);
    intent.putExtra("isUploadLog", true);
    // Needed so startActivity works when the given context is not an Activity, such as the
    // application context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      // Any failure, such as the bug-report app being absent, is caught and logged, so callers
      // never see an exception.
      context.startActivity(intent);
    } catch (final Exception e) {
      MiShareLogger.errorWithThrowable("BugReportUtil", "start FeedbackActivity fail.",
          e);
    }
  }
}
