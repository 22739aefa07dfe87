// Stand-in for lottie's animatable color value (property.ColorProperty in this tree; library not served here): its keyframes.
package property;

import java.util.List;

public class ColorProperty extends BaseProperty {
    public ColorProperty(List<?> keyframes) {
        super(keyframes);
    }
}
