// Stand-in base for lottie's shape contents (content.* in this tree; library not served here): the owner drawable, the layer and the shape model a content was made from.
package content;

import com.airbnb.lottie.a_2;

import layer.Layer;

abstract class ModelContent implements Content {
    private final a_2 owner;
    private final Layer layer;
    private final Object model;

    ModelContent(a_2 owner, Layer layer, Object model) {
        this.owner = owner;
        this.layer = layer;
        this.model = model;
    }

    public a_2 getOwner() {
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
