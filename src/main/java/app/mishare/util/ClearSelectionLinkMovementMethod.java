/*
 * Supplies one shared LinkMovementMethod that drops any text selection when a touch gesture ends,
 * then hands the event to the standard link handling.
 */
package app.mishare.util;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 抬起手指时清除文本选区的 LinkMovementMethod 单例。
 */
public class ClearSelectionLinkMovementMethod extends LinkMovementMethod {
    private static ClearSelectionLinkMovementMethod instance = null;

    private ClearSelectionLinkMovementMethod() {}

    public static ClearSelectionLinkMovementMethod getInstance() {
        if (instance == null) instance = new ClearSelectionLinkMovementMethod();
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Action 1 is MotionEvent.ACTION_UP. The selection is removed before super runs, so the
        // link still gets this same up event.
        if (1 == event.getAction()) {
            Selection.removeSelection(buffer);
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
