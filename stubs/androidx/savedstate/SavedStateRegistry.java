// Stand-in for androidx.savedstate.SavedStateRegistry (library not served here): the app uses it as a return type only.
package androidx.savedstate;

/** Where an owner's components keep the state they save across recreation. */
public final class SavedStateRegistry {
}
