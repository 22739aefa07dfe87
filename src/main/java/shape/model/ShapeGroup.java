/*
 * Named, hideable list of shape items; createContent turns it into a GroupContent built from this
 * group.
 */
package shape.model;

import java.util.Arrays;
import java.util.List;

import content.Content;
import content.GroupContent;
import layer.Layer;

public class ShapeGroup implements ShapeContentFactory {

    private final String name;

    /**
     * Raw list whose element type is not fixed here; toString needs it to be non-null.
     */
    private final List items;

    private final boolean hidden;

    public ShapeGroup(String name, List items, boolean hidden) {
        this.name = name;
        this.items = items;
        this.hidden = hidden;
    }

    @Override
    public Content createContent(com.airbnb.lottie.LottieDrawable owner, Layer layer) {
        return new GroupContent(owner, layer, this);
    }

    public List getItems() {
        return items;
    }


    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Each item prints through its own toString, so nested groups print recursively.
     */
    @Override
    public String toString() {
        return "ShapeGroup{" +
                "name='" + name + '\'' +
                " Shapes: " + Arrays.toString(items.toArray()) +
                '}';
    }
}
