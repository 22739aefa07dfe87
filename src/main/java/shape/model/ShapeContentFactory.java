package shape.model;

import content.Content;
import layer.Layer;

/**
 * A shape model that can make the drawable content drawing it inside a layer.
 */
public interface ShapeContentFactory {
    Content createContent(com.airbnb.lottie.LottieDrawable owner, Layer layer);
}
