// Stand-in for lottie's StrokeContent (content.StrokeContent in this tree; library not served here): the content made from a StrokeShape model.
package content;

import com.airbnb.lottie.LottieDrawable;

import layer.Layer;

public class StrokeContent extends ModelContent {
    /**
     * The model is the tree's shape.model.StrokeShape; it is kept untyped so this library does not
     * depend on the app's classes.
     */
    public StrokeContent(LottieDrawable owner, Layer layer, Object strokeModel) {
        super(owner, layer, strokeModel);
    }
}
