// Stand-in for lottie's animatable opacity (0-100) value (property.OpacityProperty in this tree; library not served here): its keyframes.
package property;

import java.util.List;

public class OpacityProperty extends BaseProperty {
    public OpacityProperty(List<?> keyframes) {
        super(keyframes);
    }
}
