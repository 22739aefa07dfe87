package ui.resources;

import androidx.lifecycle.l_2;

public interface SavedStateOwner extends l_2 {
    androidx.savedstate.a_2 getSavedStateRegistry();
}
