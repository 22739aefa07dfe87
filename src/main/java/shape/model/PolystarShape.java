/*
 * Immutable model of a star or polygon shape. It holds the type, point count, position, rotation,
 * and inner and outer radius and roundedness; all of these except the type are animated
 * properties, while the name and hidden flag are plain values. createContent hands the whole model
 * to PolystarContent, which reads it through the getters. PolystarType maps stored integers to the
 * two kinds.
 */
package shape.model;

import content.Content;
import content.PolystarContent;
import layer.Layer;
import property.FloatProperty;
import property.VectorProperty;

public class PolystarShape implements ShapeContentFactory {

    private final String name;

    private final PolystarType type;

    /**
     * Point count is a FloatProperty, so it can be animated like the other values.
     */
    private final FloatProperty points;

    private final VectorProperty position;

    private final FloatProperty rotation;

    private final FloatProperty innerRadius;

    private final FloatProperty outerRadius;

    private final FloatProperty innerRoundedness;

    private final FloatProperty outerRoundedness;

    private final boolean hidden;

    public PolystarShape(String name, PolystarType type, FloatProperty points, VectorProperty position, FloatProperty rotation,
                         FloatProperty innerRadius, FloatProperty outerRadius, FloatProperty innerRoundedness, FloatProperty outerRoundedness, boolean hidden) {
        this.name = name;
        this.type = type;
        this.points = points;
        this.position = position;
        this.rotation = rotation;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.innerRoundedness = innerRoundedness;
        this.outerRoundedness = outerRoundedness;
        this.hidden = hidden;
    }

    /**
     * Builds a new PolystarContent on each call, passing this model and the given drawable and
     * layer.
     */
    @Override
    public Content createContent(com.airbnb.lottie.LottieDrawable owner, Layer layer) {
        return new PolystarContent(owner, layer, this);
    }

    public FloatProperty getInnerRadius() {
        return innerRadius;
    }

    public FloatProperty getInnerRoundedness() {
        return innerRoundedness;
    }

    public String getName() {
        return name;
    }

    public FloatProperty getOuterRadius() {
        return outerRadius;
    }

    public FloatProperty getOuterRoundedness() {
        return outerRoundedness;
    }

    public FloatProperty getPoints() {
        return points;
    }

    public VectorProperty getPosition() {
        return position;
    }

    public FloatProperty getRotation() {
        return rotation;
    }

    public PolystarType getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Stored as the integers 1 and 2, which fromValue matches.
     */
    public enum PolystarType {
        STAR(1),
        POLYGON(2);

        PolystarType(int value) {
            this.value = value;
        }

        private final int value;

        // Returns null when no type has the given value.
        public static PolystarType fromValue(int value) {
            // Scans the constants in order: 1 gives STAR and 2 gives POLYGON, while 0 or 3 fall
            // through to null, which callers must check before use.
            for (PolystarType type : PolystarType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
