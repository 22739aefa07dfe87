// Stand-in base for lottie's animatable values (property.* in this tree; library not served here): the keyframes of one animated value.
package property;

import java.util.Collections;
import java.util.List;

public abstract class BaseProperty {
    private final List<?> keyframes;

    protected BaseProperty(List<?> keyframes) {
        this.keyframes = keyframes == null ? Collections.emptyList() : keyframes;
    }

    public List<?> getKeyframes() {
        return keyframes;
    }

    /**
     * A value with at most one keyframe never changes.
     */
    public boolean isStatic() {
        return keyframes.size() <= 1;
    }
}
