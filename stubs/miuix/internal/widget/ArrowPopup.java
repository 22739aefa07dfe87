// Stand-in for miuix.internal.widget.ArrowPopup (vendor UI library, not served here): a popup window with an arrow; the code uses its arrow placements.
package miuix.internal.widget;

import android.widget.PopupWindow;

public class ArrowPopup extends PopupWindow {

    /** Where the arrow sits on the popup, and which end of that side it is near. */
    public enum ArrowMode {
        ARROW_TOP_MODE,
        ARROW_BOTTOM_MODE,
        ARROW_LEFT_MODE,
        ARROW_RIGHT_MODE,
        ARROW_TOP_LEFT_MODE,
        ARROW_TOP_RIGHT_MODE,
        ARROW_BOTTOM_LEFT_MODE,
        ARROW_BOTTOM_RIGHT_MODE,
        ARROW_LEFT_TOP_MODE,
        ARROW_LEFT_BOTTOM_MODE,
        ARROW_RIGHT_TOP_MODE,
        ARROW_RIGHT_BOTTOM_MODE
    }
}
