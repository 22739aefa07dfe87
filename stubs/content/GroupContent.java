// Stand-in for lottie's GroupContent (content.GroupContent in this tree; library not served here): the content made from a ShapeGroup model.
package content;

import com.airbnb.lottie.LottieDrawable;

import layer.Layer;

public class GroupContent extends ModelContent {
    /**
     * The model is the tree's shape.model.ShapeGroup; it is kept untyped so this library does not
     * depend on the app's classes.
     */
    public GroupContent(LottieDrawable owner, Layer layer, Object groupModel) {
        super(owner, layer, groupModel);
    }
}
