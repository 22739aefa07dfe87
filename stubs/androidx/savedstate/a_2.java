// Stand-in for androidx.savedstate.a_2 (library not served here): the obfuscated name of SavedStateRegistry; the app uses it as a return type only.
package androidx.savedstate;

/** Where an owner's components keep the state they save across recreation. */
public final class a_2 {
}
