/*
 * Empty abstract PopupWindow subclass that adds no members of its own.
 */
package ui.popup;

import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow {
}
