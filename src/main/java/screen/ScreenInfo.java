package screen;

import android.graphics.Point;

/**
 * The window an activity shows in: type (ScreenType: device kind and window mode, 0 when
 * unknown) and size in dp.
 */
public class ScreenInfo {
    public int type;
    public Point size = new Point();
}
