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
  public static void fitWidthToText(TextView textView, String text) {
    if (textView == null) {
      return;
    }
    Paint paint = new Paint();
    paint.setTextSize(textView.getTextSize());
    textView.setWidth((int) paint.measureText(text));
  }

  /**
   * A null context falls back to the application instance. On API 31+ a window context of type
   * TYPE_APPLICATION_OVERLAY is created. If no display or context is obtained, the input context
   * is returned.
   */
  public static Context getDisplayContext(Context context) {
    if (context == null) {
      context = MiShareApplication.getInstance();
    }
    if (!DeviceCapability.shouldUseDisplayContext()) {
      return context;
    }
    Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
    Context displayContext = null;
    if (display != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        displayContext = context.createWindowContext(display, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
      } else {
        displayContext = context.createDisplayContext(display);
      }
    }
    if (displayContext == null) {
      MiShareLogger.warn("ViewUtils", "displayContext is null, defaultDisplay=" + display);
    } else {
      context = displayContext;
    }
    return context;
  }
}
