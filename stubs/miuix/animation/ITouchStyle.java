// Stand-in for miuix.animation.ITouchStyle (vendor UI library, not served here): press feedback (scale and tint) of a view.
package miuix.animation;

import android.view.View;

import miuix.animation.base.AnimConfig;

public interface ITouchStyle {
    enum TouchType {
        DOWN,
        UP
    }

    /** Scale while pressed (DOWN) or released (UP); without types it sets the pressed scale. */
    ITouchStyle setScale(float scale, TouchType... types);

    /** Color laid over the view while pressed; 0 for none. */
    ITouchStyle setTint(int color);

    /** Starts the feedback on touches of {@code view}; {@code clickable} makes the view receive the whole gesture. */
    void handleTouchOf(View view, boolean clickable, AnimConfig... configs);
}
