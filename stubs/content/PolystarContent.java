// Stand-in for lottie's PolystarContent (content.PolystarContent in this tree; library not served here): the content made from a PolystarShape model.
package content;

import com.airbnb.lottie.LottieDrawable;

import layer.Layer;

public class PolystarContent extends ModelContent {
    /**
     * The model is the tree's shape.model.PolystarShape; it is kept untyped so this library does not
     * depend on the app's classes.
     */
    public PolystarContent(LottieDrawable owner, Layer layer, Object polystarModel) {
        super(owner, layer, polystarModel);
    }
}
