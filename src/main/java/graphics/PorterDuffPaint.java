/*
 * Paint subclass whose constructors can install a PorterDuff blend mode, and which ignores
 * setTextLocales calls.
 */
package graphics;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

public class PorterDuffPaint extends Paint {

    public PorterDuffPaint(int flags) {
        super(flags);
    }

    public PorterDuffPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        // Constructors taking a mode wrap it in a new PorterDuffXfermode; the others leave the
        // xfermode unset, as Paint does by default.
        setXfermode(new PorterDuffXfermode(mode));
    }

    public PorterDuffPaint(PorterDuff.Mode mode) {
        super();
        setXfermode(new PorterDuffXfermode(mode));
    }

    public PorterDuffPaint() {
        super();
    }

    // Text locales are intentionally ignored
    @Override
    public void setTextLocales(LocaleList localeList) {

    }
}
