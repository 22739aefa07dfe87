// Stand-in for androidx.lifecycle.LifecycleOwner (library not served here): the app uses it as a type only.
package androidx.lifecycle;

/** Something with an Android lifecycle (an activity, a fragment). */
public interface LifecycleOwner {
}
