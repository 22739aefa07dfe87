/*
 * Keeps at most one popup per activity, or per context with no activity, weakly referenced in a
 * static SparseArray keyed by hash code. Registering a different popup under the same key
 * dismisses the old one if it is a showing PopupWindow.
 */
package popup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

public abstract class PopupTracker {
    private static SparseArray popups = new SparseArray();

    /**
     * Unwraps ContextWrapper layers until an Activity appears; returns null on reaching a null
     * base or a non-wrapper context.
     */
    private static Activity findActivity(Context context) {
        Context _context = context;
        Activity activity = null;

        while(activity == null && _context != null) {
            if (_context instanceof Activity) {
                activity = (Activity) _context;
            } else if (_context instanceof ContextWrapper) {
                _context = ((ContextWrapper)_context).getBaseContext();
            } else {
                _context = null;
            }
        }

        return activity;
    }

    private static int contextKey(Context context) {
        Activity activity = findActivity(context);
        // Contexts wrapping the same Activity resolve to one key and so share one slot.
        return activity != null ? activity.hashCode() : context.hashCode();
    }

    private static void dismissPopup(Object popup) {
        // Only PopupWindow instances are dismissed; other registered objects are merely tracked.
        if (popup instanceof PopupWindow) {
            PopupWindow _popup = (PopupWindow)popup;
            if (_popup.isShowing()) {
                _popup.dismiss();
            }
        }

    }

    public static void unregister(Context context, Object popup) {
        int key = contextKey(context);
        // Removes the entry under the key only when it holds the given popup.
        WeakReference ref = (WeakReference) popups.get(key);
        if (ref != null && ref.get() == popup) {
            popups.remove(key);
        }
    }

    public static void register(Context context, Object popup) {
        int key = contextKey(context);
        if (popups.get(key) != null) {
            Object old = ((WeakReference) popups.get(key)).get();
            // Registering the same popup again does not dismiss it.
            if (old != null && old != popup) {
                dismissPopup(old);
            }
        }

        popups.put(key, new WeakReference(popup));
    }
}
