// Stand-in for miuix.animation.IStateStyle (vendor UI library, not served here): set or animate a target's properties.
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IStateStyle extends FolmeStyle {
    /** Applies property/value pairs and AnimState objects at once, stopping their running animations. */
    IStateStyle setTo(Object... args);

    @Override
    IStateStyle to(Object... args);

    /** Applies {@code from}, then animates to {@code to}. */
    IStateStyle fromTo(Object from, Object to, AnimConfig... configs);

    /** Stops every running animation of the target (listeners get onCancel). */
    void cancel();
}
