// Stand-in for androidx.lifecycle.l_2 (library not served here): the obfuscated name of LifecycleOwner; the app uses it as a type only.
package androidx.lifecycle;

/** Something with an Android lifecycle (an activity, a fragment). */
public interface l_2 {
}
