// Stand-in for w.s_2 (library not served here): the obfuscated name of androidx AccessibilityNodeInfoCompat, with the members the app calls under it.
package w;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/** AccessibilityNodeInfoCompat under its minified name: b addAction, q0 setStateDescription. */
public class s_2 extends AccessibilityNodeInfoCompat {
    public s_2(AccessibilityNodeInfo info) {
        super(info);
    }

    /** addAction. */
    public void b(a_2 action) {
        unwrap().addAction(action.unwrap());
    }

    /** setStateDescription: what a screen reader says for the state (a zero-width space silences it). */
    public void q0(CharSequence stateDescription) {
        unwrap().setStateDescription(stateDescription);
    }

    /** AccessibilityActionCompat under its minified name. */
    public static class a_2 extends AccessibilityActionCompat {
        /** ACTION_SET_PROGRESS. */
        public static final a_2 L = new a_2(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);

        public a_2(int actionId, CharSequence label) {
            super(actionId, label);
        }

        private a_2(AccessibilityNodeInfo.AccessibilityAction action) {
            super(action);
        }
    }
}
