/*
 * Holds one process-wide integer state and a set of listeners notified each time setState stores a
 * value.
 */
package com.miui.mishare.connectivity;

import android.util.ArraySet;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class StateBroadcastRegistry {

    private static final Set<StateListener> listeners =
        Collections.synchronizedSet(new ArraySet<>());

    /**
     * Starts at 1 until the first setState.
     */
    private static final AtomicInteger currentState =
        new AtomicInteger(1);

    public static void register(StateListener listener, boolean fire) {
        listeners.add(listener);

        // With fire true the new listener hears the current state at once, on the caller's thread.
        if (fire) listener.onStateChanged(currentState.get());
    }

    public static void unregister(StateListener listener) {
        listeners.remove(listener);
    }

    public static void setState(int state) {
        currentState.set(state);

        // Notifies a copied array so listeners may register or unregister during a callback; each
        // runs on the caller's thread.
        for (StateListener l : listeners.toArray(new StateListener[0])) {
            if (l != null) l.onStateChanged(state);
        }
    }

    public interface StateListener {
        void onStateChanged(int state);
    }

}
