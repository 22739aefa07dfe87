// Stand-in for lottie's animatable vector (position or size) value (property.VectorProperty in this tree; library not served here): its keyframes.
package property;

import java.util.List;

public class VectorProperty extends BaseProperty {
    public VectorProperty(List<?> keyframes) {
        super(keyframes);
    }
}
