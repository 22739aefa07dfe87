// Stand-in for androidx.core.view.accessibility.AccessibilityNodeInfoCompat (library not served here): only the members the app calls.
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/** Wraps an AccessibilityNodeInfo. */
public class AccessibilityNodeInfoCompat {
    private final AccessibilityNodeInfo mInfo;

    protected AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
        mInfo = info;
    }

    /** The compat wrapper of info. */
    public static AccessibilityNodeInfoCompat wrap(AccessibilityNodeInfo info) {
        return new AccessibilityNodeInfoCompat(info);
    }

    public AccessibilityNodeInfo unwrap() {
        return mInfo;
    }

    public void setCheckable(boolean checkable) {
        mInfo.setCheckable(checkable);
    }

    public void setChecked(boolean checked) {
        mInfo.setChecked(checked);
    }

    public void setClassName(CharSequence className) {
        mInfo.setClassName(className);
    }

    public void setClickable(boolean clickable) {
        mInfo.setClickable(clickable);
    }

    public void setContentDescription(CharSequence contentDescription) {
        mInfo.setContentDescription(contentDescription);
    }

    public void addAction(AccessibilityActionCompat action) {
        mInfo.addAction(action.unwrap());
    }

    public boolean removeAction(AccessibilityActionCompat action) {
        return mInfo.removeAction(action.unwrap());
    }

    /** What a screen reader says for the state (a zero-width space silences it). */
    public void setStateDescription(CharSequence stateDescription) {
        // This calls the platform setter directly, which exists only from Android 11 (API 30),
        // while the library keeps the state description in the node's extras on older releases.
        mInfo.setStateDescription(stateDescription);
    }

    /** An action a node offers, wrapping AccessibilityNodeInfo.AccessibilityAction. */
    public static class AccessibilityActionCompat {
        public static final AccessibilityActionCompat ACTION_CLICK =
                new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);

        public static final AccessibilityActionCompat ACTION_SET_PROGRESS =
                new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);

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
