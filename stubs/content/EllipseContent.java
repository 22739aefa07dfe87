// Stand-in for lottie's EllipseContent (content.EllipseContent in this tree; library not served here): the content made from a EllipseShape model.
package content;

import com.airbnb.lottie.LottieDrawable;

import layer.Layer;

public class EllipseContent extends ModelContent {
    /**
     * The model is the tree's shape.model.EllipseShape; it is kept untyped so this library does not
     * depend on the app's classes.
     */
    public EllipseContent(LottieDrawable owner, Layer layer, Object ellipseModel) {
        super(owner, layer, ellipseModel);
    }
}
