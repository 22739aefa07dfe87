// Stand-in for androidx.core.view.accessibility.AccessibilityNodeInfoCompat (library not served here): only the members the app calls, under their obfuscated names.
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Wraps an AccessibilityNodeInfo. Obfuscated names: b0 setCheckable, c0 setChecked, d0 setClassName,
 * e0 setClickable, h0 setContentDescription, W removeAction.
 */
public class AccessibilityNodeInfoCompat {
    private final AccessibilityNodeInfo mInfo;

    protected AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
        mInfo = info;
    }

    public AccessibilityNodeInfo unwrap() {
        return mInfo;
    }

    /** setCheckable. */
    public void b0(boolean checkable) {
        mInfo.setCheckable(checkable);
    }

    /** setChecked. */
    public void c0(boolean checked) {
        mInfo.setChecked(checked);
    }

    /** setClassName. */
    public void d0(CharSequence className) {
        mInfo.setClassName(className);
    }

    /** setClickable. */
    public void e0(boolean clickable) {
        mInfo.setClickable(clickable);
    }

    /** setContentDescription. */
    public void h0(CharSequence contentDescription) {
        mInfo.setContentDescription(contentDescription);
    }

    /** removeAction. */
    public boolean W(AccessibilityActionCompat action) {
        return mInfo.removeAction(action.unwrap());
    }

    /** An action a node offers, wrapping AccessibilityNodeInfo.AccessibilityAction. */
    public static class AccessibilityActionCompat {
        /** ACTION_CLICK. */
        public static final AccessibilityActionCompat i =
                new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);

        private final AccessibilityNodeInfo.AccessibilityAction mAction;

        public AccessibilityActionCompat(int actionId, CharSequence label) {
            this(new AccessibilityNodeInfo.AccessibilityAction(actionId, label));
        }

        protected AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction action) {
            mAction = action;
        }

        public AccessibilityNodeInfo.AccessibilityAction unwrap() {
            return mAction;
        }
    }
}
