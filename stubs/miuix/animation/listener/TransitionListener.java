// Stand-in for miuix.animation.listener.TransitionListener (vendor UI library, not served here): callbacks of one animation, overridden as needed.
package miuix.animation.listener;

import java.util.Collection;

/**
 * Called on the animating thread (the main thread). {@code toTag} is the tag of the target state.
 * The base methods do nothing, so subclasses override only what they need.
 */
public class TransitionListener {

    public TransitionListener() {
    }

    /** Each frame, with the current value of every property of the animation. */
    public void onUpdate(Object toTag, Collection<UpdateInfo> updateList) {
    }

    /** Once, when every property has reached its target. */
    public void onComplete(Object toTag) {
    }

    /** Once, when the animation was stopped before its end. */
    public void onCancel(Object toTag) {
    }
}
