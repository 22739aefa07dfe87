/*
 * Single-method callback that receives the new bounds as a Rect.
 */
package view.callbacks;

import android.graphics.Rect;

public interface RectListener {
    public void onBoundsChanged(Rect newBounds);
}
