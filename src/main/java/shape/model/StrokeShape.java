/*
 * Immutable model of a stroke. Color, opacity, width, trim range and dash offset are properties,
 * while cap, join, miter limit, dash pattern, shape mode and the hidden flag are fixed values.
 * createContent hands the model to StrokeContent, which reads each value through the getters. The
 * class itself does no checking or computation.
 */
package shape.model;

import java.util.List;

import content.Content;
import content.StrokeContent;
import layer.Layer;
import property.ColorProperty;
import property.FloatProperty;
import property.OpacityProperty;
import property.PointProperty;

public class StrokeShape implements ShapeContentFactory {

    private final String name;

    private final ShapeMode shapeMode;

    private final ColorProperty color;

    private final OpacityProperty opacity;

    /**
     * Trim start and end are PointProperty values, unlike width, which is a FloatProperty.
     */
    private final PointProperty trimStart;

    private final PointProperty trimEnd;

    private final FloatProperty width;

    private final StrokeStyle.LineCap cap;

    private final StrokeStyle.LineJoin join;

    /**
     * Unlike width and dashOffset, the miter limit is a plain float rather than a property.
     */
    private final float miterLimit;

    /**
     * Raw list with no element type fixed here; it is stored and returned as given, so later
     * changes to the caller's list show through getDashPattern.
     */
    private final List dashPattern;

    private final FloatProperty dashOffset;

    private final boolean hidden;

    public StrokeShape(String name, ShapeMode shapeMode, ColorProperty color, OpacityProperty opacity, PointProperty trimStart, PointProperty trimEnd, FloatProperty width, StrokeStyle.LineCap cap, StrokeStyle.LineJoin join, float miterLimit, List dashPattern, FloatProperty dashOffset, boolean hidden) {
        this.name = name;
        this.shapeMode = shapeMode;
        this.color = color;
        this.opacity = opacity;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.width = width;
        this.cap = cap;
        this.join = join;
        this.miterLimit = miterLimit;
        this.dashPattern = dashPattern;
        this.dashOffset = dashOffset;
        this.hidden = hidden;
    }


    /**
     * Builds a new StrokeContent on each call from this model, the drawable and the layer.
     */
    @Override
    public Content createContent(com.airbnb.lottie.LottieDrawable owner, Layer layer) {
        return new StrokeContent(owner, layer, this);
    }

    public StrokeStyle.LineCap getCap() {
        return cap;
    }

    public FloatProperty getDashOffset() {
        return dashOffset;
    }

    public PointProperty getTrimEnd() {
        return trimEnd;
    }

    public ColorProperty getColor() {
        return color;
    }

    public ShapeMode getShapeMode() {
        return shapeMode;
    }

    public StrokeStyle.LineJoin getJoin() {
        return join;
    }

    public List getDashPattern() {
        return dashPattern;
    }

    public float getMiterLimit() {
        return miterLimit;
    }

    public String getName() {
        return name;
    }

    public OpacityProperty getOpacity() {
        return opacity;
    }

    public PointProperty getTrimStart() {
        return trimStart;
    }

    public FloatProperty getWidth() {
        return width;
    }

    public boolean isHidden() {
        return hidden;
    }

}
