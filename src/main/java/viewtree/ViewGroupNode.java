/*
 * A ViewNode that also holds an ordered list of child nodes and an orientation, which starts at 1.
 */
package viewtree;

import java.util.ArrayList;
import java.util.List;

public class ViewGroupNode extends ViewNode {
    private int orientation = 1;
    private final List children = new ArrayList<>();

    public List getChildren() {
        return children;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
