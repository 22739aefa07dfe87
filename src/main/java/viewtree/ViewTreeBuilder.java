package viewtree;

import android.view.View;

import java.util.Arrays;

/**
 * Sorts views by their order and nests them into a tree of nodes by their marks.
 */
public abstract class ViewTreeBuilder {
    public static ViewGroupNode buildTree(View[] views, ViewAttributes va) {
        // Sorts the caller's array in place by ascending order; the sort is stable, so views with
        // equal order keep their relative position.
        Arrays.sort(views, (v1, v2) -> compareOrder(va, v1, v2));

        ViewGroupNode root = new ViewGroupNode();
        // The root has mark 1, so views marked 1 become its leaves and any higher mark opens a
        // nested group.
        root.setMark(1);
        root.setWeight(1.0f);
        root.setOrientation(1);

        buildGroup(views, 0, root, va);
        return root;
    }

    private static int compareOrder(ViewAttributes va, View v1, View v2) {
        return va.getOrder(v1) - va.getOrder(v2);
    }

    // Adds views with the master's mark as leaves and opens a child group for a higher mark.
    // Returns the index of the first view with a lower positive mark; other views are skipped.
    private static int buildGroup(View[] views, int offset, ViewGroupNode master, ViewAttributes va) {
        int masterMark = master.getMark();
        int i = offset;
        while (i < views.length) {
            int mark = va.getMark(views[i]);
            // Even marks give orientation 0, odd marks 1, matching the root's mark 1 with
            // orientation 1.
            int orientation = (mark % 2 == 0 ? 0 : 1);
            float weight = va.getWeight(views[i]);
            float groupWeight = va.getGroupWeight(views[i]);
            View v = views[i];

            if (mark == masterMark) {
                ViewNode leaf = new ViewNode();
                leaf.setMark(mark);
                leaf.setView(v);
                leaf.setWeight(weight);
                master.getChildren().add(leaf);
            } else if (mark > masterMark) {
                ViewGroupNode child = new ViewGroupNode();
                child.setMark(mark);
                child.setOrientation(orientation);
                child.setWeight(groupWeight);
                master.getChildren().add(child);
                // The child consumes views until a lower positive mark, and the loop resumes at
                // the returned index. Example: marks 1, 3, 3, 2 give a root leaf, a mark-3 group
                // of two leaves, then a sibling mark-2 group.
                i = buildGroup(views, i, child, va);
                continue;
            } else if (mark > 0) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Attribute provider
     */
    public interface ViewAttributes {
        /**
         * Get the order of the view, by which the views are sorted.
         */
        int getOrder(View view);

        /**
         * Get the mark of the view, which decides the tree level it is placed on.
         */
        int getMark(View view);

        /**
         * Get weight of individual view
         */
        float getWeight(View view);

        /**
         * Get weight of grouped views
         */
        float getGroupWeight(View view);
    }
}
