// Stand-in for lottie's animatable point value (property.PointProperty in this tree; library not served here): its keyframes.
package property;

import java.util.List;

public class PointProperty extends BaseProperty {
    public PointProperty(List<?> keyframes) {
        super(keyframes);
    }
}
