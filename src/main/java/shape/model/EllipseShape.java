/*
 * Immutable model of one ellipse in a shape layer, holding its name, animated position and size,
 * and two flags. createContent passes the model to EllipseContent, which reads it through the
 * getters.
 */
package shape.model;

import content.Content;
import content.EllipseContent;
import layer.Layer;
import property.PointProperty;
import property.VectorProperty;

public class EllipseShape implements ShapeContentFactory {

    private final String name;

    private final VectorProperty position;

    private final PointProperty size;

    private final boolean hidden;

    private final boolean reversed;

    public EllipseShape(String name, VectorProperty position, PointProperty size, boolean hidden, boolean reversed) {
        this.name = name;
        this.position = position;
        this.size = size;
        this.hidden = hidden;
        this.reversed = reversed;
    }


    /**
     * Each call builds a fresh EllipseContent for the given drawable and layer and passes this
     * model itself to it.
     */
    @Override
    public Content createContent(com.airbnb.lottie.LottieDrawable owner, Layer layer) {
        return new EllipseContent(owner, layer, this);
    }

    public String getName() {
        return name;
    }

    public VectorProperty getPosition() {
        return position;
    }

    public PointProperty getSize() {
        return size;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isHidden() {
        return hidden;
    }

}
