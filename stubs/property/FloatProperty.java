// Stand-in for lottie's animatable float value (property.FloatProperty in this tree; library not served here): its keyframes.
package property;

import java.util.List;

public class FloatProperty extends BaseProperty {
    public FloatProperty(List<?> keyframes) {
        super(keyframes);
    }
}
