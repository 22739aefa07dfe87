/*
 * Immutable model of a rectangle in a shape layer: a name, animated position, size and corner
 * radius, and a hidden flag. createContent wraps it in a RectangleContent that reads these values
 * through the getters.
 */
package shape.model;

import content.Content;
import content.RectangleContent;
import layer.Layer;
import property.FloatProperty;
import property.VectorProperty;

public class RectangleShape implements ShapeContentFactory {

    private final String name;

    private final VectorProperty position;

    /**
     * Size is a VectorProperty here, while EllipseShape keeps its size as a PointProperty.
     */
    private final VectorProperty size;

    private final FloatProperty cornerRadius;

    private final boolean hidden;

    public RectangleShape(String name, VectorProperty position, VectorProperty size, FloatProperty cornerRadius, boolean hidden) {
        this.name = name;
        this.position = position;
        this.size = size;
        this.cornerRadius = cornerRadius;
        this.hidden = hidden;
    }

    @Override
    public Content createContent(com.airbnb.lottie.LottieDrawable owner, Layer layer) {
        return new RectangleContent(owner, layer, this);
    }

    public FloatProperty getCornerRadius() {
        return cornerRadius;
    }

    public String getName() {
        return name;
    }

    public VectorProperty getPosition() {
        return position;
    }

    public VectorProperty getSize() {
        return size;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Prints only position and size; name, corner radius and hidden are left out.
     */
    @Override
    public String toString() {
        return "RectangleShape{" +
                "position=" + position +
                ", size=" + size +
                '}';
    }
}
