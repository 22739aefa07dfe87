/*
 * Abstract base that lets text effects be applied as TextAppearanceSpan subclasses.
 */
package miuix.colorful.texteffect;

import android.text.style.TextAppearanceSpan;

public abstract class TextEffectSpan extends TextAppearanceSpan {
    protected TextEffectSpan() {
        super(null);
    }
}
