/*
 * A lifecycle owner that also exposes a SavedStateRegistry for saving and restoring state.
 */
package ui.resources;

import androidx.lifecycle.LifecycleOwner;

public interface SavedStateOwner extends LifecycleOwner {
    androidx.savedstate.SavedStateRegistry getSavedStateRegistry();
}
