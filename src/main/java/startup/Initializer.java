package startup;

import android.content.Context;

import java.util.List;

/**
 * A component that AppInitializer creates at start-up, after the components it depends on.
 */
public interface Initializer<T> {
    /**
     * Creates and returns the component.
     */
    T create(Context context);

    /**
     * The Initializer classes to run first; empty when there are none.
     */
    List<Class<? extends Initializer<?>>> dependencies();
}
