/*
 * Abstract AppCompat text view that also serves as a phase-reporting text animator.
 */
package miuix.colorful.texteffect;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class TextEffectView extends AppCompatTextView implements TextEffectAnimator {
    public static boolean enabled;

    protected TextEffectView() {
        super(null);
    }
}
