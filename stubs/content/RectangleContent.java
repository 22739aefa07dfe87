// Stand-in for lottie's RectangleContent (content.RectangleContent in this tree; library not served here): the content made from a RectangleShape model.
package content;

import com.airbnb.lottie.LottieDrawable;

import layer.Layer;

public class RectangleContent extends ModelContent {
    /**
     * The model is the tree's shape.model.RectangleShape; it is kept untyped so this library does not
     * depend on the app's classes.
     */
    public RectangleContent(LottieDrawable owner, Layer layer, Object rectangleModel) {
        super(owner, layer, rectangleModel);
    }
}
