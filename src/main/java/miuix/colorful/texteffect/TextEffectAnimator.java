/*
 * Contract for a runnable text animation step that also reports its current phase.
 */
package miuix.colorful.texteffect;

public interface TextEffectAnimator extends Runnable {
    int getPhase();
}
