// Stand-in base for lottie's shape contents (content.* in this tree; library not served here): the owner drawable, the layer and the shape model a content was made from.
package content;

import com.airbnb.lottie.LottieDrawable;

import layer.Layer;

abstract class ModelContent implements Content {
    private final LottieDrawable owner;
    private final Layer layer;
    private final Object model;

    ModelContent(LottieDrawable owner, Layer layer, Object model) {
        this.owner = owner;
        this.layer = layer;
        this.model = model;
    }

    public LottieDrawable getOwner() {
        return owner;
    }

    @Override
    public Layer getLayer() {
        return layer;
    }

    public Object getModel() {
        return model;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{layer=" + layer + ", model=" + model + '}';
    }
}
