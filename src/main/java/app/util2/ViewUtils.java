package app.util2;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.miui.mishare.MiShareApplication;

import device.DeviceCapability;

public abstract class ViewUtils {
  /**
   * Width is the text measured with a fresh Paint at the view's text size, so only the size
   * setting is taken from the view.
   */
  public static void fitWidthToText(TextView textView, String str) {
    if (textView == null) {
      return;
    }
    Paint paint = new Paint();
    paint.setTextSize(textView.getTextSize());
    textView.setWidth((int) paint.measureText(str));
  }

  /**
   * A null context falls back to the application instance. On API 31+ a window context of type
   * 2038 is created. If no display or context is obtained, the input context is returned.
   */
  public static Context getDisplayContext(Context context) {
    if (context == null) {
      context = MiShareApplication.getInstance();
    }
    if (!DeviceCapability.shouldUseDisplayContext()) {
      return context;
    }
    Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
    Context context2 = null;
    if (display != null) {
      if (Build.VERSION.SDK_INT >= 31) {
        context2 = context.createWindowContext(display, 2038, null);
      } else {
        context2 = context.createDisplayContext(display);
      }
    }
    if (context2 == null) {
      MiShareLogger.warn("ViewUtils", "displayContext is null, defaultDisplay=" + display);
    } else {
      context = context2;
    }
    return context;
  }
}
